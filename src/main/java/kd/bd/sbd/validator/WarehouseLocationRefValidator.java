/*
 * Import validation for warehouse–location relations. It loads the current user's permitted
 * organizations once, using the same permission arguments as the delete validator. Each imported
 * row must have a warehouse, and that warehouse's creator organization must be permitted. A
 * missing warehouse produces a message asking for one, and an unpermitted organization produces a
 * message naming the warehouse and the organization.
 */
package kd.bd.sbd.validator;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;

/**
 * 仓库仓位关系引入的校验
 * 
 */
public class WarehouseLocationRefValidator extends AbstractValidator {

	@Override
	public void validate() {
		
		Long userId = UserServiceHelper.getCurrentUserId();
		HasPermOrgResult hasPermOrgResult = PermissionServiceHelper.getAllPermOrgs(userId, "05", "=9Q86DR2P+Q", "bd_warelocareference", "47156aff000000ac", true);
		List<Long> hasPermOrgIds = hasPermOrgResult.getHasPermOrgs();
		// Only the warehouse side is checked here; the location is not examined.
		for (ExtendedDataEntity dataEntity : dataEntities) {
			DynamicObject entity = dataEntity.getDataEntity();
			DynamicObject warehouse = entity.getDynamicObject("warehouse");
			
			if (warehouse == null) {
				this.addErrorMessage(dataEntity,ResManager.loadKDString("请先录入仓库", "WarehouseLocationRefValidator_2", "bd-sbd-opplugin", new Object[0]));
			} else {
				Long id = warehouse.getLong("createorg.id");
				if (!hasPermOrgIds.contains(id)) {
					this.addErrorMessage(dataEntity,
							String.format(ResManager.loadKDString("当前用户没有仓库[%1$s]的创建组织[%2$s]的权限,请检查后重新引入", "WarehouseLocationRefValidator_1", "bd-sbd-opplugin", new Object[0]),
									warehouse.get("name"), warehouse.get("createorg.name")));
				}
			}
		}
		
	}
}
