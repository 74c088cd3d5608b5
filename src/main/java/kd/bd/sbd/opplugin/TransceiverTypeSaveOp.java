/*
 * Registers TransceiverTypeSaveValidator for this operation and changes nothing about the loaded
 * fields or the data.
 */
package kd.bd.sbd.opplugin;

import kd.bd.sbd.validator.TransceiverTypeSaveValidator;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;

public class TransceiverTypeSaveOp extends AbstractOperationServicePlugIn{

	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		super.onAddValidators(e);
		e.addValidator(new TransceiverTypeSaveValidator());
	}
	
	
}
