/*
 * Save operation plugin for material inventory info. It registers an inventory-info validator and
 * a business-info validator, and it lists the fields each record must carry. Inside the save
 * transaction it fills in derived values. Each record takes the base unit from its master
 * material, an empty sngentimepoint defaults to "4", and startdatecaltype is set from the
 * calculation direction and the end-date calculation type.
 */
package kd.bd.sbd.opplugin;

import kd.bd.sbd.enums.CalDirectionEnum;
import kd.bd.sbd.enums.EndDateCalTypeEnum;
import kd.bd.sbd.enums.StartDateCalTypeEnum;
import kd.bd.sbd.validator.MaterialBizInfoSaveValidator;
import kd.bd.sbd.validator.MaterialInvInfoSaveValidator;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.StringUtils;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;

/**
 * 物料库存信息的保存服务，继承AbstractOperationServicePlugIn
 */
public class MaterialInvInfoSaveOp extends AbstractOperationServicePlugIn {

    private static final Log log = LogFactory.getLog(MaterialInvInfoSaveOp.class);

    /**
     * Field keys shared by the property preparation and the transaction step below.
     */
    public static final String PROP_INVENTORYUNIT = "inventoryunit";

    public static final String PROP_BASEUNIT = "baseunit";

    public static final String PROP_MASTERID = "masterid";

    public static final String ENABLESHELFLIFEMGR = "enableshelflifemgr";

    public static final String SHELFLIFE = "shelflife";
    /**
     * 添加校验服务
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // Both validators are attached to this save; the platform runs them on the records being
        // saved.
        try(TraceSpan traceSpan = Tracer.create("MaterialInvInfoSaveOp", "onAddValidators")) {
            e.addValidator(new MaterialInvInfoSaveValidator());
            e.addValidator(new MaterialBizInfoSaveValidator());
        }
    }

    /**
     * 准备服务字段，添加基本计量单位字段
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        try(TraceSpan traceSpan = Tracer.create("MaterialInvInfoSaveOp", "onPreparePropertys")) {
            // The fields read or written in beginOperationTransaction (masterid, sngentimepoint,
            // caldirection, calculationforenddate, startdatecaltype) are added here, along with
            // the flags and units the validators may need.
            super.onPreparePropertys(e);
            e.getFieldKeys().add(PROP_MASTERID);
            e.getFieldKeys().add(PROP_BASEUNIT);
            e.getFieldKeys().add(PROP_INVENTORYUNIT);
            e.getFieldKeys().add(ENABLESHELFLIFEMGR);
            e.getFieldKeys().add(SHELFLIFE);
            e.getFieldKeys().add("ismininvalert");
            e.getFieldKeys().add("ismaxinvalert");
            e.getFieldKeys().add("isreorderpointalert");
            e.getFieldKeys().add("issaftyinvalert");
            e.getFieldKeys().add("calculationforenddate");
            e.getFieldKeys().add("leadtimeunit");
            e.getFieldKeys().add("shelflifeunit");
            e.getFieldKeys().add("sngentimepoint");
            e.getFieldKeys().add("caldirection");
            e.getFieldKeys().add("startdatecaltype");
            e.getFieldKeys().add("enablelot");
        }
    }

    /**
    * @Description 在这个事务开始之前,将物料的基本部分中的基本计量单位填充到库存信息中
    **/
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        // Logs the number of records in the batch, or "null" when the array is absent.
        log.info("MaterialInvInfoSaveOp.beginOperationTransaction, record num:" +
            (e.getDataEntities() == null ? "null" : e.getDataEntities().length));
        try(TraceSpan traceSpan = Tracer.create("MaterialInvInfoSaveOp", "beginOperationTransaction")) {

            for (DynamicObject obj : e.getDataEntities()) {
                // The record's baseunit is overwritten from the master material, so any value
                // entered on the inventory info is replaced.
                DynamicObject material = obj.getDynamicObject(PROP_MASTERID);
                //处理:基本计量单位的特殊逻辑
                obj.set(PROP_BASEUNIT, material.get(PROP_BASEUNIT));
                // Only an empty or null value is defaulted; an existing value is kept.
                String sngentimepoint = obj.getString("sngentimepoint");
                if (StringUtils.isEmpty(sngentimepoint)) {
                    obj.set("sngentimepoint", "4");
                }
                // The start-date type is derived per record after the other defaults are applied.
                setCalStartDateVal(obj);
            }
        }
    }


    // 根据计算方向和到期日计算方式设置生产日期计算方式
    private void setCalStartDateVal(DynamicObject data) {
        // Each branch is checked in order, and the first match sets startdatecaltype. Example:
        // CALBOTH with STARTDATEADDSHELFLIFEMINUSONE gives ENDDATEMINUSSHELFLIFEADDONE.
        // Combinations that match no branch leave the existing value untouched, such as CALBOTH
        // with another end-date type, or CALSTARTDATE with a non-empty end-date type.
        String calDirection = data.getString("caldirection");
        String calculationForEndDate = data.getString("calculationforenddate");
        // 计算方向为:双向,且到期日计算方式为 STARTDATEADDSHELFLIFE 或 STARTDATEADDLASTDAY
        if (CalDirectionEnum.CALBOTH.getValue().equals(calDirection) && (
            EndDateCalTypeEnum.STARTDATEADDSHELFLIFE.getValue().equals(calculationForEndDate)
                || EndDateCalTypeEnum.STARTDATEADDLASTDAY.getValue().equals(calculationForEndDate))) {
            // 默认"到期日 - 保质期"
            data.set("startdatecaltype", StartDateCalTypeEnum.ENDDATEMINUSSHELFLIFE.getValue());
        } else if (CalDirectionEnum.CALBOTH.getValue().equals(calDirection) && EndDateCalTypeEnum.STARTDATEADDSHELFLIFEMINUSONE.getValue().
                equals(calculationForEndDate)) {
            // 默认"到期日 - 保质期+1"
            data.set("startdatecaltype", StartDateCalTypeEnum.ENDDATEMINUSSHELFLIFEADDONE.getValue());
        } else if (CalDirectionEnum.CALSTARTDATE.getValue().equals(calDirection) && StringUtils.isEmpty(calculationForEndDate)) {
            // 默认"到期日 - 保质期"
            data.set("startdatecaltype", StartDateCalTypeEnum.ENDDATEMINUSSHELFLIFE.getValue());
        } else if (CalDirectionEnum.CALNONE.getValue().equals(calDirection) || CalDirectionEnum.CALENDDATE.getValue().equals(calDirection)) {
            // 如果为"不计算"/"按生产日期计算到期日"，则  计算生产日期的类型为：空值
            data.set("startdatecaltype", null);
        }
    }
}
