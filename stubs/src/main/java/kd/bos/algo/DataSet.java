// Stand-in for the host platform (kd.bos): rows in memory with the operations the module calls (iterate, filter,
// addField, union, orderBy, distinct, groupBy, join, copy). Expressions (filter, addField) are evaluated by H2.
package kd.bos.algo;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Set;

import kd.bos.db.DB;

public class DataSet implements Iterable<Row>, AutoCloseable {
    final String[] fields;
    final List<Object[]> rows;
    private int cursor;

    public DataSet(String[] fields, List<Object[]> rows) {
        this.fields = fields;
        this.rows = rows;
    }

    /** Reads all rows of a JDBC result (field names as the result labels them). */
    public static DataSet of(ResultSet rs) throws SQLException {
        int n = rs.getMetaData().getColumnCount();
        String[] names = new String[n];
        for (int i = 0; i < n; i++) {
            names[i] = rs.getMetaData().getColumnLabel(i + 1);
        }
        List<Object[]> rows = new ArrayList<>();
        while (rs.next()) {
            Object[] row = new Object[n];
            for (int i = 0; i < n; i++) {
                row[i] = DB.fromJdbc(rs.getObject(i + 1));
            }
            rows.add(row);
        }
        return new DataSet(names, rows);
    }

    int indexOf(String field) {
        for (int i = 0; i < fields.length; i++) {
            if (fields[i].equalsIgnoreCase(field)) {
                return i;
            }
        }
        throw new IllegalArgumentException("DataSet has no field " + field + " (fields: " + Arrays.toString(fields) + ")");
    }

    public RowMeta getRowMeta() {
        return new RowMeta(fields);
    }

    public boolean hasNext() {
        return cursor < rows.size();
    }

    public Row next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        return new Row(this, rows.get(cursor++));
    }

    @Override
    public Iterator<Row> iterator() {
        return new Iterator<Row>() {
            @Override
            public boolean hasNext() {
                return DataSet.this.hasNext();
            }

            @Override
            public Row next() {
                return DataSet.this.next();
            }
        };
    }

    @Override
    public void close() {
        cursor = rows.size();
    }

    private List<Object[]> remaining() {
        return rows.subList(cursor, rows.size());
    }

    public DataSet copy() {
        return new DataSet(fields, new ArrayList<>(remaining()));
    }

    public DataSet union(DataSet other) {
        List<Object[]> all = new ArrayList<>(remaining());
        for (Object[] r : other.remaining()) {
            Object[] row = new Object[fields.length];
            for (int i = 0; i < fields.length; i++) {
                row[i] = i < r.length ? r[i] : null;
            }
            all.add(row);
        }
        return new DataSet(fields, all);
    }

    public DataSet distinct() {
        Set<List<Object>> seen = new LinkedHashSet<>();
        for (Object[] r : remaining()) {
            seen.add(Arrays.asList(r));
        }
        List<Object[]> result = new ArrayList<>();
        for (List<Object> r : seen) {
            result.add(r.toArray());
        }
        return new DataSet(fields, result);
    }

    /** Sorts by fields, each optionally followed by "asc" or "desc"; nulls first. */
    public DataSet orderBy(String[] orders) {
        Comparator<Object[]> cmp = (a, b) -> 0;
        for (String order : orders) {
            String[] parts = order.trim().split("\\s+");
            int idx = indexOf(parts[0]);
            boolean desc = parts.length > 1 && "desc".equalsIgnoreCase(parts[1]);
            Comparator<Object[]> c = (a, b) -> compare(a[idx], b[idx]);
            cmp = cmp.thenComparing(desc ? c.reversed() : c);
        }
        List<Object[]> sorted = new ArrayList<>(remaining());
        sorted.sort(cmp);
        return new DataSet(fields, sorted);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    static int compare(Object a, Object b) {
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        if (a instanceof Number && b instanceof Number) {
            return new BigDecimal(a.toString()).compareTo(new BigDecimal(b.toString()));
        }
        if (a instanceof Comparable && a.getClass().isInstance(b)) {
            return ((Comparable) a).compareTo(b);
        }
        return a.toString().compareTo(b.toString());
    }

    public GroupbyDataSet groupBy(String... keys) {
        return new GroupbyDataSet(this, keys == null ? new String[0] : keys, remaining());
    }

    public JoinDataSet join(DataSet right, JoinType type) {
        return new JoinDataSet(this, right, type);
    }

    /** Keeps the rows for which the SQL condition (over the field names) holds. */
    public DataSet filter(String condition) {
        return viaSql("*", condition, fields);
    }

    /** Adds a field computed by the SQL expression (over the field names). */
    public DataSet addField(String expression, String alias) {
        String[] names = Arrays.copyOf(fields, fields.length + 1);
        names[fields.length] = alias;
        return viaSql("*, " + expression, null, names);
    }

    private DataSet viaSql(String select, String where, String[] resultNames) {
        String table = "T_DS_" + System.nanoTime();
        StringBuilder ddl = new StringBuilder("CREATE LOCAL TEMPORARY TABLE ").append(table).append(" (");
        StringBuilder ins = new StringBuilder("INSERT INTO ").append(table).append(" VALUES (");
        List<Object[]> data = remaining();
        for (int i = 0; i < fields.length; i++) {
            Object sample = null;
            for (Object[] r : data) {
                if (r[i] != null) {
                    sample = r[i];
                    break;
                }
            }
            ddl.append(i == 0 ? "" : ", ").append('"').append(fields[i].toUpperCase()).append("\" ").append(sqlType(sample));
            ins.append(i == 0 ? "?" : ", ?");
        }
        ddl.append(')');
        ins.append(')');
        synchronized (DB.class) {
            Connection conn = DB.getConnection();
            try (Statement st = conn.createStatement()) {
                st.execute(ddl.toString());
                try {
                    try (PreparedStatement ps = conn.prepareStatement(ins.toString())) {
                        for (Object[] r : data) {
                            for (int i = 0; i < r.length; i++) {
                                ps.setObject(i + 1, DB.toJdbc(r[i]));
                            }
                            ps.addBatch();
                        }
                        ps.executeBatch();
                    }
                    String sql = "SELECT " + select + " FROM " + table + (where == null ? "" : " WHERE " + where);
                    try (ResultSet rs = st.executeQuery(sql)) {
                        DataSet result = of(rs);
                        return new DataSet(resultNames, result.rows);
                    }
                } finally {
                    st.execute("DROP TABLE " + table);
                }
            } catch (SQLException e) {
                throw new IllegalStateException("DataSet expression failed: " + e.getMessage(), e);
            }
        }
    }

    private static String sqlType(Object sample) {
        if (sample instanceof Long) {
            return "BIGINT";
        }
        if (sample instanceof Integer || sample instanceof Short) {
            return "INT";
        }
        if (sample instanceof Number) {
            return "DECIMAL(38,10)";
        }
        if (sample instanceof Date) {
            return "TIMESTAMP";
        }
        if (sample instanceof Boolean) {
            return "BOOLEAN";
        }
        return "VARCHAR";
    }
}
