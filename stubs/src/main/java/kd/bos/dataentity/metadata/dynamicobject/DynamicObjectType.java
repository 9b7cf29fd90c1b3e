// Stand-in for the host platform (kd.bos): the type of a dynamic data entity: its name, table and properties.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public class DynamicObjectType implements IDataEntityType, java.io.Serializable {
    private final String name;
    private LocaleString displayName;
    private String alias;
    private DynamicObjectType parent;
    private final DataEntityPropertyCollection properties = new DataEntityPropertyCollection();

    public DynamicObjectType(String name) {
        this.name = name;
        this.displayName = new LocaleString(name);
    }

    @Override
    public String getName() {
        return name;
    }

    public LocaleString getDisplayName() {
        return displayName;
    }

    public void setDisplayName(LocaleString displayName) {
        this.displayName = displayName;
    }

    /** The table of the type's rows. */
    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    /** The type whose rows own this type's rows (for an entry), or null. */
    public DynamicObjectType getParent() {
        return parent;
    }

    public void setParent(DynamicObjectType parent) {
        this.parent = parent;
    }

    public DataEntityPropertyCollection getProperties() {
        return properties;
    }

    public DynamicProperty getProperty(String name) {
        DynamicProperty p = (DynamicProperty) properties.get(name);
        if (p == null && name.endsWith("_id") && properties.get(name.substring(0, name.length() - 3)) instanceof kd.bos.entity.property.BasedataProp) {
            // the id of a reference ("org_id") is a property of its own on the host, at the reference's place
            return new kd.bos.entity.property.RefIdProp(name, (kd.bos.entity.property.BasedataProp) properties.get(name.substring(0, name.length() - 3)));
        }
        return p;
    }

    public void registerProperty(DynamicProperty property) {
        property.setParent(this);
        property.setOrdinal(properties.size());
        properties.add(property);
    }

    @Override
    public String toString() {
        return name;
    }
}
