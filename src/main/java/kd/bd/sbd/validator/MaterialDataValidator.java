/*
 * Rejects imported rows whose referenced material is missing, unaudited or disabled. When the
 * row's masterid map is non-empty, it loads bd_material by the field that importprop names. It
 * logs and rejects at once if no material is found; otherwise it logs each failed rule and returns
 * false if any failed. Rows without that map fall back to the interface's default check. All of
 * this runs inside a trace span that the try-with-resources closes.
 */
package kd.bd.sbd.validator;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.IImportPlugin;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;

@Deprecated
public class MaterialDataValidator extends AbstractOperationServicePlugIn implements IImportPlugin {

	@Override
	public boolean beforeImportData(Map<String, Object> data, Map<String, Object> option,
			List<ImportLogger.ImportLog> importlogs) {
		try (TraceSpan traceSpan = Tracer.create("MaterialDataValidator", "beforeImportData")) {
			// 获取引入的物料数据
			Map<String, String> material = (Map<String, String>) data.get("masterid");
			boolean result = true;
			if (null != material && material.size() > 0) {
				// 判断所指定的关联字段名
				String importprop = material.get("importprop");
				// The key is looked up under the name held in importprop: if importprop is
				// "number", the filter becomes number = material.get("number").
				Object key = material.get(importprop);
				QFilter[] qfs = new QFilter[] { new QFilter(importprop, "=", key) };
				DynamicObject materialData = BusinessDataServiceHelper.loadSingleFromCache("bd_material",
						"status,enable", qfs);
				if (null == materialData) {
					importlogs.add(new ImportLogger.ImportLog("",
							ResManager.loadKDString("导入的物料数据不存在，引入失败。", "MaterialDataValidator_0", "bd-sbd-opplugin",
									new Object[0])));
					return false;
				}
				if (!"C".equals(materialData.getString("status"))) {
					importlogs.add(new ImportLogger.ImportLog("",
							ResManager.loadKDString("导入的物料数据，数据状态必须是已审核，当前数据不符合要求，引入失败。",
									"MaterialDataValidator_1", "bd-sbd-opplugin", new Object[0])));
					// Unlike the missing-material case, this does not return at once, so a row can
					// log both the status and the enable failures.
					result = false;
				}
				if (materialData.getInt("enable") == 0) {
					importlogs.add(new ImportLogger.ImportLog("",
							ResManager.loadKDString("导入的物料数据，不允许使用状态为禁用，当前数据不符合要求，引入失败。",
									"MaterialDataValidator_2", "bd-sbd-opplugin", new Object[0])));
					result = false;
				}
				return result;
			}
			// 未引入物料数据时，执行系统原有校验
			return IImportPlugin.super.beforeImportData(data, option, importlogs);
		}

	}

}
