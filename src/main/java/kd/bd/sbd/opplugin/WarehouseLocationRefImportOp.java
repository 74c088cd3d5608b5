/*
 * Lets a batch import reach the normal save only when the importtype option is "new". Any other
 * value, including a missing one, throws a KDBizException with a localized message, so none of the
 * rows are saved.
 */
package kd.bd.sbd.opplugin;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.exception.KDBizException;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;

/**
 * 基础资料引入插件
 */
public class WarehouseLocationRefImportOp extends BatchImportPlugin {

	@Override
	protected ApiResult save(List<ImportBillData> rowdatas, ImportLogger logger) {
		// 配置引入
		Map<String, Object> option = ctx.getOption();
		String importType = (String) option.get("importtype");
		if (!"new".equals(importType)) {
			throw new KDBizException(ResManager.loadKDString("仓库仓位关系不支持更新引入。", "WarehouseLocationRefImportOp_1", "bd-sbd-opplugin", new Object[0]));
		}
		return super.save(rowdatas, logger);
	}

}
