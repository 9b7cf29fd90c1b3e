// Stand-in for the host platform (kd.bos): an entry (the rows of a bill's table), or a sub-entry of an entry row.
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class EntryProp extends DynamicProperty implements ICollectionProperty {
    private DynamicObjectType itemType;

    public DynamicObjectType getDynamicCollectionItemPropertyType() {
        return itemType;
    }

    public void setItemType(DynamicObjectType itemType) {
        this.itemType = itemType;
    }

    @Override
    public Object getItemType() {
        return itemType;
    }

    @Override
    public Class<?> getPropertyType() {
        return DynamicObjectCollection.class;
    }

    protected DynamicObjectCollection newCollection(DynamicObject owner) {
        return new DynamicObjectCollection(itemType, owner);
    }

    @Override
    public Object getValue(DynamicObject dataEntity) {
        if (dataEntity.getStoredValue(getName()) == null) {
            dataEntity.putStoredValue(getName(), newCollection(dataEntity));
        }
        return dataEntity.getStoredValue(getName());
    }

    @Override
    public void setValue(DynamicObject dataEntity, Object value) {
        DynamicObjectCollection rows = newCollection(dataEntity);
        if (value instanceof Iterable) {
            for (Object row : (Iterable<?>) value) {
                rows.add(row instanceof DynamicObject ? (DynamicObject) row : toRow(row));
            }
        } else if (value instanceof Object[]) {
            for (Object row : (Object[]) value) {
                rows.add(row instanceof DynamicObject ? (DynamicObject) row : toRow(row));
            }
        }
        dataEntity.putStoredValue(getName(), rows);
    }

    protected DynamicObject toRow(Object value) {
        throw new IllegalArgumentException(getName() + ": " + value);
    }
}
