// Stand-in for the host platform (kd.bos): a decimal field.
package kd.bos.entity.property;

import java.math.BigDecimal;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class DecimalProp extends DynamicProperty {

    @Override
    public Class<?> getPropertyType() {
        return BigDecimal.class;
    }

    @Override
    public Object createDefaultValue() {
        return getDefValue() == null ? BigDecimal.ZERO : convert(getDefValue());
    }

    /** A decimal field never holds null: an empty value is 0, as on the host. */
    @Override
    public Object convert(Object value) {
        if (value == null) {
            return BigDecimal.ZERO;
        }
        if (value instanceof BigDecimal) {
            return value;
        }
        String text = value.toString().trim();
        return text.isEmpty() ? BigDecimal.ZERO : new BigDecimal(text);
    }
}
