// Stand-in for the host platform (kd.bos): provides a list's rows (queried by its columns and filters) and column sums.
package kd.bos.mvc.list;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.AmountPrecision;
import kd.bos.entity.datamodel.ListField;
import kd.bos.entity.datamodel.NumberPrecision;
import kd.bos.entity.list.QueryBuilder;
import kd.bos.entity.list.QueryResult;
import kd.bos.entity.list.SummaryResult;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.AmountProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.servicehelper.QueryServiceHelper;

public class ListDataProvider {

    private List<ListField> listFields = new ArrayList<>();
    private final QueryBuilder queryBuilder = new QueryBuilder();
    private DynamicObjectCollection rows = new DynamicObjectCollection();

    public void setListFields(List<ListField> listFields) {
        this.listFields = listFields;
    }

    public List<ListField> getListFields() {
        return listFields;
    }

    public QueryBuilder getQueryBuilder() {
        return queryBuilder;
    }

    public String getOrderByExpr() {
        return queryBuilder.getOrderBy();
    }

    public DynamicObjectCollection getData(int start, int limit) {
        QueryBuilder query = getQueryBuilder();
        Set<String> select = new LinkedHashSet<>();
        select.add("id");
        listFields.forEach(f -> select.add(f.getFieldName()));
        String orderBy = getOrderByExpr();
        rows = withReferences(query.getEntityName(), QueryServiceHelper.query(query.getEntityName(), String.join(",", select),
                query.getFilters(), orderBy == null || orderBy.isEmpty() ? "id" : orderBy));
        DynamicObjectCollection page = rows;
        if (start > 0 || rows.size() > start + limit) {
            page = new DynamicObjectCollection(rows.getDynamicObjectType(), null);
            page.addAll(rows.subList(Math.min(start, rows.size()), Math.min(rows.size(), start + limit)));
        }
        return page;
    }

    /** The rows with each column that shows a reference holding the row referred to (read when first asked), as the host's list rows do. */
    private static DynamicObjectCollection withReferences(String entityName, DynamicObjectCollection flat) {
        DynamicObjectType type = new DynamicObjectType(entityName);
        for (IDataEntityProperty p : flat.getDynamicObjectType().getProperties()) {
            BasedataProp ref = reference(EntityMetadataCache.getDataEntityType(entityName), p.getName());
            DynamicProperty column = ref == null ? new DynamicProperty(p.getName()) : new BasedataProp();
            if (ref != null) {
                column.setName(p.getName());
                ((BasedataProp) column).setBaseEntityId(ref.getBaseEntityId());
            }
            type.registerProperty(column);
        }
        DynamicObjectCollection rows = new DynamicObjectCollection(type, null);
        for (DynamicObject f : flat) {
            DynamicObject row = new DynamicObject(type);
            type.getProperties().forEach(p -> row.set(p.getName(), f.get(p.getName())));
            rows.add(row);
        }
        return rows;
    }

    /** The reference property a field path (through entries and references) ends at, or null. */
    private static BasedataProp reference(DynamicObjectType type, String path) {
        String[] parts = path.split("\\.");
        for (int i = 0; i < parts.length; i++) {
            DynamicProperty p = type.getProperty(parts[i]);
            if (i == parts.length - 1) {
                return p instanceof BasedataProp && !(p instanceof ItemClassProp) ? (BasedataProp) p : null;
            }
            if (p instanceof EntryProp && !(p instanceof MulBasedataProp)) {
                type = (DynamicObjectType) ((EntryProp) p).getItemType();
            } else if (p instanceof BasedataProp && !(p instanceof ItemClassProp)) {
                type = EntityMetadataCache.getDataEntityType(((BasedataProp) p).getBaseEntityId());
            } else {
                return null;
            }
        }
        return null;
    }

    /** The sums of the columns marked for summing, over the rows last queried. */
    public List<SummaryResult> getSummaryResults() {
        List<SummaryResult> results = new ArrayList<>();
        for (ListField field : listFields) {
            if (field.getSummary() != 1) {
                continue;
            }
            BigDecimal sum = BigDecimal.ZERO;
            for (DynamicObject row : rows) {
                if (row.containsProperty(field.getFieldName()) && row.get(field.getFieldName()) instanceof Number) {
                    sum = sum.add(new BigDecimal(row.get(field.getFieldName()).toString()));
                }
            }
            boolean amount = EntityMetadataCache.getDataEntityType(queryBuilder.getEntityName()).getAllFields()
                    .get(field.getFieldName()) instanceof AmountProp;
            results.add(new SummaryResult(field.getKey(), amount ? new AmountPrecision(sum) : new NumberPrecision(sum)));
        }
        return results;
    }

    public QueryResult getQueryResult() {
        return new QueryResult(getSummaryResults());
    }
}
