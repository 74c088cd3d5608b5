// Stand-in for the host platform's API: a record whose values are kept by property name and typed by its DynamicObjectType.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.stub.Store;

public class DynamicObject {

    private final DynamicObjectType type;
    private final Map<String, Object> values = new HashMap<>();
    private final DataEntityState state = new DataEntityState();
    private DynamicObject parent;

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
        for (IDataEntityProperty p : type.getProperties()) {
            FieldProp f = (FieldProp) p;
            Object value = f.getItemType() != null ? new DynamicObjectCollection(f.getItemType(), this) : f.defaultValue();
            if (p == type.getPrimaryKey()) {
                value = "pk".equals(f.getKind()) ? 0L : "";
            }
            values.put(p.getName(), value);
        }
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public DataEntityState getDataEntityState() {
        return state;
    }

    public DynamicObject getParent() {
        return parent;
    }

    void setParent(DynamicObject parent) {
        this.parent = parent;
    }

    public boolean containsProperty(String name) {
        return type.getProperty(name) != null;
    }

    public Object getPkValue() {
        IDataEntityProperty pk = type.getPrimaryKey();
        return pk == null ? null : values.get(pk.getName());
    }

    /** Reads a property, a dotted path through references and entries, or a reference's id as {@code <ref>_id}. */
    public Object get(String name) {
        IDataEntityProperty p = type.getProperty(name);
        if (p != null) {
            return getValue((FieldProp) p);
        }
        int dot = name.indexOf('.');
        if (dot > 0) {
            Object head = get(name.substring(0, dot));
            if (head instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = (DynamicObjectCollection) head;
                head = rows.isEmpty() ? null : rows.get(0);
            }
            return head instanceof DynamicObject ? ((DynamicObject) head).get(name.substring(dot + 1)) : null;
        }
        FieldProp ref = refOfId(name);
        if (ref != null) {
            Object v = values.get(ref.getName());
            Object id = v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v;
            return id != null ? id : Store.emptyId((BasedataProp) ref);
        }
        throw new IllegalArgumentException("Property " + name + " is not in entity " + type.getName());
    }

    /** The kept value of a property, with a reference not yet loaded left as its id. */
    public Object getValueRaw(String name) {
        return values.get(name);
    }

    public Object get(int index) {
        return getValue((FieldProp) type.getProperties().get(index));
    }

    private Object getValue(FieldProp p) {
        Object v = values.get(p.getName());
        if ("ref".equals(p.getKind()) && v != null && !(v instanceof DynamicObject)) {
            DynamicObject loaded = Store.loadReference((BasedataProp) p, v);
            if (loaded != null) {
                values.put(p.getName(), loaded);
            }
            return loaded;
        }
        return v;
    }

    private FieldProp refOfId(String name) {
        if (!name.endsWith("_id")) {
            return null;
        }
        IDataEntityProperty p = type.getProperty(name.substring(0, name.length() - 3));
        return p instanceof BasedataProp ? (FieldProp) p : null;
    }

    /** Writes a property, a dotted path through references, or a reference's id as {@code <ref>_id}. */
    public void set(String name, Object value) {
        IDataEntityProperty p = type.getProperty(name);
        if (p != null) {
            values.put(p.getName(), Store.convert((FieldProp) p, value, this));
            return;
        }
        int dot = name.indexOf('.');
        if (dot > 0) {
            Object head = get(name.substring(0, dot));
            if (head instanceof DynamicObject) {
                ((DynamicObject) head).set(name.substring(dot + 1), value);
            }
            return;
        }
        FieldProp ref = refOfId(name);
        if (ref != null) {
            values.put(ref.getName(), Store.convert(ref, value, this));
            return;
        }
        throw new IllegalArgumentException("Property " + name + " is not in entity " + type.getName());
    }

    public void set(int index, Object value) {
        set(type.getProperties().get(index).getName(), value);
    }

    public String getString(String name) {
        Object v = get(name);
        if (v == null) {
            return null;
        }
        if (v instanceof DynamicObject) {
            Object pk = ((DynamicObject) v).getPkValue();
            return pk == null ? null : pk.toString();
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? "1" : "0";
        }
        if (v instanceof BigDecimal) {
            return ((BigDecimal) v).toPlainString();
        }
        return v.toString();
    }

    public boolean getBoolean(String name) {
        return Store.toBoolean(get(name));
    }

    public int getInt(String name) {
        return (int) getLong(name);
    }

    public long getLong(String name) {
        Object v = get(name);
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? 1L : 0L;
        }
        if (v instanceof Date) {
            return ((Date) v).getTime();
        }
        String s = v == null ? "" : v.toString().trim();
        return s.isEmpty() ? 0L : new BigDecimal(s).longValue();
    }

    public BigDecimal getBigDecimal(String name) {
        Object v = get(name);
        if (v == null || v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        String s = v.toString().trim();
        return s.isEmpty() ? BigDecimal.ZERO : new BigDecimal(s);
    }

    public Date getDate(String name) {
        Object v = get(name);
        return v instanceof Number ? new Date(((Number) v).longValue()) : (Date) v;
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) get(name);
    }

    public ILocaleString getLocaleString(String name) {
        Object v = get(name);
        if (v instanceof ILocaleString) {
            return (ILocaleString) v;
        }
        LocaleString text = new LocaleString(v == null ? null : v.toString());
        if (type.getProperty(name) != null) {
            values.put(type.getProperty(name).getName(), text);
        }
        return text;
    }

    @Override
    public String toString() {
        return type.getName() + values;
    }
}
