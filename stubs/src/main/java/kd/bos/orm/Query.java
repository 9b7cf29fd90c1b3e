// Stand-in for the host platform (kd.bos): turns an entity's select fields ("id,org.number,detail.realcard.id x"),
// QFilters and order-by into one SQL select over its tables, joining references and entry rows by their paths.
package kd.bos.orm;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.orm.query.QFilter;

public class Query implements QFilter.PathResolver {
    private final MainEntityType main;
    private final StringBuilder joins = new StringBuilder();
    private final Map<String, String> joined = new HashMap<>();
    private boolean collectionJoined;
    private Class<?> lastType;
    private int aliases;

    public Query(String entityName) {
        this.main = EntityMetadataCache.getDataEntityType(entityName);
        Tables.ensure(DB.getConnection(), main);
    }

    /** Runs the select; the data set's fields are named by the select items as written (or their aliases). */
    public static DataSet select(String entityName, String fields, QFilter[] filters, String orderBy, int top) {
        return new Query(entityName).run(fields, filters, orderBy, top, false);
    }

    /** The ids of the header rows that pass the filters, in the order asked. */
    public static List<Object> ids(String entityName, QFilter[] filters, String orderBy, int top) {
        DataSet ds = new Query(entityName).run("id", filters, orderBy, top, true);
        List<Object> ids = new ArrayList<>();
        while (ds.hasNext()) {
            ids.add(ds.next().get(0));
        }
        return ids;
    }

    private DataSet run(String fields, QFilter[] filters, String orderBy, int top, boolean distinctHeaders) {
        Map<String, String> items = new LinkedHashMap<>();
        for (String item : splitTop(fields == null || fields.trim().isEmpty() ? "id" : fields)) {
            String[] nameExpr = aliasOf(item);
            items.put(nameExpr[0], column(nameExpr[1]));
        }
        boolean selectMulti = collectionJoined;
        List<Object> params = new ArrayList<>();
        StringBuilder where = new StringBuilder();
        if (filters != null) {
            for (QFilter f : filters) {
                if (f != null) {
                    where.append(where.length() == 0 ? " WHERE " : " AND ").append(f.toSql(this, params));
                }
            }
        }
        List<String> orders = new ArrayList<>();
        if (orderBy != null && !orderBy.trim().isEmpty()) {
            for (String o : splitTop(orderBy)) {
                String[] parts = o.trim().split("\\s+");
                String col = items.containsKey(parts[0]) ? items.get(parts[0]) : column(parts[0]);
                orders.add(col + (parts.length > 1 && "desc".equalsIgnoreCase(parts[1]) ? " DESC" : ""));
            }
        }
        boolean distinct = distinctHeaders || (!selectMulti && collectionJoined);
        String pk = "t0." + Tables.pkColumn(main);
        StringBuilder sql = new StringBuilder("SELECT ");
        if (distinct) {
            sql.append("DISTINCT ");
        }
        int i = 0;
        for (String col : items.values()) {
            sql.append(i++ == 0 ? "" : ", ").append(col);
        }
        if (distinct) {
            sql.append(", ").append(pk);
            for (String o : orders) {
                sql.append(", ").append(o.endsWith(" DESC") ? o.substring(0, o.length() - 5) : o);
            }
        }
        sql.append(" FROM ").append(main.getAlias()).append(" t0").append(joins).append(where);
        if (!orders.isEmpty()) {
            sql.append(" ORDER BY ").append(String.join(", ", orders));
        }
        if (top > 0) {
            sql.append(" LIMIT ").append(top);
        }
        synchronized (DB.class) {
            Connection conn = DB.getConnection();
            try (PreparedStatement ps = conn.prepareStatement(sql.toString())) {
                for (int p = 0; p < params.size(); p++) {
                    ps.setObject(p + 1, params.get(p));
                }
                List<Object[]> rows = new ArrayList<>();
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        Object[] row = new Object[items.size()];
                        for (int c = 0; c < row.length; c++) {
                            row[c] = DB.fromJdbc(rs.getObject(c + 1));
                        }
                        rows.add(row);
                    }
                }
                return new DataSet(items.keySet().toArray(new String[0]), rows);
            } catch (SQLException e) {
                throw new IllegalStateException("query on " + main.getName() + " failed: " + e.getMessage() + "\n" + sql, e);
            }
        }
    }

    /** Splits at commas outside parentheses and quotes. */
    static List<String> splitTop(String text) {
        List<String> parts = new ArrayList<>();
        int depth = 0;
        boolean quoted = false;
        StringBuilder cur = new StringBuilder();
        for (char c : text.toCharArray()) {
            if (c == '\'') {
                quoted = !quoted;
            } else if (!quoted && c == '(') {
                depth++;
            } else if (!quoted && c == ')') {
                depth--;
            } else if (!quoted && depth == 0 && c == ',') {
                if (cur.toString().trim().length() > 0) {
                    parts.add(cur.toString().trim());
                }
                cur.setLength(0);
                continue;
            }
            cur.append(c);
        }
        if (cur.toString().trim().length() > 0) {
            parts.add(cur.toString().trim());
        }
        return parts;
    }

    /** {name, path} of a select item "path", "path alias" or "path as alias". */
    private static String[] aliasOf(String item) {
        String[] words = item.trim().split("\\s+");
        if (words.length == 3 && "as".equalsIgnoreCase(words[1])) {
            return new String[] {words[2], words[0]};
        }
        if (words.length == 2) {
            return new String[] {words[1], words[0]};
        }
        return new String[] {item.trim(), item.trim()};
    }

    @Override
    public Class<?> lastType() {
        return lastType;
    }

    private String typed(String col, DynamicProperty p) {
        lastType = p instanceof BasedataProp ? (Tables.refIsText((BasedataProp) p) ? String.class : Long.class) : p.getPropertyType();
        return col;
    }

    @Override
    public String column(String path) {
        String[] segs = path.trim().split("\\.");
        if (main.getProperty(segs[0]) == null && refOfId(main, segs[0]) == null) {
            String entryPath = entryPathOf(main, segs[0], "");
            if (entryPath != null) {
                return column(entryPath + "." + path.trim());
            }
        }
        DynamicObjectType type = main;
        String alias = "t0";
        String prefix = "";
        for (int i = 0; i < segs.length; i++) {
            String seg = segs[i];
            boolean last = i == segs.length - 1;
            prefix = prefix.isEmpty() ? seg.toLowerCase() : prefix + "." + seg.toLowerCase();
            DynamicProperty p = type.getProperty(seg);
            for (IDataEntityProperty ip : type.getProperties()) {
                if (p == null && seg.equalsIgnoreCase(((DynamicProperty) ip).getAlias())) {
                    p = (DynamicProperty) ip;
                }
            }
            if (p == null) {
                DynamicProperty ref = refOfId(type, seg);
                if (ref != null && last) {
                    return typed(alias + "." + ref.getAlias(), ref);
                }
                throw unknown(path);
            }
            String col;
            if (Tables.isCollection(p)) {
                DynamicObjectType item = Tables.itemType(p);
                String child = join(prefix, item.getAlias(), Tables.parentColumn(item), alias + "." + Tables.pkColumn(type));
                collectionJoined = true;
                if (!(p instanceof MulBasedataProp)) {
                    if (last) {
                        return typed(child + "." + Tables.pkColumn(item), item.getProperty("id"));
                    }
                    type = item;
                    alias = child;
                    continue;
                }
                p = item.getProperty("fbasedataid");
                col = child + "." + p.getAlias();
                if (!last && item.getProperty(segs[i + 1]) != null && !"id".equalsIgnoreCase(segs[i + 1])) {
                    type = item;
                    alias = child;
                    continue;
                }
                prefix = prefix + ".fbasedataid";
            } else {
                col = alias + "." + p.getAlias();
            }
            if (last) {
                return typed(col, p);
            }
            if (!(p instanceof BasedataProp)) {
                throw unknown(path);
            }
            if (i + 1 == segs.length - 1 && "id".equalsIgnoreCase(segs[i + 1])) {
                return typed(col, p);
            }
            String entity = ((BasedataProp) p).getBaseEntityId();
            if (entity == null || entity.isEmpty()) {
                throw new IllegalArgumentException("path " + path + " goes through " + p.getName() + ", whose entity is chosen per row");
            }
            MainEntityType ref = EntityMetadataCache.getDataEntityType(entity);
            Tables.ensure(DB.getConnection(), ref);
            alias = join(prefix, ref.getAlias(), Tables.pkColumn(ref), col);
            type = ref;
        }
        throw unknown(path);
    }

    private String join(String path, String table, String onColumn, String toColumn) {
        String done = joined.get(path);
        if (done != null) {
            return done;
        }
        String a = "j" + (++aliases);
        joins.append(" LEFT JOIN ").append(table).append(' ').append(a).append(" ON ").append(a).append('.')
            .append(onColumn).append(" = ").append(toColumn);
        joined.put(path, a);
        return a;
    }

    /** The reference property behind "x_id", or null. */
    private static DynamicProperty refOfId(DynamicObjectType type, String seg) {
        if (seg.toLowerCase().endsWith("_id")) {
            DynamicProperty p = type.getProperty(seg.substring(0, seg.length() - 3));
            return p instanceof BasedataProp ? p : null;
        }
        return null;
    }

    /** The path of the entry holding a field of the given name (for fields named without their entry), or null. */
    private static String entryPathOf(DynamicObjectType type, String field, String prefix) {
        for (IDataEntityProperty ip : type.getProperties()) {
            DynamicProperty p = (DynamicProperty) ip;
            if (Tables.isCollection(p) && !(p instanceof MulBasedataProp)) {
                DynamicObjectType item = Tables.itemType(p);
                String path = prefix.isEmpty() ? p.getName() : prefix + "." + p.getName();
                if (item.getProperty(field) != null || refOfId(item, field) != null) {
                    return path;
                }
                String deeper = entryPathOf(item, field, path);
                if (deeper != null) {
                    return deeper;
                }
            }
        }
        return null;
    }

    private IllegalArgumentException unknown(String path) {
        return new IllegalArgumentException(String.format("实体 %s 中不存在名为 %s 的属性", main.getName(), path));
    }
}
