/*
 * Loads the ispreset field and registers TransceiverTypeValidator for this operation, so the
 * validator can read ispreset on each record.
 */
package kd.bd.sbd.opplugin;

import kd.bd.sbd.validator.TransceiverTypeValidator;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;

/**
 * 收发器
 */
public class TransceiverTypeDeleteOp extends AbstractOperationServicePlugIn {
	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		super.onPreparePropertys(e);
		e.getFieldKeys().add("ispreset");
	}

	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		super.onAddValidators(e);
		e.addValidator(new TransceiverTypeValidator());
	}
}
