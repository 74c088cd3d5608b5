// Stand-in for the host platform's API: a filter on property paths (=, !=, in, not in), evaluated in Java on loaded objects.
package kd.bos.orm.query;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.stub.Store;

public class QFilter implements Serializable {

    private final String property;
    private final String cp;
    private final Object value;
    /** Filters joined on, in order, each with "and" or "or": folded left to right onto this one. */
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property.trim();
        this.cp = cp.trim().toLowerCase();
        this.value = value;
    }

    public QFilter and(QFilter filter) {
        nests.add(new Object[] {"and", filter});
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        nests.add(new Object[] {"or", filter});
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public QFilter[] toArray() {
        return new QFilter[] {this};
    }

    /** True when every filter accepts the object; rows of entries named in pinned stand for their whole entry. */
    public static boolean accepts(QFilter[] filters, DynamicObject o, Map<String, DynamicObject> pinned) {
        for (QFilter f : filters == null ? new QFilter[0] : filters) {
            if (f != null && !f.test(o, pinned)) {
                return false;
            }
        }
        return true;
    }

    public boolean test(DynamicObject o, Map<String, DynamicObject> pinned) {
        boolean result = false;
        for (Object v : values(o, property, pinned)) {
            if (compare(v)) {
                result = true;
                break;
            }
        }
        for (Object[] nest : nests) {
            boolean other = ((QFilter) nest[1]).test(o, pinned);
            result = "and".equals(nest[0]) ? result && other : result || other;
        }
        return result;
    }

    /** The values a path takes on an object: one per entry row it passes through (a reference gives its id). */
    public static List<Object> values(DynamicObject o, String path, Map<String, DynamicObject> pinned) {
        List<Object> out = new ArrayList<>();
        walk(o, path, pinned, out);
        if (out.isEmpty()) {
            out.add(null);
        }
        return out;
    }

    private static void walk(Object current, String path, Map<String, DynamicObject> pinned, List<Object> out) {
        if (!(current instanceof DynamicObject)) {
            out.add(current);
            return;
        }
        DynamicObject o = (DynamicObject) current;
        int dot = path.indexOf('.');
        String head = o.containsProperty(path) || dot < 0 ? path : path.substring(0, dot);
        String rest = head.equals(path) ? null : path.substring(dot + 1);
        if (rest == null && o.getDataEntityType().getProperty(head) instanceof BasedataProp) {
            Object v = o.getValueRaw(o.getDataEntityType().getProperty(head).getName());
            out.add(v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v);
            return;
        }
        if (rest == null && o.getDataEntityType().getProperty(head) instanceof MulBasedataProp) {
            for (DynamicObject row : o.getDynamicObjectCollection(head)) {
                walk(row, "fbasedataid", pinned, out);
            }
            return;
        }
        Object v = o.get(head);
        if (v instanceof DynamicObjectCollection) {
            DynamicObject row = pinned.get(head);
            for (DynamicObject r : row != null ? Collections.singletonList(row) : (DynamicObjectCollection) v) {
                walk(r, rest == null ? "id" : rest, pinned, out);
            }
        } else if (rest == null) {
            out.add(v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v);
        } else {
            walk(v, rest, pinned, out);
        }
    }

    private boolean compare(Object v) {
        switch (cp) {
            case "=": return same(v, value);
            case "!=": return !same(v, value);
            case "in": return items().stream().anyMatch(item -> same(v, item));
            case "not in": return items().stream().noneMatch(item -> same(v, item));
            // The platform's QFilter also accepts other operators, such as >, < and like, but this
            // stub handles only these four and throws IllegalArgumentException for any other.
            default: throw new IllegalArgumentException("Unknown comparison " + cp);
        }
    }

    private List<Object> items() {
        if (value instanceof Collection) {
            return new ArrayList<>((Collection<?>) value);
        }
        if (value instanceof Object[]) {
            return Arrays.asList((Object[]) value);
        }
        if (value != null && value.getClass().isArray()) {
            List<Object> items = new ArrayList<>();
            for (int i = 0; i < java.lang.reflect.Array.getLength(value); i++) {
                items.add(java.lang.reflect.Array.get(value, i));
            }
            return items;
        }
        return Collections.singletonList(value);
    }

    private static String text(Object v) {
        return v instanceof ILocaleString ? ((ILocaleString) v).getLocaleValue() : String.valueOf(v);
    }

    private static BigDecimal number(Object v) {
        if (v instanceof Number) {
            return new BigDecimal(v.toString());
        }
        try {
            return v == null ? null : new BigDecimal(text(v).trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** Compares references by id, booleans with "1"/'1'/true, numbers by value, others as text. */
    static boolean same(Object a, Object b) {
        if (a instanceof DynamicObject) {
            a = ((DynamicObject) a).getPkValue();
        }
        if (b instanceof DynamicObject) {
            b = ((DynamicObject) b).getPkValue();
        }
        if (a == null || b == null) {
            return a == b;
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            return Store.toBoolean(a) == Store.toBoolean(b);
        }
        if (a instanceof Character || b instanceof Character) {
            return a.toString().equals(b.toString());
        }
        if (a instanceof Number || b instanceof Number) {
            BigDecimal x = number(a);
            BigDecimal y = number(b);
            return x != null && y != null && x.compareTo(y) == 0;
        }
        if (a instanceof Date && b instanceof Date) {
            return ((Date) a).getTime() == ((Date) b).getTime();
        }
        return text(a).equals(text(b));
    }

    @Override
    public String toString() {
        return property + " " + cp + " " + value + (nests.isEmpty() ? "" : " " + nests.size() + " more");
    }
}
