/*
 * Screens batch-imported inventory-info rows before they are saved. Every row's material number is
 * read from its "masterid" object and looked up in one cached query on bd_material. Rows whose
 * material is missing, whose status is not "C", or whose enable value is 0 are logged as failed
 * and removed from the list. The same list is then passed to the parent save, so only rows that
 * passed the checks go on to be saved. Batches are fixed at 10000 rows.
 */
package kd.bd.sbd.opplugin;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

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
 * MaterialInvInfoDataImportOp 库存信息
 */
public class MaterialInvInfoDataImportOp extends BatchImportPlugin {

    private static final Log log = LogFactory.getLog(MaterialInvInfoDataImportOp.class);

    /**
     * 强制批量导入
     */
    @Override
    protected boolean isForceBatch() {
        // Forced batch mode is left to the parent class's setting.
        return super.isForceBatch();
    }

    /**
     * 批量导入
     */
    protected int getBatchImportSize() {
            return 10000;
    }


    /**
     * 保存导入引入的数据
     *
     * @param rowdatas 待引入的数据
     * @param logger   日志
     */
    @Override
    protected ApiResult save(List<ImportBillData> rowdatas, ImportLogger logger) {
        // The trace span covers only the pre-check; the parent save runs after the span is closed.
        try(TraceSpan span = Tracer.create("MaterialInvInfoDataImportOp", "beforeImportBill")) {
            // An empty batch returns null without reaching the parent save. A batch that becomes
            // empty after filtering still goes on to it.
            if (rowdatas.isEmpty()) {
                return null;
            }
            beforeImportBill(rowdatas, logger);
        }
        return super.save(rowdatas, logger);
    }

    /**
     * 数据导入检查
     * 检验物料对象，物料属性
     *
     * @param rowDatas 待检验的对象
     * @param logger 错误日志记录
     */
    private void beforeImportBill(List<ImportBillData> rowDatas, ImportLogger logger) {
        List<String> materialNumberList = new ArrayList<>(rowDatas.size());
        JSONObject jsonData = null;
        for (ImportBillData rowData : rowDatas) {
            // A null row contributes an empty number, because an empty JSONObject has no
            // "masterid".
            jsonData = rowData == null ? new JSONObject() : rowData.getData();
            JSONObject material = jsonData.getJSONObject("masterid");
            String materialNumber = material == null ? "" : material.getString("number");
            materialNumberList.add(materialNumber);
        }
        // One IN query covers the whole batch. Empty and duplicate numbers are passed as
        // collected.
        QFilter[] filter = new QFilter[]{new QFilter("number", "in", materialNumberList)};
        Map<Object, DynamicObject> materialMap = BusinessDataServiceHelper.loadFromCache("bd_material",
                "number,status,enable", filter);
        // The cached map is not keyed by number, so the records are re-keyed by number to match
        // each row's lookup. If two records share a number, the later one wins.
        Map<Object, DynamicObject> materialNumberMap = new HashMap<>(materialMap.size());
        for (DynamicObject material : materialMap.values()) {
            String materialNumber = material.getString("number");
            materialNumberMap.put(materialNumber, material);
        }
        // Maps each rejected row's start index to its material number; it is used only for the
        // summary log line.
        Map<Integer, String> errMsgLog = new HashMap<>(rowDatas.size());
        // An explicit iterator lets rejected rows be removed while looping without a
        // ConcurrentModificationException.
        Iterator<ImportBillData> rowDataIterator = rowDatas.iterator();
        while (rowDataIterator.hasNext()) {
            ImportBillData billData = rowDataIterator.next();
            // Null rows are skipped here and remain in the list.
            if(billData == null) {
                continue;
            }
            jsonData = billData.getData();
            JSONObject importMaterial = jsonData.getJSONObject("masterid");
            String materialNumber = importMaterial == null ? "" : importMaterial.getString("number");
            DynamicObject material = materialNumberMap.get(materialNumber);
            // The row's start index identifies the row in the import logger's failure entries.
            int errMsgRowIndex = billData.getStartIndex();
            //数据不存在，拦截
            if (material == null) {
                errMsgLog.put(errMsgRowIndex, materialNumber);
                logger.log(errMsgRowIndex, ResManager.loadKDString("导入的物料数据不存在，引入失败。",
                        "MaterialInvInfoDataImportOp_0", "bd-sbd-opplugin")).fail();
                // The checks run in order: missing, then status, then enable. Only the first
                // failure is logged, so a material with status "B" and enable 0 gets only the
                // status message.
                rowDataIterator.remove();
                //未审核，拦截
            } else if (material != null && !"C".equals(material.getString("status"))) {
                errMsgLog.put(errMsgRowIndex, materialNumber);
                logger.log(errMsgRowIndex, ResManager.loadKDString("导入的物料数据，数据状态必须是已审核，当前数据不符合要求，引入失败。",
                        "MaterialInvInfoDataImportOp_1", "bd-sbd-opplugin")).fail();
                rowDataIterator.remove();
                //禁用，运营状态为禁用,拦截
            } else if (material != null && material.getInt("enable") == 0) {
                errMsgLog.put(errMsgRowIndex, materialNumber);
                logger.log(errMsgRowIndex, ResManager.loadKDString("导入的物料数据，不允许使用状态为禁用，当前数据不符合要求，引入失败。",
                        "MaterialInvInfoDataImportOp_2", "bd-sbd-opplugin")).fail();
                rowDataIterator.remove();
            }
        }
        // The map is printed whole, for example {5=M001, 9=} for two rejected rows.
        log.info("Failed to import row info: " + errMsgLog);
    }

}
