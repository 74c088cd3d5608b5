/*
 * Delete validation for warehouse–location relations. validate loads the organizations where the
 * current user holds the requested permission and rejects any relation whose warehouse creator
 * organization is not among them. Permitted relations add their warehouse and location keys to two
 * sets and register a number-pair lookup. getWareLocationInv then queries real-time inventory with
 * any nonzero quantity for those keys. Any hit blocks deletion, either with one generic message or
 * with per-pair messages through showWareLocationInvMsg.
 */
package kd.bd.sbd.validator;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;

/**
 * 仓库仓位关系的删除校验，
 * 1.当前用户要具有仓库创建组织的权限才能删除
 * 2.仓库仓位的即时库存都为0才能删除仓库仓位关系
 * 
 */
public class WarehouseLocationRefDValidator extends AbstractValidator {

	@Override
	public void validate() {
		ExtendedDataEntity[] dataEntities = this.getDataEntities();
		// Keyed by "warehouseNumber_locationNumber" because the inventory rows carry only numbers,
		// so each row can be mapped back to the relation being deleted; a later relation with the
		// same pair replaces an earlier one.
		Map<String, ExtendedDataEntity> wareLocNumToDataEntity = new HashMap<>(dataEntities.length);
		//1.校验当前用户是否有删除组织权限
		Long userId = UserServiceHelper.getCurrentUserId();
		HasPermOrgResult hasPermOrgResult = PermissionServiceHelper.getAllPermOrgs(userId, "05", "=9Q86DR2P+Q", "bd_warelocareference", "47156aff000000ac", true);
		List<Long> hasPermOrgIds = hasPermOrgResult.getHasPermOrgs();
		Set<Object> warehouseSet = new HashSet<>();
		Set<Object> locationSet = new HashSet<>();
		for (ExtendedDataEntity dataEntity : dataEntities) {
			DynamicObject entity = dataEntity.getDataEntity();
			// 仓库
			DynamicObject warehouse = (DynamicObject) entity.get("warehouse");
			// 仓位
			DynamicObject location = (DynamicObject) entity.get("location");
			// A relation missing either side gets neither the permission error nor the stock
			// check.
			if (warehouse == null || location == null) {
				continue;
			}

			// Only relations whose warehouse creator organization is permitted go into the sets
			// and the lookup; the others get the permission error and are not queried for stock.
			if (!hasPermOrgIds.contains(warehouse.getLong("createorg.id"))) {
				this.addErrorMessage(dataEntity,
						String.format(ResManager.loadKDString(
								"当前用户没有组织:[%s] 的权限，不能删除该组织下的仓库仓位关系",
								"WarehouseLocationRefDValidator_3", "bd-sbd-opplugin", new Object[0]),
								warehouse.get("createorg.name")));
			} else {
				warehouseSet.add(warehouse.getPkValue());
				locationSet.add(location.getPkValue());
				wareLocNumToDataEntity.put(warehouse.get("number") + "_" + location.get("number"), dataEntity);
			}

		}

		DataSet invSet = this.getWareLocationInv(warehouseSet, locationSet);
		if (invSet == null) {
			return;
		}
		// 即时库存中查到数据，则说明仓库仓位的即时库存未消耗完
		if (invSet.hasNext()) {
			// 当点击删除时，只有一条则直接返回错误不拼接仓位信息
			if (dataEntities.length == 1) {
				String msg = ResManager.loadKDString("无法删除仓位管理，仓位已有库存，请消耗后重试",
						"WarehouseLocationRefDValidator_1", "bd-sbd-opplugin", new Object[0]);
				this.addErrorMessage(this.dataEntities[0], msg);
			} else {
				this.showWareLocationInvMsg(invSet, wareLocNumToDataEntity);
			}

		}
		// Reached only when the query returned a DataSet, and after any rows were read for
		// messages.
		invSet.close();
	}

	/**
	 * 获取当前批量仓库仓位关系在即时库存表中此时的库存
	 * 返回的数据不为空，则说明该仓库仓位的即时库存未消耗完
	 *
	 * @param warehouseSet
	 * @param locationSet
	 * 
	 */
	private DataSet getWareLocationInv(Set<Object> warehouseSet, Set<Object> locationSet) {
		// The combined filter is warehouse in set AND location in set AND (baseqty != 0 OR qty !=
		// 0 OR qty2nd != 0), so stock left in any quantity field counts. Because the two sets are
		// matched independently, warehouses {W1, W2} and locations {L1, L2} also match W1 with L2.
		QFilter locationFilter = new QFilter("location", "in", locationSet);
		QFilter qtyFilter = new QFilter("baseqty", "!=", 0);
		qtyFilter.or("qty", "!=", 0);
		qtyFilter.or("qty2nd", "!=", 0);
		QFilter warehouseFilter = new QFilter("warehouse", "in", warehouseSet);
		warehouseFilter.and(qtyFilter).and(locationFilter);
		DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "im_inv_realbalance",
				"location.number,warehouse.number", warehouseFilter.toArray(), null);
		// distinct collapses repeated number pairs, such as several stock rows in one location, so
		// each pair is reported once.
		return dataSet.distinct();

	}

	/**
	 * 提示仓库仓位存在库存
	 * @param invDataSet
	 * @param wareLocNumToDataEntity
	 */
	private void showWareLocationInvMsg(DataSet invDataSet, Map<String, ExtendedDataEntity> wareLocNumToDataEntity) {
		while (invDataSet.hasNext()) {
			if (this.dataEntities != null && this.dataEntities.length == 1) {
				this.addErrorMessage(this.dataEntities[0],
						ResManager.loadKDString("无法删除仓位管理，仓位已有库存，请消耗后重试",
								"WarehouseLocationRefDValidator_1", "bd-sbd-opplugin", new Object[0]));
			}
			Row row = invDataSet.next();
			String locationNum = row.getString("location.number");
			String warehouseNum = row.getString("warehouse.number");
			// Built in the same warehouse-then-location order as the keys stored in validate.
			ExtendedDataEntity extendedDataEntity = wareLocNumToDataEntity.get(warehouseNum + "_" + locationNum);
			// 仓库与仓位分属不同关系时，查询结果中的组合可能不对应任何待删除的关系
			if (extendedDataEntity == null) {
				continue;
			}
			this.addErrorMessage(extendedDataEntity,
					String.format(
							ResManager.loadKDString("仓库: [%1$s] 对应的仓位: [%2$s] 已有库存，请消耗后重试",
									"WarehouseLocationRefDValidator_2", "bd-sbd-opplugin", new Object[0]),
							warehouseNum, locationNum));
		}
	}
}
