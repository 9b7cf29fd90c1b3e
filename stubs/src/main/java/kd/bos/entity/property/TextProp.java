// Stand-in for the host platform (kd.bos): a text field.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class TextProp extends DynamicProperty {

    @Override
    public Class<?> getPropertyType() {
        return String.class;
    }

    @Override
    public Object createDefaultValue() {
        return getDefValue() == null ? "" : getDefValue().toString();
    }

    @Override
    public Object convert(Object value) {
        return value == null ? null : value.toString();
    }
}
