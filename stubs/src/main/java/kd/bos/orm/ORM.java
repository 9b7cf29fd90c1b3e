// Stand-in for the host platform (kd.bos): the ORM over H2: loads whole data entities (header, entries, sub-entries,
// multi base data rows; references by id, read lazily), saves and deletes them, and runs flat queries.
package kd.bos.orm;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.orm.query.QFilter;

public class ORM {

    public static ORM create() {
        return new ORM();
    }

    /** Whole data entities passing the filters. */
    public List<DynamicObject> query(String entityName, QFilter[] filters) {
        return Arrays.asList(loadByFilter(entityName, filters, null, 0));
    }

    /** Flat rows named by the select items. */
    public DynamicObjectCollection query(String entityName, String fields, QFilter[] filters, String orderBy, int top) {
        return toRows(entityName, Query.select(entityName, fields, filters, orderBy, top));
    }

    // ---- flat rows ----

    /** The rows of a data set as data entities whose properties are the data set's field names. */
    public static DynamicObjectCollection toRows(String entityName, DataSet ds) {
        String[] names = ds.getRowMeta().getFieldNames();
        DynamicObjectType type = new DynamicObjectType(entityName);
        for (String name : names) {
            if (type.getProperty(name) == null) {
                type.registerProperty(new DynamicProperty(name));
            }
        }
        DynamicObjectCollection rows = new DynamicObjectCollection(type, null);
        for (Row r : ds) {
            DynamicObject row = new DynamicObject(type);
            for (int i = 0; i < names.length; i++) {
                row.set(names[i], r.get(i));
            }
            row.getDataEntityState().setFromDatabase(true);
            rows.add(row);
        }
        return rows;
    }

    // ---- load ----

    public static DynamicObject[] loadByFilter(String entityName, QFilter[] filters, String orderBy, int top) {
        return load(Query.ids(entityName, filters, orderBy, top), EntityMetadataCache.getDataEntityType(entityName));
    }

    /** Whole data entities by id, in the order of the ids asked (ids not found left out). */
    public static DynamicObject[] load(Collection<?> ids, DynamicObjectType type) {
        MainEntityType main = Tables.mainType(type);
        boolean text = Tables.textKey(main);
        Map<Object, List<DynamicObject>> byId;
        synchronized (DB.class) {
            Connection conn = DB.getConnection();
            Tables.ensure(conn, main);
            byId = loadRows(conn, main, Tables.pkColumn(main), ids, text);
        }
        List<DynamicObject> result = new ArrayList<>();
        for (Object id : ids) {
            Object key = key(id, text);
            List<DynamicObject> found = key == null ? null : byId.get(key);
            if (found != null && !result.contains(found.get(0))) {
                result.add(found.get(0));
            }
        }
        return result.toArray(new DynamicObject[0]);
    }

    /** An id as stored: a String for a text key, else a Long (null when empty or not a number). */
    public static Object key(Object id, boolean text) {
        if (id instanceof DynamicObject) {
            id = ((DynamicObject) id).getPkValue();
        }
        if (id == null || (text && id.toString().trim().isEmpty())) {
            return null;
        }
        if (text) {
            return id.toString().trim();
        }
        try {
            return id instanceof Number ? ((Number) id).longValue() : Long.valueOf(id.toString().trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** The rows of the type whose key column holds one of the keys (with their child rows), by key. */
    private static Map<Object, List<DynamicObject>> loadRows(Connection conn, DynamicObjectType type, String keyColumn,
                                                             Collection<?> keys, boolean text) {
        Map<Object, List<DynamicObject>> byKey = new LinkedHashMap<>();
        List<Object> ids = new ArrayList<>();
        for (Object k : keys) {
            Object id = key(k, text);
            if (id != null && !ids.contains(id)) {
                ids.add(id);
            }
        }
        if (ids.isEmpty()) {
            return byKey;
        }
        DynamicProperty seq = type.getProperty("seq");
        String sql = "SELECT * FROM " + type.getAlias() + " WHERE " + keyColumn + " IN (" + marks(ids.size()) + ") ORDER BY "
            + (seq != null ? seq.getAlias() + ", " : "") + Tables.pkColumn(type);
        List<DynamicObject> rows = new ArrayList<>();
        try (PreparedStatement ps = conn.prepareStatement(sql)) {
            for (int i = 0; i < ids.size(); i++) {
                ps.setObject(i + 1, ids.get(i));
            }
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    DynamicObject o = new DynamicObject(type);
                    for (IDataEntityProperty ip : type.getProperties()) {
                        DynamicProperty p = (DynamicProperty) ip;
                        if (Tables.isCollection(p)) {
                            continue;
                        }
                        Object v = DB.fromJdbc(rs.getObject(p.getAlias()));
                        if (!(p instanceof BasedataProp) || (v != null && !Long.valueOf(0L).equals(v) && !"".equals(v))) {
                            p.setValue(o, v);
                        } else {
                            p.setValue(o, null); // an empty reference stays empty (defaults are for new data only)
                        }
                    }
                    o.getDataEntityState().setFromDatabase(true);
                    rows.add(o);
                    byKey.computeIfAbsent(key(rs.getObject(keyColumn), text), k -> new ArrayList<>()).add(o);
                }
            }
        } catch (SQLException e) {
            throw new IllegalStateException("load " + type.getName() + ": " + e.getMessage(), e);
        }
        if (rows.isEmpty()) {
            return byKey;
        }
        List<Object> pks = new ArrayList<>();
        for (DynamicObject o : rows) {
            pks.add(o.getPkValue());
        }
        for (IDataEntityProperty ip : type.getProperties()) {
            DynamicProperty p = (DynamicProperty) ip;
            if (!Tables.isCollection(p)) {
                continue;
            }
            DynamicObjectType item = Tables.itemType(p);
            boolean ownText = Tables.textKey(type);
            Map<Object, List<DynamicObject>> children = loadRows(conn, item, Tables.parentColumn(item), pks, ownText);
            for (DynamicObject o : rows) {
                DynamicObjectCollection c = (DynamicObjectCollection) p.getValue(o);
                c.clear();
                for (DynamicObject r : children.getOrDefault(key(o.getPkValue(), ownText), Collections.emptyList())) {
                    c.add(r);
                }
            }
        }
        return byKey;
    }

    // ---- save, delete ----

    /** Inserts or updates the data entities with all their rows (new ids from the sequence); returns them. */
    public static Object[] save(DynamicObject[] objects) {
        synchronized (DB.class) {
            Connection conn = DB.getConnection();
            for (DynamicObject o : objects) {
                Tables.ensure(conn, Tables.mainType(o.getDataEntityType()));
                saveRow(conn, o.getDataEntityType(), o, null, 0);
            }
        }
        return objects;
    }

    private static void saveRow(Connection conn, DynamicObjectType type, DynamicObject o, Object parentId, int index) {
        boolean text = Tables.textKey(type);
        Object id = key(o.getPkValue(), text);
        if (id == null || Long.valueOf(0L).equals(id)) {
            id = text ? String.valueOf(DB.genLongId(type.getAlias())) : (Object) DB.genLongId(type.getAlias());
            o.set("id", id);
        }
        if (parentId != null && type.getProperty("seq") != null) {
            o.set("seq", index + 1);
        }
        List<String> cols = new ArrayList<>();
        List<Object> values = new ArrayList<>();
        String pk = Tables.pkColumn(type);
        cols.add(pk);
        values.add(id);
        if (parentId != null) {
            cols.add(Tables.parentColumn(type));
            values.add(parentId);
        }
        for (IDataEntityProperty ip : type.getProperties()) {
            DynamicProperty p = (DynamicProperty) ip;
            if (Tables.isCollection(p) || p.getAlias().equalsIgnoreCase(pk) || cols.contains(p.getAlias())) {
                continue;
            }
            Object v;
            if (p instanceof BasedataProp) {
                v = key(((BasedataProp) p).getRefId(o), Tables.refIsText((BasedataProp) p));
            } else {
                v = p.getValue(o);
                if (v instanceof kd.bos.dataentity.entity.LocaleString) {
                    v = v.toString();
                }
            }
            cols.add(p.getAlias());
            values.add(v == null ? Tables.emptyValue(p) : DB.toJdbc(v));
        }
        String sql = "MERGE INTO " + type.getAlias() + " (" + String.join(", ", cols) + ") KEY (" + pk + ") VALUES ("
            + marks(cols.size()) + ")";
        try (PreparedStatement ps = conn.prepareStatement(sql)) {
            for (int i = 0; i < values.size(); i++) {
                ps.setObject(i + 1, values.get(i));
            }
            ps.executeUpdate();
        } catch (SQLException e) {
            throw new IllegalStateException("save " + type.getName() + ": " + e.getMessage(), e);
        }
        for (IDataEntityProperty ip : type.getProperties()) {
            DynamicProperty p = (DynamicProperty) ip;
            if (!Tables.isCollection(p)) {
                continue;
            }
            DynamicObjectType item = Tables.itemType(p);
            deleteWhere(conn, item, Tables.parentColumn(item), Collections.singletonList(id), text);
            DynamicObjectCollection rows = (DynamicObjectCollection) p.getValue(o);
            for (int i = 0; i < rows.size(); i++) {
                saveRow(conn, item, rows.get(i), id, i);
            }
        }
        o.getDataEntityState().setFromDatabase(true);
    }

    /** Deletes the data entities (given by id or as objects) with all their rows; returns how many there were. */
    public static int delete(DynamicObjectType type, Object[] pks) {
        MainEntityType main = Tables.mainType(type);
        synchronized (DB.class) {
            Connection conn = DB.getConnection();
            Tables.ensure(conn, main);
            return deleteWhere(conn, main, Tables.pkColumn(main), Arrays.asList(pks), Tables.textKey(main));
        }
    }

    private static int deleteWhere(Connection conn, DynamicObjectType type, String keyColumn, List<?> keys, boolean text) {
        List<Object> ids = new ArrayList<>();
        for (Object k : keys) {
            Object id = key(k, text);
            if (id != null) {
                ids.add(id);
            }
        }
        if (ids.isEmpty()) {
            return 0;
        }
        String pk = Tables.pkColumn(type);
        try {
            List<Object> pks = new ArrayList<>();
            try (PreparedStatement ps = conn.prepareStatement("SELECT " + pk + " FROM " + type.getAlias() + " WHERE "
                + keyColumn + " IN (" + marks(ids.size()) + ")")) {
                for (int i = 0; i < ids.size(); i++) {
                    ps.setObject(i + 1, ids.get(i));
                }
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        pks.add(rs.getObject(1));
                    }
                }
            }
            if (pks.isEmpty()) {
                return 0;
            }
            for (IDataEntityProperty ip : type.getProperties()) {
                DynamicProperty p = (DynamicProperty) ip;
                if (Tables.isCollection(p)) {
                    DynamicObjectType item = Tables.itemType(p);
                    deleteWhere(conn, item, Tables.parentColumn(item), pks, Tables.textKey(type));
                }
            }
            try (PreparedStatement ps = conn.prepareStatement("DELETE FROM " + type.getAlias() + " WHERE " + pk + " IN ("
                + marks(pks.size()) + ")")) {
                for (int i = 0; i < pks.size(); i++) {
                    ps.setObject(i + 1, pks.get(i));
                }
                return ps.executeUpdate();
            }
        } catch (SQLException e) {
            throw new IllegalStateException("delete " + type.getName() + ": " + e.getMessage(), e);
        }
    }

    private static String marks(int n) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < n; i++) {
            sb.append(i == 0 ? "?" : ", ?");
        }
        return sb.toString();
    }
}
