// Stand-in for the host platform's API: a field of an entity type; its kind says how values are kept and stored.
package kd.bos.entity.property;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class FieldProp implements IDataEntityProperty, IFieldHandle {

    /** pk, text, localetext, boolean, int, long, decimal, date, ref, mulref, entry, or raw (a query column). */
    protected final String kind;
    protected final String name;
    protected final String alias;
    protected final LocaleString displayName;
    /** The row type of an entry or a multi-select field. */
    protected DynamicObjectType itemType;

    public FieldProp(String name, String kind, String alias, String displayName) {
        this.name = name;
        this.kind = kind;
        this.alias = alias;
        this.displayName = new LocaleString(displayName == null ? name : displayName);
    }

    public DynamicObjectType getItemType() {
        return itemType;
    }

    public String getKind() {
        return kind;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getAlias() {
        return alias;
    }

    @Override
    public LocaleString getDisplayName() {
        return displayName;
    }

    /** The value of a new object: text "", numbers 0, decimal zero, boolean false, others null. */
    public Object defaultValue() {
        switch (kind) {
            case "text": return "";
            case "localetext": return new LocaleString();
            case "boolean": return Boolean.FALSE;
            case "int": return 0;
            case "long": return 0L;
            case "decimal": return BigDecimal.ZERO;
            default: return null;
        }
    }

    @Override
    public String toString() {
        return name;
    }
}
