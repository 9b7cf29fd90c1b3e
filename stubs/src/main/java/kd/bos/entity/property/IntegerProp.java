// Stand-in for the host platform (kd.bos): an integer field.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class IntegerProp extends DynamicProperty {

    @Override
    public Class<?> getPropertyType() {
        return Integer.class;
    }

    @Override
    public Object createDefaultValue() {
        return getDefValue() == null ? 0 : convert(getDefValue());
    }

    @Override
    public Object convert(Object value) {
        if (value == null || value instanceof Integer) {
            return value;
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? 1 : 0;
        }
        return value instanceof Number ? ((Number) value).intValue() : Integer.valueOf(value.toString().trim());
    }
}
