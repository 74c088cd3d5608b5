/*
 * Loads the location and isopenlocation fields and registers WarehouseSaveValidator. Before the
 * operation transaction, every record whose ctrlstrategy is empty is given the value "5", so
 * records that already have a strategy are left unchanged.
 */
package kd.bd.sbd.opplugin;

import kd.bd.sbd.utils.StringUtils;
import kd.bd.sbd.validator.WarehouseSaveValidator;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;

public class WarehouseSaveOp extends AbstractOperationServicePlugIn {
	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		super.onPreparePropertys(e);
		e.getFieldKeys().add("location");
		e.getFieldKeys().add("isopenlocation");
	}

	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		super.onAddValidators(e);
		e.addValidator(new WarehouseSaveValidator());
	}

	@Override
	public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
		super.beforeExecuteOperationTransaction(e);
		// This runs before the transaction starts, so the default is already set on the records
		// the transaction then works on.
		for (DynamicObject dataEntity : e.getDataEntities()) {
			setDefaultCtrlStrategyIfEmpty(dataEntity);
		}
	}

	/**
	 * Sets the control strategy to "5" when none is filled in.
	 */
	private void setDefaultCtrlStrategyIfEmpty(DynamicObject dataEntity) {
		String ctrlStrategy = dataEntity.getString("ctrlstrategy");
		if (StringUtils.isEmpty(ctrlStrategy)) {
			dataEntity.set("ctrlstrategy", "5");
		}
	}
}
