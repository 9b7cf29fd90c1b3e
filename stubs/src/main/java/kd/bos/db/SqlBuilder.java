// Stand-in for the host platform (kd.bos): builds an SQL text with its ? parameters.
package kd.bos.db;

import java.util.ArrayList;
import java.util.List;

public class SqlBuilder {
    private final StringBuilder sql = new StringBuilder();
    private final List<Object> params = new ArrayList<>();

    public SqlBuilder append(String text, Object... args) {
        sql.append(' ').append(text);
        if (args != null) {
            for (Object a : args) {
                params.add(a);
            }
        }
        return this;
    }

    /** Appends "column IN (?, ?, ...)" (a condition that never holds when there are no values). */
    public SqlBuilder appendIn(String column, Object[] values) {
        sql.append(' ').append(column);
        if (values == null || values.length == 0) {
            sql.append(" IN (NULL)");
            return this;
        }
        sql.append(" IN (");
        for (int i = 0; i < values.length; i++) {
            sql.append(i == 0 ? "?" : ", ?");
            params.add(values[i]);
        }
        sql.append(')');
        return this;
    }

    public String getSql() {
        return sql.toString();
    }

    public Object[] getParams() {
        return params.toArray();
    }

    @Override
    public String toString() {
        return getSql() + " " + params;
    }
}
