// Stand-in for the host platform's data layer: one H2 database with a table per entity, entry and multi-select field,
// and the reading, writing and deleting of DynamicObjects that the ORM helpers use.
package kd.bos.stub;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.MulBasedataProp;

/**
 * Keeps every entity in one JDBC database, an in-memory H2 one by default, whose tables are
 * created from Meta on the first connection. Saving fills in missing ids, then deletes and
 * re-inserts the row together with all its entry and multi-select rows. Reading rebuilds objects
 * with their child rows, ordering entry rows by seq. Nested begin calls become savepoints on the
 * one shared connection. A new numeric id is the table's maximum, or the last id given out if that
 * is higher, plus one. An empty text is stored as a single space and read back as empty.
 */
public final class Store {

    /** System property that sets the JDBC URL; an in-memory database by default. */
    public static final String URL_PROPERTY = "sbd.jdbc.url";
    private static Connection connection;
    private static final Map<String, Long> lastIds = new HashMap<>();
    private static final Map<String, Map<Object, DynamicObject>> cache = new HashMap<>();

    private Store() {
    }

    public static synchronized Connection connection() {
        if (connection == null) {
            try {
                connection = DriverManager.getConnection(System.getProperty(URL_PROPERTY, "jdbc:h2:mem:sbd;DB_CLOSE_DELAY=-1"));
                createTables();
            } catch (SQLException e) {
                throw new IllegalStateException(e);
            }
        }
        return connection;
    }

    /** Drops every table and creates them anew from the metadata. */
    public static synchronized void reset() {
        execute("DROP ALL OBJECTS");
        lastIds.clear();
        clearCache(null);
        createTables();
    }

    private static void createTables() {
        for (MainEntityType type : Meta.all().values()) {
            createTable(type, null);
        }
    }

    private static void createTable(DynamicObjectType type, String parentKeyType) {
        List<String> columns = new ArrayList<>();
        if (type.getParentColumn() != null) {
            columns.add(type.getParentColumn() + " " + parentKeyType);
        }
        for (IDataEntityProperty p : type.getProperties()) {
            FieldProp f = (FieldProp) p;
            if (f.getItemType() != null) {
                createTable(f.getItemType(), sqlType((FieldProp) type.getPrimaryKey()));
            } else if (!columns.stream().anyMatch(c -> c.startsWith(f.getAlias() + " "))) {
                columns.add(f.getAlias() + " " + sqlType(f) + (p == type.getPrimaryKey() ? " PRIMARY KEY" : ""));
            }
        }
        execute("CREATE TABLE IF NOT EXISTS " + type.getAlias() + " (" + String.join(", ", columns) + ")");
    }

    private static String sqlType(FieldProp f) {
        switch (f.getKind()) {
            case "pk": case "long": return "BIGINT";
            case "pktext": return "VARCHAR";
            case "int": return "INT";
            case "boolean": return "CHAR(1)";
            case "decimal": return "DECIMAL(28,10)";
            case "date": return "TIMESTAMP";
            case "ref": return Meta.textKey(((BasedataProp) f).getBaseEntityId()) ? "VARCHAR" : "BIGINT";
            default: return "VARCHAR";
        }
    }

    private static void execute(String sql) {
        try (Statement st = connection().createStatement()) {
            st.execute(sql);
        } catch (SQLException e) {
            throw new IllegalStateException(sql + ": " + e.getMessage(), e);
        }
    }

    public static int update(String sql, List<Object> params) {
        try (PreparedStatement ps = connection().prepareStatement(sql)) {
            for (int i = 0; i < params.size(); i++) {
                ps.setObject(i + 1, params.get(i));
            }
            return ps.executeUpdate();
        } catch (SQLException e) {
            throw new IllegalStateException(sql + ": " + e.getMessage(), e);
        }
    }

    private static String in(String column, Collection<?> values, List<Object> params) {
        if (values.isEmpty()) {
            return "1=0";
        }
        params.addAll(values);
        return column + " IN (" + String.join(",", Collections.nCopies(values.size(), "?")) + ")";
    }

    // ---- transactions ----

    private static final java.util.Deque<java.sql.Savepoint> transactions = new java.util.ArrayDeque<>();

    /** Starts a transaction, or a savepoint inside the one already open. */
    public static synchronized void begin() {
        try {
            if (transactions.isEmpty()) {
                connection().setAutoCommit(false);
            }
            transactions.push(connection().setSavepoint());
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    public static synchronized void commit() {
        try {
            transactions.pop();
            if (transactions.isEmpty()) {
                connection().commit();
                connection().setAutoCommit(true);
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    public static synchronized void rollback() {
        try {
            connection().rollback(transactions.pop());
            if (transactions.isEmpty()) {
                connection().commit();
                connection().setAutoCommit(true);
            }
            clearCache(null);
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- reading ----

    /** Every stored object of an entity, with its entries. */
    public static List<DynamicObject> loadAll(MainEntityType type) {
        return new ArrayList<>(read(type, null, new ArrayList<>()).keySet());
    }

    /** The stored object with this primary key, or null. */
    public static DynamicObject loadById(MainEntityType type, Object id) {
        List<Object> params = new ArrayList<>();
        String where = in(type.getPkColumn(), Collections.singletonList(normalizeId(type.getName(), id)), params);
        Map<DynamicObject, Object> found = read(type, where, params);
        return found.isEmpty() ? null : found.keySet().iterator().next();
    }

    public static DynamicObject loadReference(BasedataProp prop, Object id) {
        return loadById(Meta.type(prop.getBaseEntityId()), id);
    }

    /** Reads rows of one table; gives each object with its parent id (null for a main entity). */
    private static Map<DynamicObject, Object> read(DynamicObjectType type, String where, List<Object> params) {
        Map<DynamicObject, Object> rows = new LinkedHashMap<>();
        boolean hasSeq = type.getProperty("seq") != null && type.getParentColumn() != null;
        String sql = "SELECT * FROM " + type.getAlias() + (where == null ? "" : " WHERE " + where)
            + " ORDER BY " + (hasSeq ? "fseq, " : "") + type.getPkColumn();
        try (PreparedStatement ps = connection().prepareStatement(sql)) {
            for (int i = 0; i < params.size(); i++) {
                ps.setObject(i + 1, params.get(i));
            }
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    DynamicObject o = new DynamicObject(type);
                    for (IDataEntityProperty p : type.getProperties()) {
                        FieldProp f = (FieldProp) p;
                        if (f.getItemType() == null) {
                            o.set(f.getName(), fromColumn(f, rs.getObject(f.getAlias())));
                        }
                    }
                    o.getDataEntityState().setFromDatabase(true);
                    rows.put(o, type.getParentColumn() == null ? null : rs.getObject(type.getParentColumn()));
                }
            }
        } catch (SQLException e) {
            throw new IllegalStateException(sql + ": " + e.getMessage(), e);
        }
        Map<Object, DynamicObject> byId = new HashMap<>();
        rows.keySet().forEach(o -> byId.put(o.getPkValue(), o));
        for (IDataEntityProperty p : type.getProperties()) {
            FieldProp f = (FieldProp) p;
            if (f.getItemType() != null && !byId.isEmpty()) {
                List<Object> childParams = new ArrayList<>();
                String childWhere = in(f.getItemType().getParentColumn(), byId.keySet(), childParams);
                for (Map.Entry<DynamicObject, Object> child : read(f.getItemType(), childWhere, childParams).entrySet()) {
                    Object parentId = child.getValue() instanceof Number ? (Object) ((Number) child.getValue()).longValue() : child.getValue();
                    DynamicObject parent = byId.get(parentId);
                    if (parent != null) {
                        parent.getDynamicObjectCollection(f.getName()).add(child.getKey());
                    }
                }
            }
        }
        return rows;
    }

    private static Object fromColumn(FieldProp f, Object v) {
        if (v instanceof Timestamp) {
            return new Date(((Timestamp) v).getTime());
        }
        return "text".equals(f.getKind()) && (v == null || " ".equals(v)) ? "" : v;
    }

    // ---- writing ----

    /** Saves main objects or entry rows: assigns ids to new ones, then replaces their stored rows. */
    public static Object[] save(DynamicObject[] objects) {
        Object[] ids = new Object[objects.length];
        for (int i = 0; i < objects.length; i++) {
            DynamicObject o = objects[i];
            DynamicObjectType type = o.getDataEntityType();
            assignIds(o);
            Object parentId = null;
            if (type.getParentColumn() != null) {
                parentId = o.getParent() != null ? o.getParent().getPkValue() : storedParent(type, o.getPkValue());
            }
            delete(type, Collections.singletonList(o.getPkValue()));
            insert(type, o, parentId);
            markStored(o);
            clearCache(type instanceof MainEntityType ? type.getName() : null);
            ids[i] = o.getPkValue();
        }
        return ids;
    }

    private static Object storedParent(DynamicObjectType type, Object id) {
        List<Object> params = new ArrayList<>();
        String sql = "SELECT " + type.getParentColumn() + " FROM " + type.getAlias() + " WHERE " + in(type.getPkColumn(), Collections.singletonList(id), params);
        try (PreparedStatement ps = connection().prepareStatement(sql)) {
            ps.setObject(1, id);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getObject(1) : null;
            }
        } catch (SQLException e) {
            throw new IllegalStateException(sql + ": " + e.getMessage(), e);
        }
    }

    private static void assignIds(DynamicObject o) {
        DynamicObjectType type = o.getDataEntityType();
        Object pk = o.getPkValue();
        if (isEmptyId(pk)) {
            if (pk instanceof String) {
                o.set("id", o.containsProperty("number") ? o.getString("number") : java.util.UUID.randomUUID().toString());
            } else {
                o.set(type.getPrimaryKey().getName(), newId(type));
            }
        }
        for (IDataEntityProperty p : type.getProperties()) {
            if (((FieldProp) p).getItemType() != null) {
                int seq = 1;
                for (DynamicObject row : o.getDynamicObjectCollection(p.getName())) {
                    if (row.containsProperty("seq")) {
                        row.set("seq", seq++);
                    }
                    assignIds(row);
                }
            }
        }
    }

    private static long newId(DynamicObjectType type) {
        long max = 0;
        try (Statement st = connection().createStatement();
             ResultSet rs = st.executeQuery("SELECT MAX(" + type.getPkColumn() + ") FROM " + type.getAlias())) {
            if (rs.next()) {
                max = rs.getLong(1);
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
        long next = Math.max(max, lastIds.getOrDefault(type.getAlias(), 0L)) + 1;
        lastIds.put(type.getAlias(), next);
        return next;
    }

    private static void insert(DynamicObjectType type, DynamicObject o, Object parentId) {
        List<String> columns = new ArrayList<>();
        List<Object> values = new ArrayList<>();
        if (type.getParentColumn() != null) {
            columns.add(type.getParentColumn());
            values.add(parentId);
        }
        for (IDataEntityProperty p : type.getProperties()) {
            FieldProp f = (FieldProp) p;
            if (f.getItemType() == null && !columns.contains(f.getAlias())) {
                columns.add(f.getAlias());
                values.add(toColumn(f, o.getValueRaw(f.getName())));
            }
        }
        update("INSERT INTO " + type.getAlias() + " (" + String.join(", ", columns) + ") VALUES ("
            + String.join(",", Collections.nCopies(columns.size(), "?")) + ")", values);
        for (IDataEntityProperty p : type.getProperties()) {
            FieldProp f = (FieldProp) p;
            if (f.getItemType() != null) {
                for (DynamicObject row : o.getDynamicObjectCollection(f.getName())) {
                    insert(f.getItemType(), row, o.getPkValue());
                }
            }
        }
    }

    private static Object toColumn(FieldProp f, Object v) {
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).getPkValue();
        }
        switch (f.getKind()) {
            case "boolean": return toBoolean(v) ? "1" : "0";
            case "text": return "".equals(v) ? " " : v;
            case "localetext": return v == null ? null : v instanceof ILocaleString ? ((ILocaleString) v).getLocaleValue() : v.toString();
            case "date": return v == null ? null : new Timestamp(((Date) v).getTime());
            default: return v;
        }
    }

    private static void markStored(DynamicObject o) {
        o.getDataEntityState().setFromDatabase(true);
        for (IDataEntityProperty p : o.getDataEntityType().getProperties()) {
            if (((FieldProp) p).getItemType() != null) {
                o.getDynamicObjectCollection(p.getName()).forEach(Store::markStored);
            }
        }
    }

    /** Deletes the rows with these ids and, first, all their entry, sub-entry and multi-select rows. */
    public static void delete(DynamicObjectType type, Collection<?> ids) {
        if (ids.isEmpty()) {
            return;
        }
        for (IDataEntityProperty p : type.getProperties()) {
            DynamicObjectType child = ((FieldProp) p).getItemType();
            if (child != null) {
                List<Object> params = new ArrayList<>();
                String where = in(child.getParentColumn(), ids, params);
                List<Object> childIds = new ArrayList<>();
                try (PreparedStatement ps = connection().prepareStatement("SELECT " + child.getPkColumn() + " FROM " + child.getAlias() + " WHERE " + where)) {
                    for (int i = 0; i < params.size(); i++) {
                        ps.setObject(i + 1, params.get(i));
                    }
                    try (ResultSet rs = ps.executeQuery()) {
                        while (rs.next()) {
                            childIds.add(rs.getObject(1));
                        }
                    }
                } catch (SQLException e) {
                    throw new IllegalStateException(e);
                }
                delete(child, childIds);
            }
        }
        List<Object> params = new ArrayList<>();
        update("DELETE FROM " + type.getAlias() + " WHERE " + in(type.getPkColumn(), ids, params), params);
        clearCache(type instanceof MainEntityType ? type.getName() : null);
    }

    // ---- cache ----

    /** The cached objects of an entity by primary key, loading them all on first use. */
    public static synchronized Map<Object, DynamicObject> cached(MainEntityType type) {
        return cache.computeIfAbsent(type.getName(), k -> {
            Map<Object, DynamicObject> all = new LinkedHashMap<>();
            loadAll(type).forEach(o -> all.put(o.getPkValue(), o));
            return all;
        });
    }

    /** Clears the cache of one entity, or of all with null. */
    public static synchronized void clearCache(String entity) {
        if (entity == null) {
            cache.clear();
        } else {
            cache.remove(entity);
        }
    }

    // ---- values ----

    public static boolean isEmptyId(Object id) {
        return id == null || "".equals(id.toString().trim()) || (id instanceof Number && ((Number) id).longValue() == 0L);
    }

    public static Object emptyId(BasedataProp prop) {
        return Meta.textKey(prop.getBaseEntityId()) ? "" : 0L;
    }

    private static Object normalizeId(String entity, Object id) {
        if (id instanceof DynamicObject) {
            id = ((DynamicObject) id).getPkValue();
        }
        if (Meta.textKey(entity) || id == null) {
            return id == null ? null : id.toString();
        }
        return id instanceof Number ? ((Number) id).longValue() : new BigDecimal(id.toString().trim()).longValue();
    }

    public static boolean toBoolean(Object v) {
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            return ((Number) v).doubleValue() != 0;
        }
        String s = v == null ? "" : v.toString().trim();
        return "1".equals(s) || "true".equalsIgnoreCase(s);
    }

    /** Converts a value set on a property to the kind of value the property keeps. */
    public static Object convert(FieldProp f, Object v, DynamicObject owner) {
        switch (f.getKind()) {
            case "pk":
            case "long":
                return v == null || "".equals(v) ? 0L : v instanceof Number ? ((Number) v).longValue() : new BigDecimal(v.toString().trim()).longValue();
            case "int":
                return v == null || "".equals(v) ? 0 : v instanceof Number ? ((Number) v).intValue() : v instanceof Boolean ? ((Boolean) v ? 1 : 0)
                    : new BigDecimal(v.toString().trim()).intValue();
            case "decimal":
                return v == null || "".equals(v) ? BigDecimal.ZERO : v instanceof BigDecimal ? v : new BigDecimal(v.toString().trim());
            case "boolean":
                return toBoolean(v);
            case "pktext":
            case "text":
                return v == null ? null : v instanceof Boolean ? ((Boolean) v ? "1" : "0") : v.toString();
            case "localetext":
                return v == null || v instanceof ILocaleString ? v : new LocaleString(v.toString());
            case "date":
                return toDate(v);
            case "ref":
                if (v == null || v instanceof DynamicObject) {
                    return v;
                }
                return isEmptyId(v) ? null : normalizeId(((BasedataProp) f).getBaseEntityId(), v);
            case "mulref":
            case "entry":
                DynamicObjectCollection rows = (DynamicObjectCollection) owner.getValueRaw(f.getName());
                if (v == rows) {
                    return rows;
                }
                List<Object> items = new ArrayList<>();
                if (v instanceof Collection) {
                    items.addAll((Collection<?>) v);
                } else if (v instanceof Object[]) {
                    Collections.addAll(items, (Object[]) v);
                } else if (v != null) {
                    items.add(v);
                }
                rows.clear();
                for (Object item : items) {
                    if (item instanceof DynamicObject && ((DynamicObject) item).getDataEntityType() == rows.getDynamicObjectType()) {
                        rows.add((DynamicObject) item);
                    } else if (f instanceof MulBasedataProp) {
                        rows.addNew().set("fbasedataid", item);
                    }
                }
                return rows;
            default:
                return v;
        }
    }

    private static Date toDate(Object v) {
        if (v == null || v instanceof Date) {
            return (Date) v;
        }
        if (v instanceof Number) {
            return new Date(((Number) v).longValue());
        }
        String s = v.toString().trim();
        if (s.isEmpty()) {
            return null;
        }
        try {
            return new SimpleDateFormat(s.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(s);
        } catch (ParseException e) {
            throw new IllegalArgumentException("Not a date: " + s);
        }
    }
}
