// Stand-in for the host platform (kd.bos): a reference to a base data row; holds the row, or its id until the row is first read.
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.RefEntityType;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class BasedataProp extends DynamicProperty {
    private String baseEntityId;

    public String getBaseEntityId() {
        return baseEntityId;
    }

    public void setBaseEntityId(String baseEntityId) {
        this.baseEntityId = baseEntityId;
    }

    /** The entity referred to by the given row (fixed here; chosen per row for an item-class field). */
    public String getBaseEntityId(DynamicObject dataEntity) {
        return baseEntityId;
    }

    @Override
    public Class<?> getPropertyType() {
        return DynamicObject.class;
    }

    public DynamicObjectType getDynamicComplexPropertyType() {
        return (DynamicObjectType) getComplexType(baseEntityId);
    }

    public Object getComplexType(String entityId) {
        return new RefEntityType(EntityMetadataCache.getDataEntityType(entityId));
    }

    @Override
    public Object getValue(DynamicObject dataEntity) {
        if (!dataEntity.hasStoredValue(getName())) {
            setValue(dataEntity, createDefaultValue());
        }
        Object stored = dataEntity.getStoredValue(getName());
        if (stored == null || stored instanceof DynamicObject) {
            return stored;
        }
        String entityId = getBaseEntityId(dataEntity);
        DynamicObject row = isEmptyId(stored) || entityId == null || entityId.isEmpty() ? null
                : BusinessDataServiceHelper.loadSingleFromCache(stored, entityId);
        dataEntity.putStoredValue(getName(), row);
        return row;
    }

    @Override
    public void setValue(DynamicObject dataEntity, Object value) {
        dataEntity.putStoredValue(getName(), value instanceof DynamicObject || isEmptyId(value) ? value : toId(value));
    }

    /** The id of the row referred to (0 when empty). */
    public Object getRefId(DynamicObject dataEntity) {
        if (!dataEntity.hasStoredValue(getName())) {
            setValue(dataEntity, createDefaultValue());
        }
        Object stored = dataEntity.getStoredValue(getName());
        if (stored instanceof DynamicObject) {
            return ((DynamicObject) stored).getPkValue();
        }
        return stored == null ? 0L : stored;
    }

    private static boolean isEmptyId(Object value) {
        return value == null || "".equals(value.toString().trim()) || "0".equals(value.toString().trim());
    }

    private static Object toId(Object value) {
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        try {
            return Long.valueOf(value.toString().trim());
        } catch (NumberFormatException e) {
            return value.toString();
        }
    }
}
