// Stand-in for the host platform (kd.bos): a property of a dynamic type; converts and holds its value in a DynamicObject.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;

public class DynamicProperty implements IDataEntityProperty, java.io.Serializable {
    private String name;
    private LocaleString displayName;
    private String alias;
    private Object defValue;
    private DynamicObjectType parent;
    private int ordinal;
    private boolean mustInput;

    public DynamicProperty() {
    }

    public DynamicProperty(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public LocaleString getDisplayName() {
        return displayName == null ? new LocaleString(name) : displayName;
    }

    public void setDisplayName(LocaleString displayName) {
        this.displayName = displayName;
    }

    /** The database column of the property. */
    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public Object getDefValue() {
        return defValue;
    }

    public void setDefValue(Object defValue) {
        this.defValue = defValue;
    }

    @Override
    public IDataEntityType getParent() {
        return parent;
    }

    public void setParent(DynamicObjectType parent) {
        this.parent = parent;
    }

    /** A field the user must fill in before the bill is saved or submitted. */
    public boolean isMustInput() {
        return mustInput;
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }

    public int getOrdinal() {
        return ordinal;
    }

    public void setOrdinal(int ordinal) {
        this.ordinal = ordinal;
    }

    /** The Java type of the stored value. */
    public Class<?> getPropertyType() {
        return Object.class;
    }

    /** The value a new row holds. */
    public Object createDefaultValue() {
        return defValue;
    }

    /** Turns a value given by a caller into the stored form. */
    public Object convert(Object value) {
        return value;
    }

    @Override
    public Object getValue(DynamicObject dataEntity) {
        if (!dataEntity.hasStoredValue(name)) {
            dataEntity.putStoredValue(name, createDefaultValue());
        }
        return dataEntity.getStoredValue(name);
    }

    public void setValue(DynamicObject dataEntity, Object value) {
        dataEntity.putStoredValue(name, convert(value));
    }

    @Override
    public String toString() {
        return name;
    }
}
