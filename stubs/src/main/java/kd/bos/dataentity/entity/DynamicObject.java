// Stand-in for the host platform (kd.bos): a data entity (bill, base data, entry row or query row) typed by its metadata.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BasedataProp;

public class DynamicObject implements java.io.Serializable {
    private final DynamicObjectType type;
    private final Map<String, Object> values = new HashMap<>();
    private final DataEntityState state = new DataEntityState();
    private DynamicObject parent;

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    public DynamicObject() {
        this(new DynamicObjectType(""));
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public DataEntityState getDataEntityState() {
        return state;
    }

    public DynamicObject getParent() {
        return parent;
    }

    public void setParent(DynamicObject parent) {
        this.parent = parent;
    }

    public Object getPkValue() {
        return type.getProperty("id") == null ? null : get("id");
    }

    public boolean containsProperty(String name) {
        return type.getProperty(name) != null;
    }

    public Object get(String name) {
        DynamicProperty p = type.getProperty(name);
        if (p != null) {
            return p.getValue(this);
        }
        int dot = name.indexOf('.');
        if (dot > 0 && type.getProperty(name.substring(0, dot)) instanceof BasedataProp) {
            // a path through a reference: "realcard.masterid"
            DynamicObject ref = getDynamicObject(name.substring(0, dot));
            return ref == null ? null : ref.get(name.substring(dot + 1));
        }
        throw noProperty(name);
    }

    public void set(String name, Object value) {
        DynamicProperty p = type.getProperty(name);
        if (p == null) {
            throw noProperty(name);
        }
        p.setValue(this, value);
    }

    public long getLong(String name) {
        Object v = get(name);
        if (v == null || "".equals(v)) {
            return 0L;
        }
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).getLong("id");
        }
        return v instanceof Number ? ((Number) v).longValue() : Long.parseLong(v.toString().trim());
    }

    public int getInt(String name) {
        Object v = get(name);
        if (v == null || "".equals(v)) {
            return 0;
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? 1 : 0;
        }
        return v instanceof Number ? ((Number) v).intValue() : Integer.parseInt(v.toString().trim());
    }

    public String getString(String name) {
        Object v = get(name);
        return v == null ? null : v.toString();
    }

    public BigDecimal getBigDecimal(String name) {
        Object v = get(name);
        if (v == null || v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        return "".equals(v) ? null : new BigDecimal(v.toString().trim());
    }

    public boolean getBoolean(String name) {
        Object v = get(name);
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            return ((Number) v).intValue() != 0;
        }
        return v != null && ("1".equals(v.toString()) || "true".equalsIgnoreCase(v.toString()));
    }

    public Date getDate(String name) {
        return (Date) get(name);
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) get(name);
    }

    public LocaleString getLocaleString(String name) {
        Object v = get(name);
        return v instanceof LocaleString ? (LocaleString) v : new LocaleString(v == null ? null : v.toString());
    }

    public boolean hasStoredValue(String name) {
        return values.containsKey(name);
    }

    public Object getStoredValue(String name) {
        return values.get(name);
    }

    public void putStoredValue(String name, Object value) {
        values.put(name, value);
    }

    private IllegalArgumentException noProperty(String name) {
        return new IllegalArgumentException(String.format("实体 %s 中不存在名为 %s 的属性", type.getName(), name));
    }

    @Override
    public String toString() {
        return type.getName() + (type.getProperty("id") == null ? "" : "#" + getPkValue());
    }
}
