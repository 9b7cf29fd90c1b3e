// Stand-in for the host platform (kd.bos): raw SQL on the one H2 in-memory database that also holds the ORM's tables.
package kd.bos.db;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Date;

import kd.bos.algo.DataSet;
import kd.bos.orm.Tables;

public class DB {
    public static final String URL = "jdbc:h2:mem:fa;DB_CLOSE_DELAY=-1";
    private static Connection connection;

    /** The connection, with every entity's tables created from the metadata on first use. */
    public static synchronized Connection getConnection() {
        try {
            if (connection == null || connection.isClosed()) {
                connection = DriverManager.getConnection(URL, "sa", "");
            }
            Tables.ensureAll(connection);
            return connection;
        } catch (SQLException e) {
            throw new IllegalStateException("H2: " + e.getMessage(), e);
        }
    }

    /** Drops every table and sequence (the tables are made again on next use). */
    /** Empties every table and restarts the ids; the tables stay. */
    public static synchronized void clearAll() {
        try (Statement st = getConnection().createStatement()) {
            java.util.List<String> tables = new java.util.ArrayList<>();
            try (ResultSet rs = st.executeQuery("SELECT TABLE_NAME FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_SCHEMA = 'PUBLIC' AND TABLE_TYPE = 'BASE TABLE'")) {
                while (rs.next()) {
                    tables.add(rs.getString(1));
                }
            }
            for (String table : tables) {
                st.execute("TRUNCATE TABLE \"" + table + "\"");
            }
            st.execute("ALTER SEQUENCE IF EXISTS SEQ_ID RESTART WITH " + Tables.FIRST_ID);
        } catch (SQLException e) {
            throw new IllegalStateException("H2: " + e.getMessage(), e);
        }
    }

    public static synchronized long genLongId(String table) {
        try (Statement st = getConnection().createStatement();
             ResultSet rs = st.executeQuery("SELECT NEXT VALUE FOR SEQ_ID")) {
            rs.next();
            return rs.getLong(1);
        } catch (SQLException e) {
            throw new IllegalStateException("H2: " + e.getMessage(), e);
        }
    }

    public static synchronized DataSet queryDataSet(String algoKey, DBRoute route, SqlBuilder sql) {
        return queryDataSet(algoKey, route, sql.getSql(), sql.getParams());
    }

    public static synchronized DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params) {
        return query(route, sql, params, DataSet::of);
    }

    public static synchronized <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
        try (PreparedStatement ps = prepare(sql, params); ResultSet rs = ps.executeQuery()) {
            return handler.handle(rs);
        } catch (Exception e) {
            throw new IllegalStateException("SQL failed: " + sql + ": " + e.getMessage(), e);
        }
    }

    public static synchronized boolean execute(DBRoute route, String sql, Object[] params) {
        update(route, sql, params);
        return true;
    }

    public static synchronized int update(DBRoute route, String sql, Object[] params) {
        try (PreparedStatement ps = prepare(sql, params)) {
            return ps.executeUpdate();
        } catch (SQLException e) {
            throw new IllegalStateException("SQL failed: " + sql + ": " + e.getMessage(), e);
        }
    }

    private static PreparedStatement prepare(String sql, Object[] params) throws SQLException {
        PreparedStatement ps = getConnection().prepareStatement(sql);
        if (params != null) {
            for (int i = 0; i < params.length; i++) {
                ps.setObject(i + 1, toJdbc(params[i]));
            }
        }
        return ps;
    }

    /** A Java value as JDBC takes it. */
    public static Object toJdbc(Object v) {
        if (v instanceof Date && !(v instanceof Timestamp) && !(v instanceof java.sql.Date)) {
            return new Timestamp(((Date) v).getTime());
        }
        if (v instanceof Enum) {
            return ((Enum<?>) v).name();
        }
        if (v instanceof Character) {
            return v.toString();
        }
        return v;
    }

    /** A JDBC value as the host hands it out (java.sql.Timestamp for times). */
    public static Object fromJdbc(Object v) {
        if (v instanceof java.sql.Date) {
            return new Timestamp(((Date) v).getTime());
        }
        if (v instanceof java.time.LocalDateTime) {
            return Timestamp.valueOf((java.time.LocalDateTime) v);
        }
        if (v instanceof BigDecimal) {
            BigDecimal d = ((BigDecimal) v).stripTrailingZeros();
            return d.scale() < 0 ? d.setScale(0) : d;
        }
        return v;
    }
}
