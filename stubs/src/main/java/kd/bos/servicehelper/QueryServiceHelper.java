// Stand-in for the host platform's API: queries that give flat rows of the selected paths (a reference gives its id),
// one row per entry row when an entry's fields are selected; a blank text as its column keeps it, a single space.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.ListDataSet;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.Meta;
import kd.bos.stub.Store;

public class QueryServiceHelper {

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        return query(entityName, selectFields, filters, null);
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, String orderBy) {
        Map<String, String> columns = columns(selectFields);
        DynamicObjectType rowType = new DynamicObjectType(entityName);
        columns.keySet().forEach(key -> rowType.addProperty(new FieldProp(key, "raw", key, key), false));
        DynamicObjectCollection result = new DynamicObjectCollection(rowType, null);
        for (Object[] values : rows(entityName, columns, filters, orderBy)) {
            DynamicObject row = new DynamicObject(rowType);
            for (int i = 0; i < values.length; i++) {
                row.set(i, values[i]);
            }
            result.add(row);
        }
        return result;
    }

    public static DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = query(entityName, selectFields, filters);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static boolean exists(String entityName, QFilter[] filters) {
        return !BusinessDataServiceHelper.filter(Store.loadAll(Meta.type(entityName)), filters).isEmpty();
    }

    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBy) {
        Map<String, String> columns = columns(selectFields);
        List<Object[]> rows = rows(entityName, columns, filters, orderBy);
        List<Field> fields = new ArrayList<>();
        for (String key : columns.keySet()) {
            // Every column has the type AnyType in this stub. The platform gives each DataSet
            // field the data type of its property.
            fields.add(new Field(key, DataType.AnyType));
        }
        return new ListDataSet(new RowMeta(fields.toArray(new Field[0])), rows);
    }

    /** Selected key (its alias, or the path as written) to path. */
    private static Map<String, String> columns(String selectFields) {
        Map<String, String> columns = new LinkedHashMap<>();
        for (String field : selectFields.split(",")) {
            String[] parts = field.trim().split("(?i)\\s+as\\s+");
            if (!parts[0].isEmpty()) {
                columns.put(parts.length > 1 ? parts[1].trim() : parts[0], parts[0]);
            }
        }
        return columns;
    }

    private static List<Object[]> rows(String entityName, Map<String, String> columns, QFilter[] filters, String orderBy) {
        List<Object[]> rows = new ArrayList<>();
        for (DynamicObject o : Store.loadAll(Meta.type(entityName))) {
            List<Map<String, DynamicObject>> pins = new ArrayList<>();
            pins.add(new HashMap<>());
            for (String path : columns.values()) {
                List<Map<String, DynamicObject>> next = new ArrayList<>();
                pins.forEach(pin -> next.addAll(expand(o, path, pin)));
                pins = next;
            }
            for (Map<String, DynamicObject> pin : pins) {
                if (QFilter.accepts(filters, o, pin)) {
                    List<Object> values = new ArrayList<>();
                    for (String path : columns.values()) {
                        Object v = QFilter.values(o, path, pin).get(0);
                        values.add(v instanceof ILocaleString ? ((ILocaleString) v).getLocaleValue() : "".equals(v) ? " " : v);
                    }
                    rows.add(values.toArray());
                }
            }
        }
        if (orderBy != null && !orderBy.trim().isEmpty()) {
            List<String> keys = new ArrayList<>(columns.keySet());
            Comparator<Object[]> order = null;
            for (String part : orderBy.split(",")) {
                String[] words = part.trim().split("\\s+");
                int index = keys.indexOf(words[0]);
                // An order key that is neither a selected alias nor a selected path is skipped
                // silently here. The platform can order by any field of the entity, selected or
                // not.
                if (index < 0) {
                    continue;
                }
                Comparator<Object[]> by = Comparator.comparing(r -> (Comparable) r[index], Comparator.nullsFirst(Comparator.naturalOrder()));
                by = words.length > 1 && "desc".equalsIgnoreCase(words[1]) ? by.reversed() : by;
                order = order == null ? by : order.thenComparing(by);
            }
            if (order != null) {
                rows.sort(order);
            }
        }
        return rows;
    }

    /** One pin map per entry row the path passes through, naming the row taken for each entry. */
    private static List<Map<String, DynamicObject>> expand(DynamicObject current, String path, Map<String, DynamicObject> pin) {
        List<Map<String, DynamicObject>> result = new ArrayList<>();
        String[] segments = path.split("\\.");
        DynamicObject o = current;
        for (int i = 0; i < segments.length && o != null; i++) {
            IDataEntityProperty p = o.getDataEntityType().getProperty(segments[i]);
            if (p instanceof EntryProp) {
                if (pin.containsKey(p.getName())) {
                    o = pin.get(p.getName());
                    continue;
                }
                String rest = String.join(".", java.util.Arrays.copyOfRange(segments, i + 1, segments.length));
                for (DynamicObject row : o.getDynamicObjectCollection(p.getName())) {
                    Map<String, DynamicObject> rowPin = new HashMap<>(pin);
                    rowPin.put(p.getName(), row);
                    result.addAll(rest.isEmpty() ? java.util.Collections.singletonList(rowPin) : expand(row, rest, rowPin));
                }
                if (!result.isEmpty()) {
                    return result;
                }
                break;
            } else if (p instanceof BasedataProp && i < segments.length - 1) {
                o = o.getDynamicObject(p.getName());
            } else {
                break;
            }
        }
        result.add(pin);
        return result;
    }
}
