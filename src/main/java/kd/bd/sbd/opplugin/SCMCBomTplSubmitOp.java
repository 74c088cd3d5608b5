/*
 * Submit-operation plugin for standard BOM templates. It loads the header type, version and entry
 * material and date fields, and registers the material validator and then the version validator.
 * Before the transaction it widens each entry's validity range to whole days.
 */
package kd.bd.sbd.opplugin;

import kd.bd.sbd.utils.DateUtils;
import kd.bd.sbd.validator.SCMCBomMaterialValidator;
import kd.bd.sbd.validator.SCMCBomVersionValidator;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;

/**
 * 标准BOM插件（提交）
 */
public class SCMCBomTplSubmitOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        e.getFieldKeys().add("material");
        e.getFieldKeys().add("type");
        // Loads the isversion property of the referenced type together with the type itself.
        e.getFieldKeys().add("type.isversion");
        e.getFieldKeys().add("version");
        e.getFieldKeys().add("entry");
        e.getFieldKeys().add("entrymaterial");
        e.getFieldKeys().add("entryvaliddate");
        e.getFieldKeys().add("entryinvaliddate");
    }

    @Override
    public void onAddValidators(final AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        SCMCBomMaterialValidator materialValidator = new SCMCBomMaterialValidator();
        // The material validator is added before the version validator.
        e.addValidator(materialValidator);
        SCMCBomVersionValidator versionValidator = new SCMCBomVersionValidator();
        e.addValidator(versionValidator);
    }

    /**
     * 重载此方法可在操作事务开始前执行的代码
     *
     * @param e 操作事务参数，包含了单据编号，关联的数据包等信息
     */
    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        // 提交时调整有效期
        // Dates are normalized before the transaction, so validators and the save see whole-day
        // ranges.
        DynamicObject[] bills = e.getDataEntities();
        for (DynamicObject bill : bills) {
            DynamicObjectCollection billEntrys = bill.getDynamicObjectCollection("entry");
            // Every entry row of every bill is rewritten, even when its dates already sit on day
            // boundaries.
            for (DynamicObject billEntry : billEntrys) {
                // 生效日期取当天开始，失效日期取当天结束
                billEntry.set("entryvaliddate", DateUtils.getStartOfDay(billEntry.getDate("entryvaliddate")));
                billEntry.set("entryinvaliddate", DateUtils.getEndOfDay(billEntry.getDate("entryinvaliddate")));
            }
        }
    }
}
