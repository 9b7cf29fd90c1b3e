// Stand-in for the host platform (kd.bos): one row of a data set; fields found by name (any case).
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.Date;

public class Row {
    private final DataSet owner;
    final Object[] values;

    Row(DataSet owner, Object[] values) {
        this.owner = owner;
        this.values = values;
    }

    public Object get(String field) {
        return values[owner.indexOf(field)];
    }

    public Object get(int index) {
        return values[index];
    }

    public Long getLong(String field) {
        Object v = get(field);
        if (v == null || v instanceof Long) {
            return (Long) v;
        }
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        String s = v.toString().trim();
        return s.isEmpty() ? null : Long.valueOf(s);
    }

    public Integer getInteger(String field) {
        Long v = getLong(field);
        return v == null ? null : v.intValue();
    }

    public String getString(String field) {
        Object v = get(field);
        return v == null ? null : v.toString();
    }

    public BigDecimal getBigDecimal(String field) {
        Object v = get(field);
        if (v == null || v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        return new BigDecimal(v.toString().trim());
    }

    public Date getDate(String field) {
        Object v = get(field);
        if (v instanceof java.sql.Timestamp || v instanceof java.sql.Date) {
            return new Date(((Date) v).getTime());
        }
        return (Date) v;
    }

    public Boolean getBoolean(String field) {
        Object v = get(field);
        if (v == null || v instanceof Boolean) {
            return (Boolean) v;
        }
        String s = v.toString().trim();
        return "1".equals(s) || "true".equalsIgnoreCase(s);
    }

    @Override
    public String toString() {
        return java.util.Arrays.toString(values);
    }
}
