/*
 * Loads complete bill data packages in two steps: a plain query for the ids that match the
 * filters, then a full load of those ids as the entity type.
 */
package kd.fi.fa.business.dao.factory;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 单据数据访问：按条件取完整的单据数据包
 */
public class FaBillDaoFactory {

    private final String entityName;

    private FaBillDaoFactory(String entityName) {
        this.entityName = entityName;
    }

    public static FaBillDaoFactory getInstance(String entityName) {
        return new FaBillDaoFactory(entityName);
    }

    public DynamicObject[] query(QFilter[] filters) {
        // The filters are applied only in this id query. The ids found then drive the full load.
        Object[] ids = QueryServiceHelper.query(entityName, "id", filters).stream().map(v -> v.get("id")).toArray();
        // Returns an empty array without calling load when nothing matches.
        if (ids.length == 0) {
            return new DynamicObject[0];
        }
        return BusinessDataServiceHelper.load(ids, EntityMetadataCache.getDataEntityType(entityName));
    }
}
