// Stand-in for the host platform (kd.bos): a check-box field.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class BooleanProp extends DynamicProperty {

    @Override
    public Class<?> getPropertyType() {
        return Boolean.class;
    }

    @Override
    public Object getDefValue() {
        return super.getDefValue() == null ? Boolean.FALSE : convert(super.getDefValue());
    }

    @Override
    public Object createDefaultValue() {
        return getDefValue();
    }

    @Override
    public Object convert(Object value) {
        if (value == null || value instanceof Boolean) {
            return value;
        }
        if (value instanceof Number) {
            return ((Number) value).intValue() != 0;
        }
        return "1".equals(value.toString()) || "true".equalsIgnoreCase(value.toString());
    }
}
