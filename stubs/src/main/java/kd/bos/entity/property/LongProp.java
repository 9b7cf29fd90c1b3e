// Stand-in for the host platform (kd.bos): a long integer field (ids among them).
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class LongProp extends DynamicProperty {

    public LongProp() {
    }

    public LongProp(String name) {
        super(name);
    }

    @Override
    public Class<?> getPropertyType() {
        return Long.class;
    }

    @Override
    public Object createDefaultValue() {
        return getDefValue() == null ? 0L : convert(getDefValue());
    }

    @Override
    public Object convert(Object value) {
        if (value == null || value instanceof Long) {
            return value;
        }
        return value instanceof Number ? ((Number) value).longValue()
                : "".equals(value.toString().trim()) ? 0L : Long.valueOf(value.toString().trim());
    }
}
