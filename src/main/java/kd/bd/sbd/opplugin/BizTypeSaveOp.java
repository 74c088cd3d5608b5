/*
 * Save operation for business transactions that registers BizTypeSaveValidator and asks for the
 * status field to be loaded. Inside the save transaction it sets each saved entity's status to the
 * audited value, so a saved business transaction is stored as audited.
 */
package kd.bd.sbd.opplugin;

import kd.bd.sbd.enums.StatusEnum;
import kd.bd.sbd.validator.BizTypeSaveValidator;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;

/**
 * <p>
 * 业务事务保存
 * </p>
 * 
 * @category 业务事务
 */

public class BizTypeSaveOp extends AbstractOperationServicePlugIn {

    @Override
    public void beginOperationTransaction(final BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        final DynamicObject[] dos = e.getDataEntities();
        for (final DynamicObject d : dos) {
            // Whatever status the entity carried is overwritten, so the stored status is always
            // the audited value.
            d.set("status", StatusEnum.AUDIT.getValue());
        }
    }

    @Override
    public void onPreparePropertys(final PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        e.getFieldKeys().add("status");
    }

    @Override
    public void onAddValidators(final AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.getValidators().add(new BizTypeSaveValidator());
    }
}
