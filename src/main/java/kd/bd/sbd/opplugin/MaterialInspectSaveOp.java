/*
 * Keeps the legacy boolean inspection flags in step with the inspection-flow entries, the reverse
 * direction of InspectCfgSynOp. onPreparePropertys loads the entries, flags and inspection
 * attributes. beforeExecuteOperationTransaction runs synHistoryFieldValue on each record, which
 * clears every flag through setDefaultValue and then sets the flag that Inspect_cfgConst.transMap
 * maps from each entry's inspection type. When the transaction begins, number and name are copied
 * from masterid if it is set. MaterialInspectValidator is registered for the operation.
 */
package kd.bd.sbd.opplugin;

import kd.bd.sbd.consts.Inspect_cfgConst;
import kd.bd.sbd.validator.MaterialInspectValidator;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;

/**
 * 料品质检设置保存插件
 * 逻辑说明：保存物料检验方案表的数据时，将分录中的数据同步到历史字段。
 */

public class MaterialInspectSaveOp extends AbstractOperationServicePlugIn {

	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		e.addValidator(new MaterialInspectValidator());
	}

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		super.onPreparePropertys(e);
		// 分录数据
		e.getFieldKeys().add("entryqcp"); // 质检标准
		e.getFieldKeys().add("entryfinish"); // 到货检验标准
		// 检验属性
		e.getFieldKeys().add("purchaseorg"); // 采购组织
		e.getFieldKeys().add("supplier"); // 供应商
		e.getFieldKeys().add("produceorg"); // 生产组织
		e.getFieldKeys().add("material"); // 物料
		// 免检标志
		e.getFieldKeys().add("nocheckflg");
		// 历史业务字段数据数组
		// 质量申请单
		e.getFieldKeys().add("qcpflg");
		// 委外加工完工检验
		e.getFieldKeys().add("osqcpflg");
		// 完工检验标志
		e.getFieldKeys().add("finishflg");
		// 执行自由检验操作
		e.getFieldKeys().add("procedureflg");
		// 生产巡检
		e.getFieldKeys().add("prodpatrolflag");
		// 产品退货检验
		e.getFieldKeys().add("productretflg");
		// 委外送货检验
		e.getFieldKeys().add("deliveryflg");
		// 委外退料检验
		e.getFieldKeys().add("returnsflg");
		// 采购来货检验
		e.getFieldKeys().add("stockflg");
		// 质量检验流程分录
		e.getFieldKeys().add("entryentity.inspecttype");
		e.getFieldKeys().add("entryentity.nocheckflag");
	}

	/**
	 * 事务开启前同步历史字段值
	 * 
	 * @param e
	 */
	@Override
	public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
		super.beforeExecuteOperationTransaction(e);
		DynamicObject[] dataEntities = e.getDataEntities();
		for (DynamicObject obj : dataEntities) {
			// Every record is rebuilt from its entries, whether or not they changed.
			synHistoryFieldValue(obj);
		}
	}
	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		DynamicObject[] dataEntities = e.getDataEntities();
		for (DynamicObject obj : dataEntities) {
			// 从主档物料同步编码和名称
			DynamicObject material = obj.getDynamicObject("masterid");
			// A record without masterid keeps its current number and name.
			if(null != material){
				obj.set("number",material.getString("number"));
				obj.set("name",material.getString("name"));
			}
		}
	}
	/**
	 * 同步历史字段值：
	 * 将质量检验流程分录中的检验类型写到历史字段中
	 * 主要分为：1.将历史字段setFalseValue，2将质量检验流程分录中的值同步到历史字段。
	 * 
	 * @param obj
	 */
	private void synHistoryFieldValue(DynamicObject obj) {
		DynamicObjectCollection entryEntity = obj.getDynamicObjectCollection("entryentity");
		// 免检标志
		Boolean nocheckFlg = Boolean.FALSE;
		// 初始化
		setDefaultValue(obj);
		for (DynamicObject dynObj : entryEntity) {
			Long inspectTypeId = dynObj.getLong("inspecttype.id");
			boolean nocheckFlag = dynObj.getBoolean("nocheckflag");
			// The header exemption flag becomes true if any entry has nocheckflag set, whatever
			// its inspection type. For example, entries false, true, false give true.
			if (nocheckFlag && !nocheckFlg) {
				nocheckFlg = Boolean.TRUE;
			}
			// 根据检验类型写历史字段
			String fieldName = Inspect_cfgConst.transMap.get(inspectTypeId);
			if (fieldName != null) {
				obj.set(fieldName, Boolean.TRUE);
			}
		}
		// Written after the loop, so a record with no entries ends with the flag false.
		obj.set("nocheckflg", nocheckFlg);
	}

	/**
	 * 将历史业务字段全部重置为false
	 * 
	 * @param obj
	 */
	private void setDefaultValue(DynamicObject obj) {
		// 质量申请单
		obj.set("qcpflg", Boolean.FALSE);
		// 委外加工完工检验
		obj.set("osqcpflg", Boolean.FALSE);
		// 产成品完工检验
		obj.set("finishflg", Boolean.FALSE);
		// 自由检验单(自由检验 + 自由工作流检验)
		obj.set("procedureflg", Boolean.FALSE);
		// 生产巡检
		obj.set("prodpatrolflag", Boolean.FALSE);
		// 产品退货检验
		obj.set("productretflg", Boolean.FALSE);
		// 委外送货检验
		obj.set("deliveryflg", Boolean.FALSE);
		// 委外退料检验
		obj.set("returnsflg", Boolean.FALSE);
		// 采购来货检验
		obj.set("stockflg", Boolean.FALSE);
	}
}
