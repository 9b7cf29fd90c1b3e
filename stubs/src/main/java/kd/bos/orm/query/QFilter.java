// Stand-in for the host platform (kd.bos): a query condition on property paths (org.number, detail.realcard.id),
// combined with and/or; rendered to SQL by the ORM stand-in (kd.bos.orm.Query).
package kd.bos.orm.query;

import java.io.Serializable;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;

public class QFilter implements Serializable {
    private static final Pattern TOKENS = Pattern.compile("'(?:[^']|'')*'|[A-Za-z_][A-Za-z0-9_]*(?:\\.[A-Za-z_][A-Za-z0-9_]*)*");
    private static final List<String> KEYWORDS = Arrays.asList("and", "or", "not", "in", "like", "is", "null", "true",
        "false", "between", "exists", "select", "from", "where", "case", "when", "then", "else", "end");

    private String property;
    private String cp;
    private Object value;
    private boolean valueIsProperty;
    private String expression;
    private Object[] expressionParams;
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp;
        this.value = value;
    }

    /** A condition comparing a property with another property (isProperty true) or with a value. */
    public QFilter(String property, String cp, Object value, boolean isProperty) {
        this(property, cp, value);
        this.valueIsProperty = isProperty;
    }

    private QFilter() {
    }

    /** A condition given as an expression over property paths, e.g. "1 != 1" or "billstatus = ?" with params. */
    public static QFilter of(String expression, Object... params) {
        QFilter f = new QFilter();
        f.expression = expression;
        f.expressionParams = params;
        return f;
    }

    public QFilter and(QFilter filter) {
        nests.add(new Object[] {"AND", filter});
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        nests.add(new Object[] {"OR", filter});
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public QFilter[] toArray() {
        return new QFilter[] {this};
    }

    public String getProperty() {
        return property;
    }

    public void __setProperty(String property) {
        this.property = property;
    }

    public String getCP() {
        return cp;
    }

    public Object getValue() {
        return value;
    }

    /** The filter and the filters joined to it by "and", each on its own (one filter when an "or" is among them). */
    public QFilter[] recombine() {
        List<QFilter> parts = new ArrayList<>();
        for (Object[] nest : nests) {
            if (!"AND".equals(nest[0])) {
                return toArray();
            }
        }
        QFilter head = copyHead();
        parts.add(head);
        for (Object[] nest : nests) {
            parts.addAll(Arrays.asList(((QFilter) nest[1]).recombine()));
        }
        return parts.toArray(new QFilter[0]);
    }

    private QFilter copyHead() {
        QFilter f = new QFilter(property, cp, value, valueIsProperty);
        f.expression = expression;
        f.expressionParams = expressionParams;
        return f;
    }

    // ---- serialization: JSON {"property","cp","value","isProperty","expression","nests":[{"op","filter"}]} ----

    public String toSerializedString() {
        return toJson().toJSONString();
    }

    private JSONObject toJson() {
        JSONObject o = new JSONObject(true);
        if (expression != null) {
            o.put("expression", expression);
            o.put("params", expressionParams);
        } else {
            o.put("property", property);
            o.put("cp", cp);
            o.put("value", normalize(value));
            if (value instanceof java.util.Date) {
                o.put("value", new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(value));
                o.put("valueType", "date");
            }
            if (valueIsProperty) {
                o.put("isProperty", true);
            }
        }
        if (!nests.isEmpty()) {
            JSONArray arr = new JSONArray();
            for (Object[] nest : nests) {
                JSONObject n = new JSONObject(true);
                n.put("op", nest[0]);
                n.put("filter", ((QFilter) nest[1]).toJson());
                arr.add(n);
            }
            o.put("nests", arr);
        }
        return o;
    }

    /** Reads what toSerializedString wrote; a text not starting with "{" is taken as an expression (see of). */
    public static QFilter fromSerializedString(String text) {
        String t = text.trim();
        if (!t.startsWith("{")) {
            return of(t);
        }
        return fromJson(JSON.parseObject(t));
    }

    private static QFilter fromJson(JSONObject o) {
        QFilter f;
        if (o.containsKey("expression")) {
            JSONArray params = o.getJSONArray("params");
            f = of(o.getString("expression"), params == null ? new Object[0] : params.toArray());
        } else {
            Object value = "date".equals(o.getString("valueType")) ? o.getDate("value") : o.get("value");
            f = new QFilter(o.getString("property"), o.getString("cp"), value, o.getBooleanValue("isProperty"));
        }
        JSONArray nests = o.getJSONArray("nests");
        if (nests != null) {
            for (int i = 0; i < nests.size(); i++) {
                JSONObject n = nests.getJSONObject(i);
                QFilter child = fromJson(n.getJSONObject("filter"));
                f.nests.add(new Object[] {n.getString("op").toUpperCase(), child});
            }
        }
        return f;
    }

    // ---- SQL ----

    /** Turns a property path into an SQL column expression (adding the joins it needs). */
    public interface PathResolver {
        String column(String path);

        /** The Java type of the values of the column last resolved (null when not known). */
        default Class<?> lastType() {
            return null;
        }
    }

    /** The SQL condition, its values appended to params. */
    public String toSql(PathResolver resolver, List<Object> params) {
        StringBuilder sb = new StringBuilder("(").append(headSql(resolver, params));
        for (Object[] nest : nests) {
            sb.append(' ').append(nest[0]).append(' ').append(((QFilter) nest[1]).toSql(resolver, params));
        }
        return sb.append(')').toString();
    }

    private String headSql(PathResolver resolver, List<Object> params) {
        if (expression != null) {
            return expressionSql(resolver, params);
        }
        String col = resolver.column(property.trim());
        Class<?> type = resolver.lastType();
        String op = cp == null ? "=" : cp.trim().toLowerCase().replaceAll("\\s+", " ");
        if (valueIsProperty) {
            return col + " " + sqlOp(op) + " " + resolver.column(String.valueOf(value).trim());
        }
        switch (op) {
            case "is null":
                return col + " IS NULL";
            case "is not null":
            case "is notnull":
                return col + " IS NOT NULL";
            case "in":
            case "not in": {
                List<Object> values = values(value);
                values.replaceAll(v -> coerce(v, type));
                if (values.isEmpty()) {
                    return "in".equals(op) ? "1 = 0" : "1 = 1";
                }
                StringBuilder sb = new StringBuilder(col).append("in".equals(op) ? " IN (" : " NOT IN (");
                for (int i = 0; i < values.size(); i++) {
                    sb.append(i == 0 ? "?" : ", ?");
                    params.add(values.get(i));
                }
                return sb.append(')').toString();
            }
            case "ftlike":
            case "match":
                params.add("%" + value + "%");
                return col + " LIKE ?";
            default:
                Object v = coerce(jdbc(value), type);
                if (v == null && ("=".equals(op) || "==".equals(op))) {
                    return col + " IS NULL";
                }
                if (v == null && ("!=".equals(op) || "<>".equals(op))) {
                    return col + " IS NOT NULL";
                }
                params.add(v);
                return col + " " + sqlOp(op) + " ?";
        }
    }

    /** A value in the column's type, so that H2 compares like with like. */
    private static Object coerce(Object v, Class<?> type) {
        if (v == null || type == null || type.isInstance(v)) {
            return v;
        }
        if (type == String.class) {
            return v instanceof Boolean ? ((Boolean) v ? "1" : "0") : v.toString();
        }
        if (type == Boolean.class) {
            return v instanceof Number ? ((Number) v).intValue() != 0 : "1".equals(v.toString()) || "true".equalsIgnoreCase(v.toString());
        }
        if (v instanceof Boolean && Number.class.isAssignableFrom(type)) {
            return (Boolean) v ? 1 : 0;
        }
        return v;
    }

    private static String sqlOp(String op) {
        switch (op) {
            case "==":
                return "=";
            case "!=":
                return "<>";
            default:
                return op.toUpperCase();
        }
    }

    private String expressionSql(PathResolver resolver, List<Object> params) {
        Matcher m = TOKENS.matcher(expression);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            String tok = m.group();
            String rep = tok.startsWith("'") || KEYWORDS.contains(tok.toLowerCase()) ? tok : resolver.column(tok);
            m.appendReplacement(sb, Matcher.quoteReplacement(rep));
        }
        m.appendTail(sb);
        if (expressionParams != null) {
            for (Object p : expressionParams) {
                params.add(jdbc(p));
            }
        }
        return sb.toString();
    }

    private static List<Object> values(Object v) {
        List<Object> list = new ArrayList<>();
        if (v instanceof Collection) {
            for (Object o : (Collection<?>) v) {
                list.add(jdbc(o));
            }
        } else if (v != null && v.getClass().isArray()) {
            for (int i = 0; i < Array.getLength(v); i++) {
                list.add(jdbc(Array.get(v, i)));
            }
        } else if (v != null) {
            list.add(jdbc(v));
        }
        return list;
    }

    private static Object jdbc(Object v) {
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).getPkValue();
        }
        return DB.toJdbc(v);
    }

    private static Object normalize(Object v) {
        if (v instanceof Collection || (v != null && v.getClass().isArray())) {
            return values(v);
        }
        if (v instanceof Map) {
            return v;
        }
        return jdbc(v);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        Object shown = normalize(value);
        if (value instanceof java.util.Set && ((java.util.Set<?>) value).stream().anyMatch(o -> o instanceof Enum)) {
            // a hash set of enums iterates in no fixed order: printed sorted
            ((List<?>) shown).sort(java.util.Comparator.comparing(String::valueOf));
        }
        sb.append(expression != null ? expression : property + " " + cp + " " + (value instanceof String && !valueIsProperty
            ? "'" + value + "'" : shown));
        for (Object[] nest : nests) {
            sb.append(' ').append(nest[0]).append(" (").append(nest[1]).append(')');
        }
        return sb.toString();
    }
}
