/*
 * Fills the asset card list's financial columns (keys starting with fin_) from the financial card
 * object that each row references through finentry, and moves filters, sorting and sums on
 * finentry.fin_ paths onto that card's own properties. setListFields makes sure the card reference
 * column is queried, and getData reads it to copy values into each row. getData also collects the
 * base currencies it sees into the page cache. getQueryResult later reads that cache to format
 * amount totals, so getData must run before it to have any effect.
 */
package kd.fi.fa.formplugin.assetcard;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IMetadata;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.AmountPrecision;
import kd.bos.entity.datamodel.ListField;
import kd.bos.entity.datamodel.NumberPrecision;
import kd.bos.entity.list.QueryBuilder;
import kd.bos.entity.list.QueryResult;
import kd.bos.entity.list.SummaryResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fa.common.util.Fa;
import kd.fi.fa.utils.AddUpYearDepreUtils;

/**
 * <h1>资产卡片列表页-自定义财务数据</h1>
 */
public class FaAssetCardListFinDataProvider extends ListDataProvider {
    /**
     * 财务字段的前缀key，列表上所有fin_开头列都是财务字段
     */
    private static final String FIN_PREFIX = "fin_";
    /**
     * entry字段的前缀key，列表上编辑分录的列特殊处理
     */
    private static final String ENTRY_FIN_PREFIX = "finentry.fin_";
    /**
     * 财务分录的前缀，根据当前单据动态赋值
     */
    private final String entryFinCardPropPrefix;
    /**
     * 缓存币别的key
     */
    private static final String PAGE_CACHE_CURRENCY = "fa_page_cache_currency";
    /**
     * 当前视图
     */
    private final IFormView view;
    /**
     * finentry属性前缀
     */
    private static final String ENTRY_FIN = "finentry.";
    /**
     * 财务卡片属性，1. 资产卡片初始化为originalfincard
     * 2. 其他为fincard
     */
    private final String finCardField;

    /**
     * The view must be a ListView, or the cast throws. For the initial card form the prefix
     * becomes "finentry.originalfincard."; for any other form it is "finentry.fincard.".
     */
    public FaAssetCardListFinDataProvider(IFormView view) {
        this.view = view;
        String billFormId = ((ListView)view).getBillFormId();
        if ("fa_asset_initcard".equals(billFormId)) {
            finCardField = "originalfincard";
        } else {
            finCardField = "fincard";
        }
        entryFinCardPropPrefix = ENTRY_FIN + finCardField + ".";
    }

    @Override
    public void setListFields(List<ListField> listFields) {
        super.setListFields(listFields);

        boolean containsFinProp = false;

        Set<String> hasFields = new HashSet<>(listFields.size());

        for (ListField field : listFields) {
            String fieldName = field.getFieldName();
            hasFields.add(fieldName);
            // Only columns on the entry (finentry.fin_...) call for the card reference column;
            // header-level fin_ keys do not.
            if (fieldName.startsWith(ENTRY_FIN_PREFIX)) {
                containsFinProp = true;
            }
        }

        // 查询财务属性前，必须查询 finentry.fincard属性
        boolean containsFinCard = hasFields.contains(ENTRY_FIN + finCardField);
        // Adds the card reference column when it is missing, because getData throws if the row
        // type lacks it. Example: the list has finentry.fin_originalval but not finentry.fincard,
        // so a field with key fincard and name finentry.fincard is appended.
        if (containsFinProp && !containsFinCard) {
            ListField field = new ListField(finCardField);
            field.setFieldName(ENTRY_FIN + finCardField);
            listFields.add(field);
        }
    }

    @Override
    public DynamicObjectCollection getData(int start, int limit) {
        DynamicObjectCollection dataRows = super.getData(start, limit);

        // 列表上哪些fin属性列有
        List<ListField> listFields = this.getListFields();
        // 列表上哪些属性是财务属性
        List<String> finFields = new ArrayList<>(listFields.size());
        Map<String, String> fieldKeyMap = new HashMap<>(listFields.size());


        // 1. 遍历父类的getListFields方法的属性，找到需要查询的属性列
        for (ListField field : listFields) {
            // Keys are matched on the fin_ prefix, and each key is mapped to its field name, which
            // is the property the value is later written to on the row, e.g. fin_originalval to
            // finentry.fin_originalval.
            String fieldKey =  field.getKey();
            if (fieldKey.startsWith(FIN_PREFIX)) {
                finFields.add(fieldKey);
                String listFieldKey = field.getFieldName();
                fieldKeyMap.put(fieldKey, listFieldKey);
            }
        }
        // With no financial columns the parent rows are returned as they are, and the currency
        // cache is left untouched.
        if (finFields.isEmpty()) {
            return dataRows;
        }

        // 判断列表上是否配置了fincard属性，如果没有配置则直接抛出非法使用
        DynamicObjectType dataRowDt = dataRows.getDynamicObjectType();
        DataEntityPropertyCollection listProperties = dataRowDt.getProperties();
        Set<String> listPropNameSet = listProperties.stream().map(IMetadata::getName).collect(Collectors.toSet());
        // The card reference property must exist on the row type, since every financial value is
        // read through it.
        if (!listPropNameSet.contains(Fa.dot(new String[]{"finentry", finCardField}))) {
            throw new KDBizException(ResManager.loadKDString("请在列表上配置 财务分录-财务卡片基础资料 的相关字段。",
                    "FaAssetCardListFinDataProvider_0", "fi-fa-formplugin", new Object[0]));
        }

        String cacheCurrencyStr = view.getPageCache().get(PAGE_CACHE_CURRENCY);
        // 第一页或无缓存则新构建，然后根据数据补充
        Map<Long, DynamicObject> cacheCurrencyMap;
        // Loading from the first page starts an empty map, so currencies from an earlier result
        // are not kept. Later pages add to the deserialized map.
        if (0 == start || StringUtils.isBlank(cacheCurrencyStr)) {
            cacheCurrencyMap = new HashMap<>(4);
        }
        // 已有缓存的情况下
        else {
            cacheCurrencyMap = (Map<Long, DynamicObject>) SerializationUtils.deSerializeFromBase64(cacheCurrencyStr);
        }

        for (DynamicObject row : dataRows) {
            DynamicObject finCard = row.getDynamicObject(Fa.dot(new String[]{"finentry", finCardField}));
            // 可能为空
            if (finCard == null) {
                continue;
            }
            DynamicObjectType finCardDt = finCard.getDynamicObjectType();
            // 处理财务字段，主要是fin_开头的财务字段
            for (String fieldKey : finFields) {
                // 财务属性key，即在财务卡片上的属性
                String finFieldKey = fieldKey.substring(FIN_PREFIX.length());
                // Example: key fin_originalval reads property originalval from the card; a key the
                // card type does not define stops the whole load with an error.
                DynamicProperty property = finCardDt.getProperty(finFieldKey);
                if (property == null) {
                    throw new KDBizException(
                            String.format(ResManager.loadKDString("在财务卡片基础资料中，未找到字段[%s]，请在开发平台配置基础资料引用该属性。", "FaAssetCardListFinDataProvider_1",
                                            "fi-fa-formplugin", new Object[0]), finFieldKey));
                }
                Object value = finCard.get(finFieldKey);
                // 数据包中赋值
                String listFieldKey = fieldKeyMap.get(fieldKey);
                row.set(listFieldKey, value);

                // 列表上有币别字段时，缓存币别
                if ("basecurrency".equals(finFieldKey)) {
                    DynamicObject currency = (DynamicObject) value;
                    long currencyId = currency.getLong("id");
                    // Keyed by currency id, so a currency shared by many rows is stored once.
                    if (!cacheCurrencyMap.containsKey(currencyId)) {
                        cacheCurrencyMap.put(currencyId, currency);
                    }
                }
            }
        }

        // The entity name of the current query is handed to the year-depreciation helper, which
        // works on the already filled rows.
        String formId = this.getQueryBuilder().getEntityName();
        // 补充 资产原币累计折旧(年) 、资产累计折旧(年)。需要等其他字段赋值完成之后再进行赋值
        AddUpYearDepreUtils.handleAddupYeardepreListField(dataRows, formId);

        // The map is written back even when empty, so the cache holds the currencies of every page
        // loaded since the last first-page load.
        cacheCurrencyStr = SerializationUtils.serializeToBase64(cacheCurrencyMap);
        view.getPageCache().put(PAGE_CACHE_CURRENCY, cacheCurrencyStr);
        return dataRows;
    }

    @Override
    public QueryBuilder getQueryBuilder() {
        QueryBuilder queryBuilder = super.getQueryBuilder();
        // Filters are changed in place. A rewritten property no longer starts with finentry.fin_,
        // so calling this again leaves it unchanged.
        QFilter[] filters = queryBuilder.getFilters();
        // 修改过滤条件中财务属性的字段
        for (QFilter filter : filters) {
            if (filter == null) {
                continue;
            }
            String property = filter.getProperty();
            // Example: finentry.fin_originalval becomes finentry.fincard.originalval, a path the
            // database query can resolve.
            if (property.startsWith(ENTRY_FIN_PREFIX)) {
                String finFieldKey = property.substring(ENTRY_FIN_PREFIX.length());
                // 修改属性值
                filter.__setProperty(entryFinCardPropPrefix + finFieldKey);
            }
        }
        return queryBuilder;
    }

    @Override
    public String getOrderByExpr() {
        String orderByExpr = super.getOrderByExpr();
        if (orderByExpr != null) {
            // Every occurrence is replaced, so "finentry.fin_originalval desc" becomes
            // "finentry.fincard.originalval desc" and multi-column orderings are rewritten too.
            orderByExpr = orderByExpr.replaceAll(ENTRY_FIN_PREFIX, entryFinCardPropPrefix);
        }
        return orderByExpr;
    }

    @Override
    public QueryResult getQueryResult() {
        QueryResult rs = super.getQueryResult();

        String cacheCurrencyStr = view.getPageCache().get(PAGE_CACHE_CURRENCY);
        // 无缓存则新构建
        Map<Long, DynamicObject> cacheCurrencyMap;
        // With no cache the map stays empty, so no summary is reformatted.
        if (StringUtils.isBlank(cacheCurrencyStr)) {
            cacheCurrencyMap = new HashMap<>(4);
        }
        // 已有缓存的情况下
        else {
            cacheCurrencyMap = (Map<Long, DynamicObject>) SerializationUtils.deSerializeFromBase64(cacheCurrencyStr);
        }

        // 修改合计列对应的合计值
        List<SummaryResult> summaryResults = rs.getSummaryResults();
        for (SummaryResult result : summaryResults) {
            NumberPrecision numberPrecision = result.getNumberPrecision();
            // Only amount totals get currency formatting; quantity or plain number totals are
            // skipped.
            if (!(numberPrecision instanceof AmountPrecision)) {
                continue;
            }
            // 只有一个币别时，按该币别设置符号和精度
            if (cacheCurrencyMap.size() == 1) {
                DynamicObject currency = cacheCurrencyMap.values().iterator().next();
                String sign = currency.getString("sign");
                int precision = currency.getInt("amtprecision");

                // This is the same object checked above, so the changes apply directly to the
                // result.
                NumberPrecision summary = result.getNumberPrecision();
                summary.setGroupingUsed(true);
                summary.setShowSign(true);
                summary.setPrecision(precision);
                summary.setSign(sign);
                // 保留末尾的0
                summary.setStripTrailingZeros(false);
            }
        }
        return rs;
    }

    @Override
    public List<SummaryResult> getSummaryResults() {
        List<SummaryResult> summaryResults = super.getSummaryResults();

        List<ListField> listFields = getListFields();
        Set<String> summaryFields = new HashSet<>(listFields.size());
        for (ListField field : listFields) {
            String fieldKey = field.getKey();
            // Only fin_ columns are summed here; other sums stay as the parent computed them.
            if (!fieldKey.startsWith(FIN_PREFIX)) {
                continue;
            }
            int summary = field.getSummary();
            // 合计字段
            if (1 == summary) {
                String finFieldKey = fieldKey.substring(FIN_PREFIX.length());
                // Example: fin_originalval becomes finentry.fincard.originalval, the path used
                // both in the query and to read the sum back.
                finFieldKey = entryFinCardPropPrefix + finFieldKey;
                summaryFields.add(finFieldKey);
            }
        }

        if (summaryFields.isEmpty()) {
            return summaryResults;
        }
        // Goes through this class's getQueryBuilder, so the filters already use the rewritten card
        // paths and match the list's rows.
        QFilter[] filters = this.getQueryBuilder().getFilters();

        String selectFields = String.join(",", summaryFields);
        // Queries the fa_asset_card entity with no ordering, because only the totals are needed.
        DataSet dataSet = QueryServiceHelper.queryDataSet(
                FaAssetCardListFinDataProvider.class.getName(),
                "fa_asset_card", selectFields, filters, null
        );

        // Grouping with no key gives one group over all matching rows, so the result has a single
        // row holding one sum per field.
        GroupbyDataSet groupbyDataSet = dataSet.groupBy(null);
        for (String summaryField : summaryFields) {
            groupbyDataSet.sum(summaryField);
        }
        DataSet resultDataSet = groupbyDataSet.finish();
        // With no result row both datasets are closed and the parent's results are returned
        // unchanged.
        if (!resultDataSet.hasNext()) {
            resultDataSet.close();
            dataSet.close();
            return summaryResults;
        }

        Row row = resultDataSet.next();

        for (SummaryResult result : summaryResults) {
            String fieldName = result.getFieldName();
            // Only results for fin_ columns are replaced; their sums were selected above under the
            // same derived path.
            if (!fieldName.startsWith(FIN_PREFIX)) {
                continue;
            }
            String finFieldKey = fieldName.substring(FIN_PREFIX.length());
            String assetFinEntryFieldKey = entryFinCardPropPrefix + finFieldKey;

            BigDecimal sumValue = row.getBigDecimal(assetFinEntryFieldKey);

            // The parent's precision object is replaced by a new one holding the queried sum.
            NumberPrecision summary = new NumberPrecision(sumValue);
            result.setNumberPrecision(summary);
        }
        // Both the grouped and the source dataset are closed once the sums have been read.
        resultDataSet.close();
        dataSet.close();

        return summaryResults;
    }

}
