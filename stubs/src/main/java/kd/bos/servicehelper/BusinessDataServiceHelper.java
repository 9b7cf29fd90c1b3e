// Stand-in for the host platform (kd.bos): loads whole data entities (header, entries, references read lazily).
// The "FromCache" variants read the database too (nothing is cached, so nothing is stale).
package kd.bos.servicehelper;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

/**
 * Resolves an entity name or type, then hands each load to ORM, either by primary keys or by
 * filters, and the map variants key the results by primary key in load order.
 */
public class BusinessDataServiceHelper {

    public static DynamicObject newDynamicObject(String entityName) {
        return new DynamicObject(EntityMetadataCache.getDataEntityType(entityName));
    }

    private static DynamicObjectType typeOf(Object entity) {
        return entity instanceof DynamicObjectType ? (DynamicObjectType) entity
            : EntityMetadataCache.getDataEntityType(String.valueOf(entity));
    }

    public static DynamicObject[] load(Object[] pks, Object entity) {
        return ORM.load(Arrays.asList(pks), typeOf(entity));
    }

    public static DynamicObject[] load(String entityName, String fields, QFilter... filters) {
        // Here the fields argument is ignored and whole entities are loaded, unlike the platform,
        // which loads only the listed fields.
        return ORM.loadByFilter(entityName, filters, null, -1);
    }

    public static DynamicObject[] load(String entityName, String fields, QFilter[] filters, String orderBy) {
        return ORM.loadByFilter(entityName, filters, orderBy, -1);
    }

    public static DynamicObject[] load(String entityName, String fields, QFilter[] filters, String orderBy, int top) {
        return ORM.loadByFilter(entityName, filters, orderBy, top);
    }

    /** (pk, entity) or (pk, entity type). */
    public static DynamicObject loadSingle(Object pk, Object entity) {
        if (entity instanceof QFilter[]) {
            return first(ORM.loadByFilter(String.valueOf(pk), (QFilter[]) entity, null, 1));
        }
        return pk == null ? null : first(ORM.load(Arrays.asList(pk), typeOf(entity)));
    }

    /** (pk, entity, fields) or (entity, fields, QFilter[]). */
    public static DynamicObject loadSingle(Object pkOrEntity, String entityOrFields, Object fieldsOrFilters) {
        if (fieldsOrFilters instanceof QFilter[]) {
            return first(ORM.loadByFilter(String.valueOf(pkOrEntity), (QFilter[]) fieldsOrFilters, null, 1));
        }
        return loadSingle(pkOrEntity, entityOrFields);
    }

    public static DynamicObject loadSingleFromCache(Object pk, Object entity) {
        return loadSingle(pk, entity);
    }

    public static DynamicObject loadSingleFromCache(Object pkOrEntity, String entityOrFields, Object fieldsOrFilters) {
        return loadSingle(pkOrEntity, entityOrFields, fieldsOrFilters);
    }

    /** (pks, entity or type) or (entity, QFilter[]): the data entities by id. */
    public static Map<Object, DynamicObject> loadFromCache(Object pksOrEntity, Object entityOrFilters) {
        if (entityOrFilters instanceof QFilter[]) {
            return byPk(ORM.loadByFilter(String.valueOf(pksOrEntity), (QFilter[]) entityOrFilters, null, -1));
        }
        return byPk(load((Object[]) pksOrEntity, entityOrFilters));
    }

    public static Map<Object, DynamicObject> loadFromCache(String entityName, String fields, QFilter[] filters) {
        return byPk(ORM.loadByFilter(entityName, filters, null, -1));
    }

    private static Map<Object, DynamicObject> byPk(DynamicObject[] objects) {
        Map<Object, DynamicObject> map = new LinkedHashMap<>();
        for (DynamicObject o : objects) {
            map.put(o.getPkValue(), o);
        }
        return map;
    }

    private static DynamicObject first(DynamicObject[] objects) {
        return objects.length == 0 ? null : objects[0];
    }
}
