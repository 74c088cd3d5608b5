/*
 * Batch import for auxiliary-property value ranges that checks each row's referenced material and
 * auxiliary property before each batch is saved, and drops the rows that fail. save runs
 * beforeImportBill inside a trace span and then hands the list to the parent save; by then the
 * list holds only the passing rows and any null rows. beforeImportBill loads all referenced
 * materials and auxiliary properties in one load per type and re-keys them by number. It then
 * walks the rows with an iterator, so failing rows can be removed in place while their messages go
 * to the import logger.
 */
package kd.bd.sbd.opplugin;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bd.sbd.enums.EnableStatusEnum;
import kd.bd.sbd.enums.StatusEnum;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;

/**
 * <p>辅助属性取值范围导入</p>
 * 
 * @category 辅助属性维护
 */
public class AuxPtyValueDataImportOp extends BatchImportPlugin {

	private static final Log log = LogFactory.getLog(AuxPtyValueDataImportOp.class);
	
    @Override
    protected boolean isForceBatch() {
    	return super.isForceBatch();
    }

    /**
     * Each batch holds a fixed 1000 rows.
     */
    protected int getBatchImportSize() {
        return 1000;
    }

    @Override
    protected ApiResult save(List<ImportBillData> rowdatas, ImportLogger logger) {
    	
    	TraceSpan span = Tracer.create("AuxPtyValueDataImportOp", "beforeImportBill");
    	try {
    		// An empty batch returns null and reaches neither the checks nor the parent save.
    		if (rowdatas.isEmpty()) {
				return null;
			}
	        beforeImportBill(rowdatas, logger);
		} finally {
			if (span != null)
		    	span.close();
		}

    	// This runs after the span is closed, so only the checks are traced, and the rows removed
    	// by beforeImportBill are no longer in rowdatas.
    	return super.save(rowdatas, logger);
    }
    
    /**
     * 导入之前对导入数据进行校验
     * @param rowDatas
     * @param logger
     */
    private void beforeImportBill(List<ImportBillData> rowDatas, ImportLogger logger) {
    	
    	List<String> materialNumberList = new ArrayList<>(rowDatas.size());
    	List<String> auxptyNumberList = new ArrayList<>(rowDatas.size());
    	JSONObject jsonData = null;
    	for (ImportBillData rowData : rowDatas) {
    		// A null row is read as an empty object, so it adds an empty number to each list.
    		jsonData = rowData == null ? new JSONObject() : rowData.getData();
    		JSONObject material = jsonData.getJSONObject("material");
    		JSONObject auxpty = jsonData.getJSONObject("auxpty");
    		String materialNumber = material == null ? "" : material.getString("number");
    		String auxptyNumber = auxpty == null ? "" : auxpty.getString("number");
    		materialNumberList.add(materialNumber);
    		auxptyNumberList.add(auxptyNumber);
    	}
    	//导入引用的物料数据根据文件物料编码和BOS物料编码加载
    	QFilter[] materialFilter = {new QFilter("number", "in", materialNumberList)};
    	// One cached load per type covers the whole batch, so there is no query per row.
    	Map<Object, DynamicObject> materialMap = BusinessDataServiceHelper.loadFromCache("bd_material", "number,status,enable,isuseauxpty", materialFilter);
    	//导入引用的辅助属性数据根据文件辅助属性编码和BOS辅助属性编码加载
    	QFilter[] auxptyFilter = {new QFilter("number", "in", auxptyNumberList), 
    							new QFilter("flexid.formid", "=", "bd_flexauxprop")}; //辅助属性页签类型
    	// Only auxiliary properties whose flexid.formid is bd_flexauxprop are loaded, so a number
    	// that exists only under another form type is reported as not existing.
    	Map<Object, DynamicObject> auxptyMap = BusinessDataServiceHelper.loadFromCache("bd_auxproperty", "number,status,enable", auxptyFilter);
    	
    	//根据Mapkey重新分类，按物料和辅助属性编码
    	Map<Object, DynamicObject> materialNumberMap = new HashMap<>(materialMap.size());
    	for (DynamicObject material : materialMap.values()) {
        	String materialNumber = material.getString("number");
        	materialNumberMap.put(materialNumber, material);
        }
    	Map<Object, DynamicObject> auxptyNumberMap = new HashMap<>(auxptyMap.size());
    	for (DynamicObject auxpty : auxptyMap.values()) {
        	String auxptyNumber = auxpty.getString("number");
        	auxptyNumberMap.put(auxptyNumber, auxpty);
        }
    	
    	DynamicObject material;
    	DynamicObject auxpty;
    	Map<Integer, String> errMsgLog = new HashMap<>(rowDatas.size());
    	Iterator<ImportBillData> rowDataIterator = rowDatas.iterator();
    	StringBuilder errMsgBuilder = null;
        while (rowDataIterator.hasNext()) {
        	ImportBillData billData = rowDataIterator.next();
        	// Null rows are skipped here, so they are neither checked nor removed and stay in the
        	// list passed to the parent save.
        	if (billData == null) {
        		continue;
        	}
        	jsonData = billData.getData();
    		JSONObject importMaterial = jsonData.getJSONObject("material");
    		JSONObject importAuxpty = jsonData.getJSONObject("auxpty");
    		String materialNumber = importMaterial == null ? "" : importMaterial.getString("number");
    		String auxptyNumber = importAuxpty == null ? "" : importAuxpty.getString("number");
    		material = materialNumberMap.get(materialNumber);
    		auxpty = auxptyNumberMap.get(auxptyNumber);

        	// The row's start index keys the error map and is also the row position given to the
        	// import logger.
        	int errMsgRowIndex = billData.getStartIndex();
            // A fresh builder per row collects every failed check, so one row can report several
            // problems. For example, a found material that is unaudited and disabled but uses
            // auxiliary properties, together with a missing auxiliary property, yields three
            // messages joined in one string.
            errMsgBuilder = new StringBuilder();
            
            if (material == null) {
            	errMsgBuilder.append(ResManager.loadKDString(
            			"引用的物料数据不存在。",
            			"AuxPtyValueDataImportOp_0", 
            			"bd-sbd-opplugin", 
            			new Object[] {})); // 引用的物料数据不存在。
            }
            // The null guard keeps the status, enable and isuseauxpty checks off a material that
            // was not found, since that case already has its own message.
            if (material != null && !StatusEnum.AUDIT.getValue().equals(material.getString("status"))) {
            	errMsgBuilder.append(ResManager.loadKDString(
            			"引用的物料数据，数据状态必须是已审核。",
            			"AuxPtyValueDataImportOp_1", 
            			"bd-sbd-opplugin", 
            			new Object[] {})); // 引用的物料数据，数据状态必须是已审核。
            }
            if (material != null && EnableStatusEnum.DISABLE.getValue().equals(material.getString("enable"))) {
            	errMsgBuilder.append(ResManager.loadKDString(
            			"引用的物料数据，使用状态必须是启用。",
            			"AuxPtyValueDataImportOp_2", 
            			"bd-sbd-opplugin", 
            			new Object[] {})); // 引用的物料数据，使用状态必须是启用。
            }
            if (material != null && !material.getBoolean("isuseauxpty")) {
            	errMsgBuilder.append(ResManager.loadKDString(
            			"引用的物料数据，必须启用辅助属性。",
            			"AuxPtyValueDataImportOp_3", 
            			"bd-sbd-opplugin", 
            			new Object[] {})); // 引用的物料数据，必须启用辅助属性。
            }
            if (auxpty == null) {
            	errMsgBuilder.append(ResManager.loadKDString(
            			"引用的辅助属性数据不存在。",
            			"AuxPtyValueDataImportOp_4", 
            			"bd-sbd-opplugin", 
            			new Object[] {})); // 引用的辅助属性数据不存在。
            }
            if (auxpty != null && !StatusEnum.AUDIT.getValue().equals(auxpty.getString("status"))) {
            	errMsgBuilder.append(ResManager.loadKDString(
            			"引用的辅助属性数据，数据状态必须是已审核。",
            			"AuxPtyValueDataImportOp_5", 
            			"bd-sbd-opplugin", 
            			new Object[] {})); // 引用的辅助属性数据，数据状态必须是已审核。
            }
            if (auxpty != null && EnableStatusEnum.DISABLE.getValue().equals(auxpty.getString("enable"))) {
            	errMsgBuilder.append(ResManager.loadKDString(
            			"引用的辅助属性数据，使用状态必须是启用。",
            			"AuxPtyValueDataImportOp_6", 
            			"bd-sbd-opplugin", 
            			new Object[] {})); // 引用的辅助属性数据，使用状态必须是启用。
            }

			// A non-empty message marks the row failed in the logger. Removing the row through the
			// iterator rather than the list keeps the loop valid.
			if (errMsgBuilder.length() > 0) {
				errMsgLog.put(errMsgRowIndex, errMsgBuilder.toString());
				logger.log(errMsgRowIndex, errMsgBuilder.toString()).fail();
				rowDataIterator.remove(); // 移除校验失败的数据
			}
        }
        // This is logged once per batch, even when the map is empty because every row passed.
        log.info("Failed to import row info: " + errMsgLog);

    }

}
