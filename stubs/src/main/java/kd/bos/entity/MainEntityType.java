// Stand-in for the host platform's API: a main entity's type, built from the metadata files, with its entries and operations.
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.EntryProp;

public class MainEntityType extends EntityType {

    private final LocaleString displayName;
    /** Operation key to {type, plug-in class names}. */
    private final Map<String, Map.Entry<String, List<String>>> operations = new LinkedHashMap<>();

    public MainEntityType(String name, String table, String displayName) {
        super(name, table, "fid", null);
        this.displayName = new LocaleString(displayName);
    }

    public LocaleString getDisplayName() {
        return displayName;
    }

    public Map<String, Map.Entry<String, List<String>>> getOperations() {
        return operations;
    }

    /** This entity and every entry and sub-entry type, by name. */
    public Map<String, EntityType> getAllEntities() {
        Map<String, EntityType> all = new LinkedHashMap<>();
        collect(this, all, null);
        return all;
    }

    /** Every field of this entity and of its entries, by name. */
    public Map<String, IDataEntityProperty> getAllFields() {
        Map<String, IDataEntityProperty> all = new LinkedHashMap<>();
        collect(this, null, all);
        return all;
    }

    private static void collect(DynamicObjectType t, Map<String, EntityType> types, Map<String, IDataEntityProperty> fields) {
        if (types != null) {
            types.put(t.getName(), (EntityType) t);
        }
        for (IDataEntityProperty p : t.getProperties()) {
            if (p instanceof EntryProp) {
                collect(((EntryProp) p).getDynamicCollectionItemPropertyType(), types, fields);
            } else if (fields != null && p != t.getPrimaryKey()) {
                fields.putIfAbsent(p.getName(), p);
            }
        }
    }
}
