/*
 * Save-operation plugin for payment conditions that adds no validators of its own and only keeps
 * the base class behaviour.
 */
package kd.bd.sbd.opplugin;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;

/**
 * 付款条件保存前校验.
 */
public class PayConditionSaveOp extends AbstractOperationServicePlugIn {
	
    @Override
    public void onAddValidators(final AddValidatorsEventArgs e)
    {
        super.onAddValidators(e);
    }

}
