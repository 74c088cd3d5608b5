/*
 * Delete operation for business transactions that asks for the ispreset field to be loaded with
 * the entities and registers BizTypeDeleteValidator.
 */
package kd.bd.sbd.opplugin;

import kd.bd.sbd.validator.BizTypeDeleteValidator;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;

/**
 * <p>
 * 业务事务删除
 * </p>
 * 
 * @category 业务事务
 */

public class BizTypeDeleteOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(final PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // Adding ispreset to the field keys has it loaded with every entity the operation handles.
        e.getFieldKeys().add("ispreset");
    }

    @Override
    public void onAddValidators(final AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new BizTypeDeleteValidator());
    }

}
