// Stand-in for the host platform's API: loads stored objects (all their fields) and keeps those the filters accept.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.Meta;
import kd.bos.stub.Store;

public class BusinessDataServiceHelper {

    public static DynamicObject newDynamicObject(String entityName) {
        return new DynamicObject(Meta.type(entityName));
    }

    /**
     * The selectProperties argument is ignored here and in the other overloads below that take it,
     * so every field is loaded. The platform loads only the listed properties.
     */
    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters) {
        return filter(Store.loadAll(Meta.type(entityName)), filters).toArray(new DynamicObject[0]);
    }

    public static DynamicObject[] load(Object[] pks, DynamicObjectType type) {
        List<DynamicObject> found = new ArrayList<>();
        for (Object pk : pks) {
            DynamicObject o = Store.loadById(Meta.type(type.getName()), pk);
            if (o != null) {
                found.add(o);
            }
        }
        return found.toArray(new DynamicObject[0]);
    }

    public static DynamicObject loadSingle(Object pk, String entityName) {
        return Store.loadById(Meta.type(entityName), pk);
    }

    public static DynamicObject loadSingle(Object pk, String entityName, String selectProperties) {
        return loadSingle(pk, entityName);
    }

    public static DynamicObject loadSingle(String entityName, String selectProperties, QFilter[] filters) {
        DynamicObject[] found = load(entityName, selectProperties, filters);
        return found.length == 0 ? null : found[0];
    }

    public static Map<Object, DynamicObject> loadFromCache(String entityName, String selectProperties, QFilter[] filters) {
        return loadFromCache(entityName, filters);
    }

    public static Map<Object, DynamicObject> loadFromCache(String entityName, QFilter[] filters) {
        Map<Object, DynamicObject> found = new LinkedHashMap<>();
        for (DynamicObject o : filter(Store.cached(Meta.type(entityName)).values(), filters)) {
            found.put(o.getPkValue(), o);
        }
        return found;
    }

    public static Map<Object, DynamicObject> loadFromCache(Object[] pks, String entityName) {
        Map<Object, DynamicObject> all = Store.cached(Meta.type(entityName));
        Map<Object, DynamicObject> found = new LinkedHashMap<>();
        for (Object pk : pks) {
            for (DynamicObject o : all.values()) {
                if (String.valueOf(o.getPkValue()).equals(String.valueOf(pk))) {
                    found.put(o.getPkValue(), o);
                }
            }
        }
        return found;
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entityName) {
        Map<Object, DynamicObject> found = loadFromCache(new Object[] {pk}, entityName);
        return found.isEmpty() ? null : found.values().iterator().next();
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entityName, String selectProperties) {
        return loadSingleFromCache(pk, entityName);
    }

    public static DynamicObject loadSingleFromCache(String entityName, QFilter[] filters) {
        Map<Object, DynamicObject> found = loadFromCache(entityName, filters);
        return found.isEmpty() ? null : found.values().iterator().next();
    }

    public static DynamicObject loadSingleFromCache(String entityName, String selectProperties, QFilter[] filters) {
        return loadSingleFromCache(entityName, filters);
    }

    static List<DynamicObject> filter(java.util.Collection<DynamicObject> objects, QFilter[] filters) {
        List<DynamicObject> kept = new ArrayList<>();
        for (DynamicObject o : objects) {
            if (QFilter.accepts(filters, o, Collections.emptyMap())) {
                kept.add(o);
            }
        }
        return kept;
    }
}
