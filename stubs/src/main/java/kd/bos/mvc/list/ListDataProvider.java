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
import kd.bos.entity.property.AmountProp;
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
        rows = QueryServiceHelper.query(query.getEntityName(), String.join(",", select), query.getFilters(),
                orderBy == null || orderBy.isEmpty() ? "id" : orderBy);
        DynamicObjectCollection page = rows;
        if (start > 0 || rows.size() > start + limit) {
            page = new DynamicObjectCollection(rows.getDynamicObjectType(), null);
            page.addAll(rows.subList(Math.min(start, rows.size()), Math.min(rows.size(), start + limit)));
        }
        return page;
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
