/*
 * Fills an empty inspection-flow entry list on each record from its legacy boolean flags, then
 * saves every record in the batch. onPreparePropertys loads the flags, the exemption flag and the
 * entry fields. beforeExecuteOperationTransaction checks each record with isNeedSync. When the
 * entry collection is empty, insertEntry adds one row per enabled flag, using getInspectTypeList
 * to turn flag field names into type ids through a reverse lookup of Inspect_cfgConst.transMap.
 * Records that already have entries are left unchanged but are still passed to the save.
 */
package kd.bd.sbd.opplugin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bd.sbd.consts.Inspect_cfgConst;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 检验方案历史字段数据同步插件
 * 同步逻辑：
 * 1.判断是否需要同步
 * 2.获取历史业务字段值。（检验流程字段procedureflg 同时对应 执行自由工作流检验、 自由检验单）
 * 3.将所有的启用的检验类型写到分录。
 * 4.将含有质检操作 检验分录中的免检标志与免检标志进行同步
 */

public class InspectCfgSynOp extends AbstractOperationServicePlugIn {

	// 质检操作（普通质检，免质检）
	private final static Long QCP_FLG = 959929179238017024L;
	// 历史业务字段数据数组
	String TYPEARR[] = {"finishflg", "qcpflg", "osqcpflg", "procedureflg", "deliveryflg", "returnsflg", "stockflg",
			"productretflg", "prodpatrolflag"};

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		super.onPreparePropertys(e);
		// 产成品完工
		e.getFieldKeys().add("finishflg");
		// 质量申请单
		e.getFieldKeys().add("qcpflg");
		// 委外加工完工检验
		e.getFieldKeys().add("osqcpflg");
		// 自由检验单
		e.getFieldKeys().add("procedureflg"); // 执行自由检验+执行自由工作流检验
		// 委外送货检验
		e.getFieldKeys().add("deliveryflg");
		// 委外退料检验
		e.getFieldKeys().add("returnsflg");
		// 采购来料检验
		e.getFieldKeys().add("stockflg");
		// 产品退货检验
		e.getFieldKeys().add("productretflg");
		// 生产巡检
		e.getFieldKeys().add("prodpatrolflag");
		// 免检标志
		e.getFieldKeys().add("nocheckflg");
		// 分录
		e.getFieldKeys().add("entryentity");
		// 分录检验类型
		e.getFieldKeys().add("entryentity.inspecttype");
		// 免检标志
		e.getFieldKeys().add("entryentity.nocheckflag");
		// 料品
		e.getFieldKeys().add("material");
		// 序号
		e.getFieldKeys().add("entryentity.seq");
	}

	@Override
	public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
		super.beforeExecuteOperationTransaction(e);
		DynamicObject[] dataEntities = e.getDataEntities();
		for (DynamicObject obj : dataEntities) {
			// 判断是否需要同步
			boolean needSync = isNeedSync(obj);
			if (needSync) {
				// Runs only for records with no entries, so rows already present are not
				// overwritten or duplicated.
				insertEntry(obj);
			}
		}
		// 保存变更
		SaveServiceHelper.save(dataEntities);
	}

	/**
	 * 新增分录,并设置值
	 *
	 * @param obj
	 */
	private void insertEntry(DynamicObject obj) {
		// 获取启用的分录类型
		List<Long> inspectTypeList = getInspectTypeList(obj);
		// The header exemption flag becomes the string "1" or "0". Only a row whose type equals
		// QCP_FLG takes it; every other row gets "0".
		String noCheckFlg = obj.getBoolean("nocheckflg") ? "1" : "0";
		DynamicObjectCollection entryentity = obj.getDynamicObjectCollection("entryentity");
		// 设置检验类型和顺序
		for (int seq = 0; seq < inspectTypeList.size(); seq++) {
			// Each new row is built from the entry collection's own type, so it has the same
			// properties as existing rows.
			DynamicObject entry = new DynamicObject(entryentity.getDynamicObjectType());
			// Sequence numbers start at 1 and follow TYPEARR order. For example, with finishflg
			// and procedureflg set, rows get seq 1, 2 and 3, and the last two are the two
			// procedureflg types.
			entry.set("seq", seq + 1);
			entry.set("inspecttype", inspectTypeList.get(seq));
			// 质量检验操作类型下如果免检标志勾选 则免检
			if (QCP_FLG.equals(inspectTypeList.get(seq))) {
				entry.set("nocheckflag", noCheckFlg);
			} else {
				entry.set("nocheckflag", "0");
			}
			entryentity.add(entry);
		}
	}

	/**
	 * 获取启用的检验类型
	 *
	 * @param obj 检验单据
	 * @return 检验类型编码集合
	 */
	private List<Long> getInspectTypeList(DynamicObject obj) {
		List<Long> inspectTypeList = new ArrayList<>(16);
		// TYPEARR order decides row order. procedureflg expands to two fixed type ids, while every
		// other enabled flag yields one id.
		for (String s : TYPEARR) {
			Boolean flag = obj.getBoolean(s);
			if (flag) {
				// 设置检验类型
				// 历史业务字段procedureflg包括两个流程
				if ("procedureflg".equals(s)) {
					// 执行自由工作流检验
					inspectTypeList.add(960041773667747840L);
					// 自由检验单
					inspectTypeList.add(960042738642880512L);
				} else {
					// transMap maps type ids to flag field names, so the key whose value equals
					// the field name is the type id.
					inspectTypeList.add(this.getKey(Inspect_cfgConst.transMap, s));
				}
			}
		}
		return inspectTypeList;
	}

	/**
	 * 根据value获取key值
	 *
	 * @param map
	 * @param value
	 * @param <K>
	 * @param <V>
	 * @return key值
	 */
	private <K, V> K getKey(final Map<K, V> map, final V value) {
		// Linear scan of all entries. If several keys share the value, the first one in the map's
		// iteration order is returned.
		for (final Map.Entry<K, V> entry : map.entrySet()) {
			if (entry.getValue().equals(value)) {
				return entry.getKey();
			}
		}
		// Reached when no entry holds the value.
		return null;
	}

	/**
	 * 判断是否需要同步"质量检验流程字段值"：
	 * 质量检验流程分录为空时执行同步操作。
	 *
	 * @param dynObj 要处理的对象
	 */
	private boolean isNeedSync(DynamicObject dynObj) {
		boolean isNeedSync = false;
		DynamicObjectCollection entryCollection = dynObj.getDynamicObjectCollection("entryentity");
		// 质量检验流程分录为空
		if (entryCollection.isEmpty()) {
			isNeedSync = true;
		}
		return isNeedSync;
	}
}
