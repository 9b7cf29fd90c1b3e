// Stand-in for the host platform (kd.bos): the type of a referenced base data row, as a reference field sees it.
package kd.bos.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class RefEntityType extends DynamicObjectType {
    private final MainEntityType entityType;

    public RefEntityType(MainEntityType entityType) {
        super(entityType.getName());
        this.entityType = entityType;
        setDisplayName(entityType.getDisplayName());
        setAlias(entityType.getAlias());
        getProperties().addAll(entityType.getProperties());
    }

    public String getNameProperty() {
        return entityType.getNameProperty();
    }
}
