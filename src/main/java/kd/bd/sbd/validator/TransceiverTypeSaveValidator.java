/*
 * Save validation for transceiver types. When bizdirection equals the reverse value from
 * BizDirectionEnum, the forwardtype reference must be filled; otherwise an Error-level message is
 * added to that entity. validate only returns early on a null or empty batch before handing off to
 * the per-entity check.
 */
package kd.bd.sbd.validator;

import kd.bd.sbd.enums.BizDirectionEnum;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;

/**
 * 收发类型保存校验器
 * 
 */
public class TransceiverTypeSaveValidator extends AbstractValidator {

	@Override
	public void validate() {
		if (this.dataEntities == null || this.dataEntities.length < 1) {
			return;
		}

		//正向类型为必录校验
		this.checkForwardTypeMustInput();

	}

	private void checkForwardTypeMustInput() {
		for (ExtendedDataEntity dataEntity : this.dataEntities) {
			DynamicObject bill = dataEntity.getDataEntity();
			boolean isReverse = bill.get("bizdirection").equals(BizDirectionEnum.REVERSE.getValue());
			if(isReverse && bill.getDynamicObject("forwardtype") == null) {
				this.addMessage(dataEntity, ResManager.loadKDString("请填写“正向类型”", "TransceiverTypeSaveValidator_0", "bd-sbd-opplugin", new Object[0]), ErrorLevel.Error);
			}
		}
	}
}
