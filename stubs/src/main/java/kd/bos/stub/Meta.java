// Stand-in for the host platform's metadata service: builds the entity types from metadata/host.json and metadata/sbd.json.
package kd.bos.stub;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.SubEntryProp;

/**
 * Builds every entity type once, on the first call to all(), from the JSON resources listed in
 * FILES, keeping entities and fields in the order they are written. A file missing from the
 * classpath is skipped, and an entity named again in a later file replaces the earlier one. Each
 * definition gives a main or basedata type with an id key, its fields, nested entries and
 * multi-select row types, and its operations; an operation key not in OPERATIONS gets the
 * donothing type.
 */
public final class Meta {

    public static final List<String> FILES = Arrays.asList("metadata/host.json", "metadata/sbd.json");
    private static final List<String> SIMPLE = Arrays.asList("text", "localetext", "boolean", "int", "long", "decimal", "date");
    private static final List<String> OPERATIONS = Arrays.asList("save", "submit", "audit", "unaudit", "delete", "enable", "disable", "donothing");
    private static Map<String, MainEntityType> types;

    private Meta() {
    }

    public static synchronized Map<String, MainEntityType> all() {
        if (types == null) {
            Map<String, MainEntityType> read = new LinkedHashMap<>();
            for (String file : FILES) {
                try (InputStream in = Meta.class.getClassLoader().getResourceAsStream(file)) {
                    if (in == null) {
                        continue;
                    }
                    JSONObject defs = JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8), Feature.OrderedField);
                    for (String name : defs.keySet()) {
                        read.put(name, build(name, defs.getJSONObject(name)));
                    }
                } catch (IOException e) {
                    throw new IllegalStateException("Cannot read " + file, e);
                }
            }
            types = read;
        }
        return types;
    }

    public static MainEntityType type(String name) {
        MainEntityType type = all().get(name);
        if (type == null) {
            throw new IllegalArgumentException("Entity " + name + " is not in the metadata");
        }
        return type;
    }

    /** True when the entity is keyed by a text (its id and number are the same text). */
    public static boolean textKey(String entity) {
        MainEntityType type = all().get(entity);
        return type != null && "pktext".equals(((FieldProp) type.getPrimaryKey()).getKind());
    }

    private static MainEntityType build(String name, JSONObject def) {
        String table = def.getString("table") != null ? def.getString("table") : "t_" + name;
        String display = def.getString("displayName") != null ? def.getString("displayName") : name;
        MainEntityType type = "basedata".equals(def.getString("kind")) ? new BasedataEntityType(name, table, display)
            : new MainEntityType(name, table, display);
        type.addProperty(new FieldProp("id", "text".equals(def.getString("pk")) ? "pktext" : "pk", "fid", "id"), true);
        addFields(type, name, def, false);
        JSONObject ops = def.getJSONObject("operations");
        if (ops != null) {
            for (String key : ops.keySet()) {
                JSONObject op = ops.getJSONObject(key);
                String opType = OPERATIONS.contains(key) ? key : "donothing";
                List<String> plugins = op.getJSONArray("plugins") == null ? new ArrayList<>() : op.getJSONArray("plugins").toJavaList(String.class);
                type.getOperations().put(key, Map.entry(opType, plugins));
            }
        }
        return type;
    }

    private static void addFields(DynamicObjectType type, String entity, JSONObject def, boolean inEntry) {
        JSONObject fields = def.getJSONObject("fields");
        for (String key : fields == null ? new ArrayList<String>() : fields.keySet()) {
            Object spec = fields.get(key);
            JSONObject opts = spec instanceof JSONObject ? (JSONObject) spec : new JSONObject();
            String fieldType = spec instanceof JSONObject ? opts.getString("type") : (String) spec;
            String display = opts.getString("displayName");
            if (SIMPLE.contains(fieldType)) {
                type.addProperty(new FieldProp(key, fieldType, column(opts, "f" + key), display), false);
            } else if (opts.getBooleanValue("mul")) {
                String table = opts.getString("table") != null ? opts.getString("table") : "t_" + entity + "_" + key;
                DynamicObjectType rowType = new DynamicObjectType(key, table, "fpkid", "fid");
                rowType.addProperty(new FieldProp("pkid", "pk", "fpkid", "pkid"), true);
                rowType.addProperty(new BasedataProp("fbasedataid", "fbasedataid", display, fieldType), false);
                type.addProperty(new MulBasedataProp(key, rowType, display, fieldType), false);
            } else {
                type.addProperty(new BasedataProp(key, column(opts, "f" + key + "id"), display, fieldType), false);
            }
        }
        JSONObject entries = def.getJSONObject("entries");
        for (String key : entries == null ? new ArrayList<String>() : entries.keySet()) {
            JSONObject entry = entries.getJSONObject(key);
            String table = entry.getString("table") != null ? entry.getString("table") : "t_" + entity + "_" + key;
            EntryType rowType = inEntry ? new EntryType(key, table, "fdetailid", "fentryid") : new EntryType(key, table, "fentryid", "fid");
            rowType.addProperty(new FieldProp("id", "pk", rowType.getPkColumn(), "id"), true);
            rowType.addProperty(new FieldProp("seq", "int", "fseq", "seq"), false);
            addFields(rowType, entity, entry, true);
            type.addProperty(inEntry ? new SubEntryProp(key, rowType, entry.getString("displayName"))
                : new EntryProp(key, rowType, entry.getString("displayName")), false);
        }
    }

    private static String column(JSONObject opts, String byDefault) {
        return opts.getString("column") != null ? opts.getString("column") : byDefault;
    }
}
