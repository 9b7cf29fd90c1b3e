/*
 * Implements IFaBaseDao for one entity name using the platform's query and load helpers. The
 * select-field query and queryOne accept a filter array, a single filter or a primary key, and
 * normalize it through toFilters. The filter-array query instead loads full data packages.
 */
package kd.fi.fa.business.dao.impl;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fa.business.dao.IFaBaseDao;

public class FaDaoOrmImpl implements IFaBaseDao {

    private final String entityName;

    public FaDaoOrmImpl(String entityName) {
        this.entityName = entityName;
    }

    /**
     * Joins the parts with dots, for example {"org", "name"} gives org.name. comma does the same
     * with commas.
     */
    public static String dot(String[] parts) {
        return String.join(".", parts);
    }

    public static String comma(String[] parts) {
        return String.join(",", parts);
    }

    @Override
    public DynamicObject[] query(String selectFields, Object filterOrPk) {
        return QueryServiceHelper.query(entityName, selectFields, toFilters(filterOrPk)).toArray(new DynamicObject[0]);
    }

    @Override
    public DynamicObject queryOne(String selectFields, Object filterOrPk) {
        return QueryServiceHelper.queryOne(entityName, selectFields, toFilters(filterOrPk));
    }

    @Override
    public DynamicObject[] query(QFilter[] filters) {
        return BusinessDataServiceHelper.load(entityName, null, filters);
    }

    /**
     * Any other value, including null, is treated as a primary key and becomes a filter of id
     * equal to that value.
     */
    private static QFilter[] toFilters(Object filterOrPk) {
        if (filterOrPk instanceof QFilter[]) {
            return (QFilter[]) filterOrPk;
        }
        if (filterOrPk instanceof QFilter) {
            return ((QFilter) filterOrPk).toArray();
        }
        return new QFilter("id", "=", filterOrPk).toArray();
    }
}
