// Stand-in for the host platform's front end: reads a JSON script (user, permitted orgs, data, steps), runs each step
// (an operation, an import, the import fields, an event or a message) as the platform would, and prints its result.
package kd.bos.stub;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.bec.api.IEventServicePlugin;
import kd.bos.bec.model.EntityEvent;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.plugin.IImportPlugin;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportContext;
import kd.bos.mq.MessageAcker;
import kd.bos.mq.MessageConsumer;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public final class Console {

    private Console() {
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 1) {
            System.out.println("usage: Console <script.json>");
            return;
        }
        run(JSON.parseObject(new String(Files.readAllBytes(Paths.get(args[0])), StandardCharsets.UTF_8), Feature.OrderedField));
    }

    public static void run(JSONObject script) {
        RequestContext.get().setUserId(script.getString("user") == null ? "" : script.getString("user"));
        RequestContext.get().getPermOrgs().clear();
        if (script.getJSONArray("permOrgs") != null) {
            RequestContext.get().getPermOrgs().addAll(script.getJSONArray("permOrgs").toJavaList(Long.class));
        }
        JSONObject data = script.getJSONObject("data");
        for (String entity : data == null ? new ArrayList<String>() : data.keySet()) {
            for (Object row : data.getJSONArray(entity)) {
                DynamicObject o = new DynamicObject(Meta.type(entity));
                fill(o, (JSONObject) row);
                Store.save(new DynamicObject[] {o});
            }
        }
        JSONArray steps = script.getJSONArray("steps");
        for (int i = 0; i < (steps == null ? 0 : steps.size()); i++) {
            JSONObject step = steps.getJSONObject(i);
            System.out.println("== step " + (i + 1) + ": " + step.toJSONString());
            try {
                System.out.println(runStep(step));
            } catch (Exception e) {
                System.out.println("step failed: " + e);
            }
            for (Object entity : step.getJSONArray("show") == null ? new JSONArray() : step.getJSONArray("show")) {
                for (DynamicObject o : Store.loadAll(Meta.type(entity.toString()))) {
                    System.out.println(entity + " " + JSON.toJSONString(describe(o), SerializerFeature.WriteDateUseDateFormat));
                }
            }
        }
    }

    private static Object runStep(JSONObject step) throws Exception {
        String entity = step.getString("entity");
        if (step.containsKey("op")) {
            List<DynamicObject> objects = new ArrayList<>();
            for (Object id : step.getJSONArray("ids") == null ? new JSONArray() : step.getJSONArray("ids")) {
                DynamicObject o = Store.loadById(Meta.type(entity), id);
                if (o == null) {
                    throw new IllegalArgumentException(entity + " " + id + " is not stored");
                }
                objects.add(o);
            }
            for (Object row : step.getJSONArray("rows") == null ? new JSONArray() : step.getJSONArray("rows")) {
                JSONObject values = (JSONObject) row;
                DynamicObject o = values.get("id") == null ? null : Store.loadById(Meta.type(entity), values.get("id"));
                o = o == null ? new DynamicObject(Meta.type(entity)) : o;
                fill(o, values);
                objects.add(o);
            }
            OperateOption option = OperateOption.create();
            JSONObject given = step.getJSONObject("option");
            for (String key : given == null ? new ArrayList<String>() : given.keySet()) {
                option.setVariableValue(key, given.getString(key));
            }
            return OperationServiceHelper.executeOperate(step.getString("op"), entity, objects.toArray(new DynamicObject[0]), option);
        }
        if (step.containsKey("import") || step.containsKey("importfields")) {
            Object plugin = Class.forName(step.containsKey("import") ? step.getString("import") : step.getString("importfields"))
                .getDeclaredConstructor().newInstance();
            BatchImportPlugin importer = plugin instanceof BatchImportPlugin ? (BatchImportPlugin) plugin : new BatchImportPlugin();
            if (plugin instanceof IImportPlugin) {
                importer.getRowPlugins().add((IImportPlugin) plugin);
            }
            importer.initialize(new ImportContext(entity, step.getJSONObject("option")));
            if (step.containsKey("importfields")) {
                return importer.getOverrideFieldsConfig();
            }
            ImportLogger logger = new ImportLogger();
            List<JSONObject> rows = step.getJSONArray("rows") == null ? new ArrayList<>() : step.getJSONArray("rows").toJavaList(JSONObject.class);
            List<?> results = importer.importRows(rows, logger);
            return "results " + results + (logger.getLines().isEmpty() ? "" : "\n" + String.join("\n", logger.getLines()));
        }
        if (step.containsKey("event")) {
            IEventServicePlugin plugin = (IEventServicePlugin) Class.forName(step.getString("event")).getDeclaredConstructor().newInstance();
            List<String> keys = step.getJSONArray("keys") == null ? new ArrayList<>() : step.getJSONArray("keys").toJavaList(String.class);
            Long eventId = step.getLong("eventid") == null ? System.currentTimeMillis() : step.getLong("eventid");
            return "returned " + plugin.handleEvent(new EntityEvent(eventId, step.getString("source"), entity, keys));
        }
        if (step.containsKey("message")) {
            MessageConsumer consumer = (MessageConsumer) Class.forName(step.getString("message")).getDeclaredConstructor().newInstance();
            MessageAcker acker = new MessageAcker();
            String messageId = String.valueOf(step.get("id"));
            consumer.onMessage(Store.loadById(Meta.type(entity), step.get("id")), messageId, false, acker);
            return "message " + acker.getOutcomes();
        }
        throw new IllegalArgumentException("A step needs op, import, importfields, event or message");
    }

    /** Sets a script row's values: references by id, entries as arrays whose rows with an id change the stored row. */
    public static void fill(DynamicObject o, JSONObject values) {
        for (Map.Entry<String, Object> value : values.entrySet()) {
            IDataEntityProperty p = o.getDataEntityType().getProperty(value.getKey());
            FieldProp f = (FieldProp) p;
            if (f == null) {
                throw new IllegalArgumentException(value.getKey() + " is not a field of " + o.getDataEntityType().getName());
            }
            if (f.getItemType() != null && "entry".equals(f.getKind())) {
                DynamicObjectCollection rows = o.getDynamicObjectCollection(f.getName());
                List<DynamicObject> kept = new ArrayList<>();
                for (Object item : (JSONArray) value.getValue()) {
                    JSONObject rowValues = (JSONObject) item;
                    DynamicObject row = rows.stream().filter(r -> String.valueOf(r.getPkValue()).equals(rowValues.getString("id")))
                        .findFirst().orElseGet(() -> new DynamicObject(f.getItemType()));
                    fill(row, rowValues);
                    kept.add(row);
                }
                rows.clear();
                kept.forEach(rows::add);
            } else {
                o.set(f.getName(), value.getValue());
            }
        }
    }

    /** A record's values as the script gives them: references by id, locale texts by their current value. */
    static Map<String, Object> describe(DynamicObject o) {
        Map<String, Object> values = new LinkedHashMap<>();
        for (IDataEntityProperty p : o.getDataEntityType().getProperties()) {
            Object v = o.getValueRaw(p.getName());
            if (p instanceof BasedataProp) {
                v = o.get(p.getName() + "_id");
            } else if (v instanceof DynamicObjectCollection) {
                List<Object> rows = new ArrayList<>();
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    Map<String, Object> described = describe(row);
                    rows.add(described.size() == 2 && described.containsKey("fbasedataid") ? described.get("fbasedataid") : described);
                }
                v = rows;
            } else if (v instanceof ILocaleString) {
                v = ((ILocaleString) v).getLocaleValue();
            }
            values.put(p.getName(), v);
        }
        return values;
    }
}
