/*
 * Delete validation for transceiver types: each entity whose ispreset flag is true gets an error,
 * so preset records are blocked while other records pass.
 */
package kd.bd.sbd.validator;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * 收发类型删除校验器
 * 
 */
public class TransceiverTypeValidator extends AbstractValidator {

	@Override
	public void validate() {
		for (ExtendedDataEntity dataEntity : this.dataEntities) {
			boolean isPreset = dataEntity.getDataEntity().getBoolean("ispreset");
			//预置不允许删除
			if (isPreset) {
				this.addErrorMessage(dataEntity, ResManager.loadKDString("系统预设数据，不允许删除。",
						"TransceiverTypeValidator_0", "bd-sbd-opplugin", new Object[0]));

			}
		}

	}

}
