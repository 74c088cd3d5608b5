/*
 * Requires the entry entity of a lot code rule item to have at least one row. The exceptions are
 * the CONST and SERIALNUM item types, which pass without rows. The type string is mapped to
 * LotCodeItemTypeEnum before the switch.
 */
package kd.bd.sbd.validator;

import kd.bd.sbd.enums.LotCodeItemTypeEnum;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * 批号规则分配项校验
 * 
 *
 */
public class LotCodeItemValidator extends AbstractValidator {
	@Override
	public void validate() {
		for (ExtendedDataEntity data : this.dataEntities) {
			DynamicObject entity = data.getDataEntity();
			LotCodeItemTypeEnum itemType = LotCodeItemTypeEnum
					.getLotCodeItemTypeEnumByValue(entity.getString("type"));
			DynamicObjectCollection entry = entity.getDynamicObjectCollection("entryentity");
			switch (itemType) {
			// 固定值、流水号 不验证
			case CONST:
			case SERIALNUM:
				break;
			default:
				// A null entry and an empty entry are treated alike: both add the same message.
				if (entry == null || entry.size() == 0) {
					addMessage(data, ResManager.loadKDString("请填写单据设置分录。", "LotCodeItemValidator_0",
							"bd-sbd-opplugin", new Object[0]));
				}
				break;
			}

		}
	}
}
