/*
 * Blocks enabling a record when its master material is disabled. The error text depends on the
 * record's entity type: inventory, purchase or sales info. Records of other entity types, or with
 * no master material, pass without error.
 */
package kd.bd.sbd.validator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * 物料启用校验
 */
public class MaterialStrategyEnableValidator extends AbstractValidator {

	@Override
	public void validate() {

		// Both variables are reused across the loop, and each pass sets them again before they are
		// read.
		DynamicObject master = null;
		String entityName = null;
		for (ExtendedDataEntity dataEntity : this.dataEntities) {
			master = dataEntity.getDataEntity().getDynamicObject("masterid");
			if (master != null && !master.getBoolean("enable")) {
				entityName = dataEntity.getDataEntity().getDataEntityType().getName();
				// The entity type name picks the message. The default case leaves a disabled
				// material's record without an error.
				switch (entityName) {
				case "bd_materialinventoryinfo":
					this.addErrorMessage(dataEntity,
							ResManager.loadKDString("启用失败，物料已被禁用物料库存信息不允许启用。", "MaterialStrategyEnableValidator_0",
									"bd-sbd-opplugin", new Object[0]));
					break;
				case "bd_materialpurchaseinfo":
					this.addErrorMessage(dataEntity,
							ResManager.loadKDString("启用失败，物料已被禁用物料采购信息不允许启用。", "MaterialStrategyEnableValidator_1",
									"bd-sbd-opplugin", new Object[0]));
					break;
				case "bd_materialsalinfo":
					this.addErrorMessage(dataEntity,
							ResManager.loadKDString("启用失败，物料已被禁用物料销售信息不允许启用。", "MaterialStrategyEnableValidator_2",
									"bd-sbd-opplugin", new Object[0]));
					break;
				default:
					break;
				}
			}
		}

	}

}
