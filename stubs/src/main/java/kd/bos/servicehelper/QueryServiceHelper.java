// Stand-in for the host platform (kd.bos): flat queries over an entity's tables; rows named by the select items as
// written ("org.number", or the alias of "x as y"); a reference selected alone gives its id.
package kd.bos.servicehelper;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.ORM;
import kd.bos.orm.Tables;
import kd.bos.orm.Query;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {
    public static DynamicObjectCollection query(String entityName, String fields, QFilter[] filters) {
        return query(entityName, fields, filters, null, -1);
    }

    public static DynamicObjectCollection query(String entityName, String fields, QFilter[] filters, String orderBy) {
        return query(entityName, fields, filters, orderBy, -1);
    }

    public static DynamicObjectCollection query(String entityName, String fields, QFilter[] filters, String orderBy, int top) {
        return ORM.toRows(entityName, Query.select(entityName, fields, filters, orderBy, top));
    }

    public static DynamicObject queryOne(String entityName, String fields, QFilter[] filters) {
        DynamicObjectCollection rows = query(entityName, fields, filters, null, 1);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static DataSet queryDataSet(String algoKey, String entityName, String fields, QFilter[] filters, String orderBy) {
        return Query.select(entityName, fields, filters, orderBy, -1);
    }

    public static DataSet queryDataSet(String algoKey, String entityName, String fields, QFilter[] filters, String orderBy, int top) {
        return Query.select(entityName, fields, filters, orderBy, top);
    }

    /** Whether a row with the given id (or passing the given QFilter[]) exists. */
    public static boolean exists(String entityName, Object pkOrFilters) {
        if (!(pkOrFilters instanceof QFilter[]) && !(pkOrFilters instanceof QFilter)) {
            Object pk = ORM.key(pkOrFilters, Tables.textKey(EntityMetadataCache.getDataEntityType(entityName)));
            if (pk == null) {
                return false;
            }
            pkOrFilters = new QFilter("id", "=", pk);
        }
        QFilter[] filters = pkOrFilters instanceof QFilter[] ? (QFilter[]) pkOrFilters : ((QFilter) pkOrFilters).toArray();
        return !Query.ids(entityName, filters, null, 1).isEmpty();
    }
}
