// Stand-in for the host platform's API: imports rows of an entity: each row's JSON (references as {"number": ..} or
// {"id": ..}) becomes an object saved through the entity's save operation; failed rows are logged and fail their batch's result.
package kd.bos.form.plugin.impt;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.IImportPlugin;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.form.field.ComboItem;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.stub.Meta;

public class BatchImportPlugin {

    protected ImportContext ctx;
    /** Plug-ins that check each row before it is saved. */
    private final List<IImportPlugin> rowPlugins = new ArrayList<>();

    /** Binds the plug-in to the entity it imports, with the import options. */
    public void initialize(ImportContext ctx) {
        this.ctx = ctx;
    }

    public List<IImportPlugin> getRowPlugins() {
        return rowPlugins;
    }

    protected boolean isForceBatch() {
        return false;
    }

    protected int getBatchImportSize() {
        return 100;
    }

    /** Imports all rows, handing them to save in batches of getBatchImportSize(); a batch's result fails when a row of it was refused. */
    public List<ApiResult> importRows(List<JSONObject> rows, ImportLogger logger) {
        List<ApiResult> results = new ArrayList<>();
        for (int start = 0; start < rows.size(); start += getBatchImportSize()) {
            List<ImportBillData> batch = new ArrayList<>();
            for (int i = start; i < Math.min(rows.size(), start + getBatchImportSize()); i++) {
                batch.add(new ImportBillData(rows.get(i), i + 1));
            }
            int failures = logger.getFailures();
            ApiResult result = save(batch, logger);
            if (result != null && logger.getFailures() > failures) {
                result.setSuccess(false);
            }
            results.add(result);
        }
        return results;
    }

    /** One option per header field of the entity. */
    public List<ComboItem> getOverrideFieldsConfig() {
        List<ComboItem> items = new ArrayList<>();
        MainEntityType type = Meta.type(ctx.getBillFormId());
        for (IDataEntityProperty p : type.getProperties()) {
            if (p != type.getPrimaryKey() && !(p instanceof EntryProp)) {
                items.add(new ComboItem(p.getDisplayName(), p.getName()));
            }
        }
        return items;
    }

    protected ApiResult save(List<ImportBillData> rowdatas, ImportLogger logger) {
        MainEntityType type = Meta.type(ctx.getBillFormId());
        List<DynamicObject> objects = new ArrayList<>();
        List<Integer> rowIndexes = new ArrayList<>();
        for (ImportBillData row : rowdatas) {
            if (row == null) {
                continue;
            }
            try {
                row.getData().values().forEach(v -> {
                    if (v instanceof JSONObject) {
                        ((JSONObject) v).putIfAbsent("importprop", ((JSONObject) v).containsKey("id") ? "id" : "number");
                    }
                });
                if (checkRow(row, logger)) {
                    DynamicObject o = new DynamicObject(type);
                    fill(o, row.getData());
                    objects.add(o);
                    rowIndexes.add(row.getStartIndex());
                }
            } catch (RuntimeException e) {
                logger.log(row.getStartIndex(), e.getMessage()).fail();
            }
        }
        List<Object> saved = new ArrayList<>();
        if (!objects.isEmpty()) {
            OperateOption option = OperateOption.create();
            option.setVariableValue("importtype", String.valueOf(ctx.getOption().get("importtype")));
            OperationResult result = OperationServiceHelper.executeOperate("save", type.getName(), objects.toArray(new DynamicObject[0]), option);
            for (OperationResult.OperateErrorInfo m : result.getAllErrorInfo()) {
                logger.log(m.getRowIndex() < 0 ? 0 : rowIndexes.get(m.getRowIndex()), m.getMessage()).fail();
            }
            saved.addAll(result.getSuccessPkIds());
        }
        return ApiResult.success(saved);
    }

    private boolean checkRow(ImportBillData row, ImportLogger logger) {
        boolean passed = true;
        for (IImportPlugin plugin : rowPlugins) {
            List<ImportLogger.ImportLog> logs = new ArrayList<>();
            if (!plugin.beforeImportData(row.getData(), ctx.getOption(), logs)) {
                passed = false;
                logs.forEach(l -> logger.log(row.getStartIndex(), l.getMessage()).fail());
            }
        }
        return passed;
    }

    /** Sets the row's values on the object: references found by id or number, entries from arrays. */
    private static void fill(DynamicObject o, JSONObject data) {
        for (Map.Entry<String, Object> value : data.entrySet()) {
            IDataEntityProperty p = o.getDataEntityType().getProperty(value.getKey());
            if (p == null) {
                continue;
            }
            if (p instanceof BasedataProp && value.getValue() instanceof JSONObject) {
                o.set(p.getName(), reference((BasedataProp) p, (JSONObject) value.getValue()));
            } else if (((FieldProp) p).getItemType() != null && value.getValue() instanceof JSONArray) {
                for (Object item : (JSONArray) value.getValue()) {
                    DynamicObject row = new DynamicObject(((FieldProp) p).getItemType());
                    o.getDynamicObjectCollection(p.getName()).add(row);
                    fill(row, (JSONObject) item);
                }
            } else {
                o.set(p.getName(), value.getValue());
            }
        }
    }

    private static Object reference(BasedataProp p, JSONObject ref) {
        String by = ref.getString("importprop") != null ? ref.getString("importprop") : ref.containsKey("id") ? "id" : "number";
        DynamicObject[] found = BusinessDataServiceHelper.load(p.getBaseEntityId(), by, new QFilter[] {new QFilter(by, "=", ref.get(by))});
        if (found.length == 0) {
            throw new IllegalArgumentException(p.getDisplayName() + " " + ref.get(by) + " not found");
        }
        return found[0];
    }
}
