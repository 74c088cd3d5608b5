/*
 * Save validation for warehouses that keeps the location entry consistent with the isopenlocation
 * switch. With locations off, the entry must be empty. With locations on, it must have at least
 * one row and no location may appear twice. Each warehouse is checked on its own, and messages are
 * attached to it through addMessage.
 */
package kd.bd.sbd.validator;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * 仓库保存校验器
 * 
 */
public class WarehouseSaveValidator extends AbstractValidator {

	@Override
	public void validate() {
		for (ExtendedDataEntity wh : this.dataEntities) {
			// 仓位管理
			this.checkLocation(wh);
		}

	}

	/**
	 * 校验仓位信息
	 * 
	 * @param wh
	 *            仓库单据
	 */
	private void checkLocation(ExtendedDataEntity wh) {
		DynamicObject dataEntity = wh.getDataEntity();		
		boolean isOpenLocation = dataEntity.getBoolean("isopenlocation");

		DynamicObjectCollection rowInfos = dataEntity.getDynamicObjectCollection("entryentity");

		if (!isOpenLocation) {
			// 当仓位未启用时，仓位分录不应该是有数据的
			if (rowInfos != null && rowInfos.size() != 0) {
				this.addMessage(wh,
						ResManager.loadKDString("未启用仓位, 仓位分录信息必须为空。", "WarehouseSaveValidator_0",
								"bd-sbd-opplugin", new Object[0]));
			}
		} else {
			// Duplicates are found by the location's primary key as a string, and rows with no
			// location chosen are ignored. For example, if rows 1 and 3 pick the same location,
			// row 3 is reported, since seq is the 1-based index.
			Set<String> pkSet = new HashSet<String>();
			if (rowInfos != null && rowInfos.size() != 0) {
				for (int i = 0; i < rowInfos.size(); i++) {
					int seq = i + 1;
					DynamicObject rowInfo = rowInfos.get(i);
					// 仓位
					DynamicObject location = (DynamicObject) rowInfo.get("location");
					if (location != null) {
						if (pkSet.contains(location.getPkValue().toString())) {
							this.addMessage(wh, String.format(
									ResManager.loadKDString("第%1$s行分录，仓位  %2$s 重复 。", "WarehouseSaveValidator_1", "bd-sbd-opplugin", new Object[0]),
									seq, location.getString("name")));
						} else {
							pkSet.add(location.getPkValue().toString());
						}
					}

				}
			} else {
				this.addMessage(wh,
						ResManager.loadKDString("启用仓位, 仓位分录信息必录。", "WarehouseSaveValidator_4", "bd-sbd-opplugin", new Object[0]));
			}

		}
	}

}
