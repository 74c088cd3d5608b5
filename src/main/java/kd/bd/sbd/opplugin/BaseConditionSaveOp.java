/*
 * Save operation for condition base data that asks for the rate field to be loaded with the
 * entities and registers BaseConditionRateValidator.
 */
package kd.bd.sbd.opplugin;

import kd.bd.sbd.validator.BaseConditionRateValidator;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;

/**
 * <p>
 * 条件基础资料保存操作插件
 * </p>
 * 
 * @category 条件基础资料保存
 */

public class BaseConditionSaveOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(final PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // Adding rate to the field keys has it loaded with the data entities of this operation,
        // even if nothing else requests it.
        e.getFieldKeys().add("rate");
    }

    @Override
    public void onAddValidators(final AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new BaseConditionRateValidator());
    }
}
