/*
 * Drives the list page for change bills. It rejects voucher preview or generation when any
 * selected bill in fa_change_dept has voucherflag "A", opens the linked voucher from the list, and
 * sets up the filter panel from the form's custom parameters. Each page of rows goes through
 * ChangeBillListDataProvider, which adds the change-detail columns and turns raw field keys and
 * stored ids in before and after values into display names, record names and formatted amounts.
 * afterQueryOfExport rewrites export rows the same way, using card ids that beforeQueryOfExport
 * adds to the query. The page cache carries "org", "orgs" and "notFirst" between filter events.
 */
package kd.fi.fa.formplugin;

import java.io.IOException;
import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.RefEntityType;
import kd.bos.entity.datamodel.ListField;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.property.AmountProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.entity.property.ItemClassTypeProp;
import kd.bos.exception.KDBizException;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.AfterQueryOfExportEvent;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.BeforeQueryOfExportEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fa.business.utils.FaPermissionUtils;
import kd.fi.fa.utils.FaUtils;
import kd.fi.fa.business.utils.SystemParamHelper;
import kd.fi.fa.common.util.Fa;
import kd.fi.fa.common.util.ThrowableHelper;
import kd.fi.fa.common.util.Tuple;
import kd.fi.fa.utils.FaChangeBillUtils;
import kd.fi.fa.utils.FaFormPermissionUtil;
import kd.fi.fa.utils.FaFormUtils;

/**
 * List plugin for the change-bill list. Its static helpers genItemClassMapKey and
 * getRowBaseDataName are shared by the export path and the nested data provider, so both resolve
 * item-class values the same way.
 */
public class FaChangeBillListPlugin extends AbstractListPlugin {
    private final static String IS_CLICK_ORG = "isClickOrg";
    private static Log logger = LogFactory.getLog(FaChangeBillListPlugin.class);

    @Override
    public void registerListener(EventObject evn) {
        super.registerListener(evn);
        addItemClickListeners("tbmain");
    }

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        super.beforeCreateListDataProvider(args);
        // Every page load and refresh of the list then fetches rows through
        // ChangeBillListDataProvider.getData, which rewrites stored raw values as readable text.
        args.setListDataProvider(new ChangeBillListDataProvider());
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // Only the previewvoucher and generatevoucher operations are checked; any other operation
        // passes through unchanged.
        String type = ((AbstractOperate) args.getSource()).getOperateKey();
        if ("previewvoucher".equals(type) || "generatevoucher".equals(type)) {
            // Selected rows come from the billlistap list control, and their primary keys go into
            // a set, so duplicates collapse.
            ListSelectedRowCollection selectedRows = ((BillList) this.getControl("billlistap")).getSelectedRows();
            Set<Long> billIds = new HashSet<>(selectedRows.size());
            for (ListSelectedRow selectedRow : selectedRows) {
                // The unboxing cast needs each primary key to be a Long; any other key type throws
                // ClassCastException here.
                long primaryKey = (long) selectedRow.getPrimaryKeyValue();
                billIds.add(primaryKey);
            }

            StringBuilder billNos = new StringBuilder();
            // Finds which of the selected bills in fa_change_dept have voucherflag "A".
            // Try-with-resources closes the DataSet even if reading fails.
            try (DataSet ds = QueryServiceHelper.queryDataSet("fa_change_dept", "fa_change_dept",
            "id,billno",
            new QFilter[]{new QFilter("voucherflag", "=", "A"),
            new QFilter("id", "in", billIds)},
            "")) {
                while (ds.hasNext()) {
                    // Commas go only between bill numbers, so three flagged bills give "B1,B2,B3"
                    // with no trailing separator.
                    if (billNos.length() > 0) {
                        billNos.append(',');
                    }
                    billNos.append(ds.next().getString("billno"));
                }
            }

            String logMessage = null;
            // A single flagged bill blocks the whole operation, including the unflagged bills
            // selected with it, and the message lists every flagged bill number.
            if (billNos.length() > 0) {
                logMessage = ResManager.loadKDString("当前变更单{0}无需记账。", "FaChangeBillListPlugin_0", "fi-fa-formplugin");
                logMessage = MessageFormat.format(logMessage, billNos.toString());
            }

            if (logMessage != null) {
                this.getView().showErrorNotification(logMessage);
                // Setting cancel stops the voucher operation before it runs.
                args.cancel = true;
            }
        }
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        // Skipped when the list is open as an F7 selection view, so picking a row there keeps its
        // default behaviour.
        if (!FaUtils.isF7(this.getView())) {
            BillList billList = (BillList) this.getControl("BillListAp");
            HyperLinkClickEvent hyperClick = args.getHyperLinkClickEvent();
            // Only the vounchernumber column is intercepted. Its default hyperlink handling is
            // cancelled and the gl_voucher form opens in a tab, keyed by the current row's primary
            // key as mapped by FaUtils.getRowPk.
            if ("vounchernumber".equals(hyperClick.getFieldName())) {
                Object rowPk = FaUtils.getRowPk(billList.getCurrentSelectedRowInfo().getPrimaryKeyValue());
                args.setCancel(true);
                FaUtils.showTabForm("gl_voucher", ResManager.loadKDString("凭证", "FaChangeBillListPlugin_1", "fi-fa-formplugin"),
                rowPk, this.getView());
            }
        }
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        Map<String, Object> paramMap = formShowParameter.getCustomParams();
        // An org id passed by the caller is put in the page cache before linkOrgContainerInit
        // runs, since that call receives the same page cache.
        String orgFilterObjId = (String) paramMap.get("org");
        if (orgFilterObjId != null) {
            getPageCache().put("org", orgFilterObjId);
        }

        try {
            // The result is cached under "orgs". An IOException is only logged, so the filter
            // panel still opens without it.
            String jsonString = FaFormUtils.linkOrgContainerInit(getPageCache(), getView(), "org");
            this.getPageCache().put("orgs", jsonString);
        } catch (IOException e) {
            logger.error(ThrowableHelper.toString(e));
        }
        // Permission filtering of the panel uses the same page cache, which is also handed to
        // filterContainerSearchClick.
        FaFormPermissionUtil.filterContainerInitV2(args, getPageCache(), getView().getPageId());

        List<FilterColumn> listFilterColumns = args.getFilterContainerInitEvent().getCommonFilterColumns();
        // A serialized QFilter in the "filter" custom param is split by recombine into its
        // separate clauses, so each changedate clause can be read on its own.
        Object sFilter = paramMap.get("filter");
        QFilter filters;
        QFilter[] filterArray = null;
        if (sFilter != null) {
            filters = QFilter.fromSerializedString(sFilter + "");
            filterArray = filters.recombine();
        }

        for (FilterColumn listFilter : listFilterColumns) {
            CommonFilterColumn commFilter = (CommonFilterColumn) listFilter;
            // Only the changedate column's defaults are changed here.
            if ("changedate".equals(commFilter.getFieldName())) {
                if (sFilter != null) {
                    DateFormat df = new SimpleDateFormat("yyyy-MM-dd");
                    // filterArray is non-null here because sFilter is. Every changedate clause
                    // must hold a Date or the cast fails, and two such clauses give two yyyy-MM-dd
                    // default values in clause order.
                    List clearDateDefValue = Stream.of(filterArray)
                            .filter(v -> v.getProperty().equalsIgnoreCase("changedate"))
                            .map(v -> df.format((Date) v.getValue()))
                            .collect(Collectors.toList());
                    commFilter.setDefaultValues(clearDateDefValue);
                } else {
                    // Without a caller filter, opening with finaccountdate "ismainpage" clears the
                    // date default to an empty string; any other value leaves the configured
                    // default.
                    String finaccountdate = (String) paramMap.get("finaccountdate");
                    if (StringUtils.isNotEmpty(finaccountdate) && finaccountdate.equals("ismainpage")) {
                        commFilter.setDefaultValue("");
                    }
                }

            }
        }
    }

    @Override
    public void filterContainerSearchClick(FilterContainerSearchClickArgs args){
        super.filterContainerSearchClick(args);
        // Delegates to the permission helper, using the page cache filled in filterContainerInit.
        FaFormPermissionUtil.filterContainerSearchClick(args, getPageCache());
    }

    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent e) {
        super.filterContainerBeforeF7Select(e);
        String field = e.getFieldName();
        // The org id, number and name filter columns all limit the F7 to the org ids that
        // getAllEnableBookAndPermissionOrgsV2 returns for fa_change_dept on this page.
        if ("org.id".equals(field) || "org.number".equals(field) || "org.name".equals(field)) {
            List<Long> orgIds = FaPermissionUtils.getAllEnableBookAndPermissionOrgsV2(this.getView().getPageId(),"fa_change_dept");
            e.getQfilters().add(new QFilter("id","in",orgIds));
        }

    }
    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        Object sFilter = getView().getFormShowParameter().getCustomParams().get("filter");
        // A caller-supplied "filter" is added on every query, so refreshes and searches stay
        // inside it.
        if (sFilter != null) {
            e.getQFilters().add(QFilter.fromSerializedString(sFilter + ""));
        } else {
            List<QFilter> qFilters = e.getQFilters();
            String notFirst = getPageCache().get("notFirst");
            // Without one, defortFilter is applied only on the first query, and storing notFirst
            // "1" stops later refreshes from adding it again. notFirst is set only when
            // defortFilter is non-empty, so with no default this check runs each time without
            // effect.
            if (notFirst == null || !notFirst.equals("1")) {
                FormShowParameter formShowParameter = getView().getFormShowParameter();
                Map<String, Object> paramMap = formShowParameter.getCustomParams();
                String defortfilter = (String) paramMap.get("defortFilter");
                if (defortfilter != null && defortfilter.length() > 0) {
                    qFilters.add(QFilter.fromSerializedString(defortfilter));
                    getPageCache().put("notFirst", "1");
                }
            }
        }
    }
    @Override
    public void beforeQueryOfExport(BeforeQueryOfExportEvent e) {
        super.beforeQueryOfExport(e);
        String selectFields = e.getSelectFields();
        // The card ids are added to the export query because afterQueryOfExport reads realcard1_id
        // and fincard1_id from each entry to find the card that holds an item-class type.
        selectFields = selectFields + ",fieldentry.fincard1_id,fieldentry.realcard1_id,";
        e.setSelectFields(selectFields);
    }

    /**
     * Rewrites exported entries in three passes. The first resolves item-class values whose type
     * is stored on a sibling entry and gathers those whose type must come from a card. The second
     * resolves the card-typed ones in bulk. The third replaces every field key with its display
     * name and formats before and after values through parseValue. The first pass must run before
     * the third, because it reads a type entry's raw aftervalue, which the third pass turns into
     * display text.
     */
    public void afterQueryOfExport(AfterQueryOfExportEvent e) {
        DynamicObject[] queryValues = e.getQueryValues();

        // Org ids are gathered per bill so getChangeEmptyParam returns one flag per org; a true
        // flag turns a zero id into an empty value.
        List<Long> orgIdList = Arrays.stream(queryValues).map(v -> v.getLong(Fa.id("org"))).collect(Collectors.toList());
        Map<Long, Boolean> changeEmptyParam = SystemParamHelper.getChangeEmptyParam(orgIdList);

        // 来源是卡片事物类型的
        List<DynamicObject> typeFromCardRows = new ArrayList<>(20);
        // 来源是卡片事物类型的明细id
        List<Long> typeFromCardEntries = new ArrayList<>();
        Set<Long> realCardIds = new HashSet<>();
        Set<Long> finCardIds = new HashSet<>();

        for (DynamicObject queryValue : queryValues) {
            DynamicObjectCollection fieldentries = queryValue.getDynamicObjectCollection("fieldentry");
            for (DynamicObject fieldentry : fieldentries) {
                String field = fieldentry.getString("field");
                Tuple<IDataEntityProperty, Boolean> fieldTuple = FaChangeBillUtils.parseField(field);
                IDataEntityProperty prop = fieldTuple.item1;
                // Only item-class entries are handled in this pass; all others wait for the final
                // loop.
                if (prop instanceof ItemClassProp) {
                    // 事物类型
                    ItemClassProp itemClassProp = ((ItemClassProp) prop);
                    String typePropName = itemClassProp.getTypePropName();
                    //先找事物类型
                    String baseEntityId = "";
                    // This key leaves out the entry id, giving "realcard-depreuse-typeProp", for
                    // example "101-7-tp" for card 101 and depreuse 7. The inner loop searches this
                    // bill's entries for one whose property name gives the same key, that is, the
                    // entry that changed the type.
                    String key = genItemClassMapKey(fieldentry, typePropName, false);
                    // 根据 事物类型
                    for (DynamicObject cpFieldEntry : fieldentries) {
                        String cpField = cpFieldEntry.getString("field");
                        Tuple<IDataEntityProperty, Boolean> cpFieldTuple = FaChangeBillUtils.parseField(cpField);
                        IDataEntityProperty cpProp = cpFieldTuple.item1;
                        String cpKey = genItemClassMapKey(cpFieldEntry, cpProp.getName(), false);
                        if (cpKey.equals(key)) {
                            // The first match wins, and its aftervalue is the type's entity id
                            // used to look up the value.
                            baseEntityId = cpFieldEntry.getString("aftervalue");
                            break;
                        }
                    }

                    // No entry in this bill changed the type, so the type must be read from the
                    // card. The field key's first segment picks the real or the financial card.
                    if (StringUtils.isEmpty(baseEntityId)) {
                        String[] split = field.split("\\.");
                        if ("fa_card_real".equals(split[0])) {
                            long realCard = fieldentry.getLong("realcard1_id");
                            realCardIds.add(realCard);
                        } else {
                            long finCard = fieldentry.getLong("fincard1_id");
                            finCardIds.add(finCard);
                        }
                        // A bill with several such entries is listed once, and the entry ids mark
                        // which entries the second pass rewrites.
                        if (!typeFromCardRows.contains(queryValue)) {
                            typeFromCardRows.add(queryValue);
                        }
                        //哪个entry来源是卡片
                        typeFromCardEntries.add(Long.valueOf(fieldentry.getPkValue().toString()));

                    } else {
                        // The aftervalue must parse as a long. When the org's flag is set, 0
                        // becomes null instead of being looked up.
                        long rawValue = Long.parseLong(fieldentry.getString("aftervalue"));
                        boolean changeNo = changeEmptyParam.get(queryValue.getLong(Fa.id("org"))).booleanValue();
                        if (changeNo && rawValue == 0L) {
                            fieldentry.set("aftervalue", null);
                        } else {
                            DynamicObject dobj = BusinessDataServiceHelper.loadSingleFromCache(rawValue, baseEntityId, "id,name");
                            if (dobj == null) {
                                // A missing record aborts the whole export with a message naming
                                // the id and the field.
                                throw new KDBizException(String.format(ResManager.loadKDString("找不到编码为%1$s的%2$s。", "FaChangeBillListPlugin_2", "fi-fa-formplugin"), rawValue, prop.getDisplayName()));
                            }
                            fieldentry.set("aftervalue", dobj.get("name").toString());
                        }
                    }
                }
            }
        }

        // Cards are loaded in one batch per card type, and only when needed. Otherwise the maps
        // stay null, which the second pass checks.
        Map<Object, DynamicObject> realCardMap = null;
        if (realCardIds.size() > 0) {
            realCardMap = BusinessDataServiceHelper.loadFromCache(
                    realCardIds.toArray(new Object[0]), MetadataServiceHelper.getDataEntityType("fa_card_real"));
        }
        Map<Object, DynamicObject> finCardMap = null;
        if (finCardIds.size() > 0) {
            finCardMap = BusinessDataServiceHelper.loadFromCache(
                    finCardIds.toArray(new Object[0]), MetadataServiceHelper.getDataEntityType("fa_card_fin"));
        }

        Map<String, Map<Long, String>> baseDataNameMap = new HashMap<>(20);
        for (DynamicObject queryValue : typeFromCardRows) {
            DynamicObjectCollection fieldentries = queryValue.getDynamicObjectCollection("fieldentry");
            for (DynamicObject fieldentry : fieldentries) {
                Object pkValue = fieldentry.getPkValue();
                // Skips entries of the same bill that were resolved in the first pass or are not
                // item-class entries.
                if (!typeFromCardEntries.contains(pkValue)) {
                    continue;
                }
                String field = fieldentry.getString("field");
                Tuple<IDataEntityProperty, Boolean> fieldTuple = FaChangeBillUtils.parseField(field);
                IDataEntityProperty prop = fieldTuple.item1;
                if (!(prop instanceof ItemClassProp)) {
                    continue;
                }
                ItemClassProp itemClassProp = (ItemClassProp) prop;
                String typePropName = itemClassProp.getTypePropName();
                // The property's parent entity name decides whether the real or the financial card
                // map supplies the type, which is read from the card field named by typePropName.
                String billName = itemClassProp.getParent().getExtendName();
                String entityId = null;
                if (realCardMap != null && "fa_card_real".equals(billName)) {
                    Long realcard = fieldentry.getLong("realcard1_id");
                    entityId = realCardMap.get(realcard).getString(typePropName);
                } else if (finCardMap != null && "fa_card_fin".equals(billName)) {
                    Long fincard = fieldentry.getLong("fincard1_id");
                    entityId = finCardMap.get(fincard).getString(typePropName);
                }
                // If the card has no type, the raw ids stay in place.
                if (StringUtils.isEmpty(entityId)) {
                    continue;
                }
                // 获取 变更后的基础资料
                long aftDataId = fieldentry.getLong("aftervalue");
                String aftBaseDataName = getRowBaseDataName(baseDataNameMap, entityId, aftDataId);
                fieldentry.set("aftervalue", aftBaseDataName);
                // 变更前的基础资料
                if (fieldentry.containsProperty("beforevalue")) {
                    long befDataId = fieldentry.getLong("beforevalue");
                    String befBaseDataName = getRowBaseDataName(baseDataNameMap, entityId, befDataId);
                    fieldentry.set("beforevalue", befBaseDataName);
                }
            }
        }

        //其余 字段数据处理
        for (DynamicObject queryValue : queryValues) {
            // Final pass over every entry of every bill, including those already resolved.
            // parseValue returns item-class values unchanged, so the names set above survive.
            long orgId = queryValue.getLong(Fa.id("org"));
            DynamicObjectCollection fieldentries = queryValue.getDynamicObjectCollection("fieldentry");
            for (DynamicObject fieldentry : fieldentries) {
                String field = fieldentry.getString("field");
                Tuple<IDataEntityProperty, Boolean> fieldTuple = FaChangeBillUtils.parseField(field);
                IDataEntityProperty prop = fieldTuple.item1;

                // The field key is replaced only after parseField has read it; from here on the
                // entry shows the display name.
                fieldentry.set("field", prop.getDisplayName());

                String afterValue = parseValue(fieldentry.getString("aftervalue"), prop, changeEmptyParam.get(orgId).booleanValue());
                fieldentry.set("aftervalue", afterValue);
                if (fieldentry.containsProperty("beforevalue")) {
                    String befValue = parseValue(fieldentry.getString("beforevalue"), prop, changeEmptyParam.get(orgId).booleanValue());
                    fieldentry.set("beforevalue", befValue);
                }
            }
        }
    }

    /**
     * Formats one export value by property kind. Empty and item-class values pass through. An
     * item-class type value is an entity number, shown as "display name(number)". A base-data
     * value is an id, replaced by the record's name, or by null when changeNo is set and the id is
     * 0. With changeNo false, id "0" is still looked up, and a missing record throws
     * KDBizException. All other kinds are returned as stored.
     */
    private String parseValue(String rawValue, IDataEntityProperty prop, boolean changeNo) {
        if (StringUtils.isEmpty(rawValue)) {
            return rawValue;
        } else if (prop instanceof ItemClassProp) {
            return rawValue;
        } else if (prop instanceof ItemClassTypeProp) {
            MainEntityType type = EntityMetadataCache.getDataEntityType(rawValue);
            String displayName = type.getDisplayName().getLocaleValue();
            return displayName + "(" + rawValue + ")";
        } else if (prop instanceof BasedataProp) {
            BasedataProp basedataProp = (BasedataProp) prop;
            DynamicObjectType type = basedataProp.getDynamicComplexPropertyType();
            String entityName = type.getName();
            long id = Long.parseLong(rawValue);
            if (changeNo && id == 0L) {
                return null;
            } else {
                DynamicObject dobj = BusinessDataServiceHelper.loadSingle(entityName, "id,name", new QFilter[]{new QFilter("id", "=", Long.valueOf(id))});
                if (dobj == null) {
                    throw new KDBizException(String.format(ResManager.loadKDString("找不到编码为%1$s的%2$s。", "FaChangeBillListPlugin_2", "fi-fa-formplugin"), rawValue, type.getDisplayName()));
                } else {
                    return dobj.get("name").toString();
                }
            }
        } else {
            return rawValue;
        }

    }

    /**
     * Returns the name of record dataId in entityId, caching names per entity in baseDataNameMap
     * across the caller's loop. An empty entity, a null id or id 0 gives null. A record that is
     * not found yields the id as text and is not cached, so it is looked up again next time. For
     * example, entity E with id 55 loads once and its name is stored under E and 55; the next call
     * for that pair reads the map.
     */
    private static String getRowBaseDataName(Map<String, Map<Long, String>> baseDataNameMap, String entityId, Long dataId) {
        if (StringUtils.isEmpty(entityId) || dataId == null || dataId.equals(0L)) {
            return null;
        }
        String baseDataName = dataId.toString();
        // All three branches do the same load and store; they differ only in whether the
        // per-entity map already exists.
        if (baseDataNameMap.containsKey(entityId)) {
            Map<Long, String> nameMap = baseDataNameMap.get(entityId);
            if (nameMap == null) {
                nameMap = new HashMap<>(20);
                baseDataNameMap.put(entityId, nameMap);
                DynamicObject befObj = BusinessDataServiceHelper.loadSingleFromCache(dataId, entityId);
                if (befObj != null) {
                    baseDataName = befObj.getString("name");
                    nameMap.put(dataId, baseDataName);
                }
            } else {
                if (!nameMap.containsKey(dataId)) {
                    DynamicObject befObj = BusinessDataServiceHelper.loadSingleFromCache(dataId, entityId);
                    if (befObj != null) {
                        baseDataName = befObj.getString("name");
                        nameMap.put(dataId, baseDataName);
                    }
                } else {
                    baseDataName = nameMap.get(dataId);
                }
            }
        } else {
            Map<Long, String> nameMap = new HashMap<>(20);
            baseDataNameMap.put(entityId, nameMap);
            DynamicObject befObj = BusinessDataServiceHelper.loadSingleFromCache(dataId, entityId);
            if (befObj != null) {
                baseDataName = befObj.getString("name");
                nameMap.put(dataId, baseDataName);
            }
        }
        return baseDataName;
    }

    /**
     * Builds the key that pairs an item-class entry with the entry that changed its type: the
     * optional row id, then realcard1_id and depreuse1_id, then the property name. For example, id
     * 9, card 101, depreuse 7 and key "tp" give "9-101-7-tp" with containsId and "101-7-tp"
     * without. Two entries match only if they share card and depreuse and the type entry's
     * property name equals the item-class property's typePropName.
     */
    private static String genItemClassMapKey(DynamicObject row, String fieldKey, boolean containsId) {
        StringBuilder key = new StringBuilder();
        if (containsId) {
            key.append(row.getLong("id")).append("-");
        }
        key.append(row.getLong("realcard1_id")).append("-");
        key.append(row.getLong("depreuse1_id")).append("-");
        key.append(fieldKey);
        return key.toString();
    }

    /**
     * Data provider for the list. It widens the queried columns with the change-detail fields and,
     * for each page, rewrites field keys and before and after values as display text. Base-data
     * names and card lookups are batched per page, so pairing and caching cover only rows on the
     * same page.
     */
    private static class ChangeBillListDataProvider extends ListDataProvider {

        @Override
        public void setListFields(List<ListField> listFields) {
            // 补充变更明细展示所需的字段
            List<String> allEntityNames = listFields.stream()
                    .map(ListField::getEntityName).filter(t -> StringUtils.isNotEmpty(t))
                    .distinct().collect(Collectors.toList());
            if (!allEntityNames.contains("fieldentry")) {
                super.setListFields(listFields);
                return;
            }
            // basecurrency1 is always added, because amount formatting reads the entry's base
            // currency for precision and sign.
            ListField e = new ListField("basecurrency1");
            e.setFieldName("fieldentry.basecurrency1");
            listFields.add(e);

            // Field names are collected after basecurrency1 is added, and the checks below add a
            // column only when the list lacks it.
            Set<String> hasField = new HashSet<>(listFields.size());
            for (ListField field : listFields) {
                hasField.add(field.getFieldName());
            }
            if (!hasField.contains("fieldentry.field")) {
                ListField f = new ListField("field");
                f.setFieldName("fieldentry.field");
                listFields.add(f);
            }
            if (!hasField.contains("fieldentry.depreuse1")) {
                ListField f = new ListField("depreuse1");
                f.setFieldName("fieldentry.depreuse1");
                listFields.add(f);
            }
            if (!hasField.contains("fieldentry.beforevalue")) {
                ListField f = new ListField("beforevalue");
                f.setFieldName("fieldentry.beforevalue");
                listFields.add(f);
            }
            if (!hasField.contains("fieldentry.aftervalue")) {
                ListField f = new ListField("aftervalue");
                f.setFieldName("fieldentry.aftervalue");
                listFields.add(f);
            }
            if (!hasField.contains("fieldentry.field")) {
                ListField f = new ListField("field");
                f.setFieldName("fieldentry.field");
                listFields.add(f);
            }
            if (!hasField.contains(Fa.dot("fieldentry", "fincard1"))) {
                ListField f = new ListField("fincard1");
                f.setFieldName(Fa.dot("fieldentry", "fincard1"));
                listFields.add(f);
            }

            super.setListFields(listFields);
        }

        @Override
        public DynamicObjectCollection getData(int start, int limit) {
            final String VOUNCHERNUMBER = "vounchernumber";

            DynamicObjectCollection rows = super.getData(start, limit);

            Map<String, IDataEntityProperty> fieldPropMap = getFieldPropMap(rows);
            Map<String, String> valueNameMap = getChangeFieldValueNameMap(rows, fieldPropMap);

            // 来源是卡片事物类型的
            List<DynamicObject> itemClassRows = new ArrayList<>(10);
            // 单据明细中已有存储事物类型的
            Map<String, String> itemClassEntityBefMap = new HashMap<>();
            Map<String, String> itemClassEntityAftMap = new HashMap<>();
            Map<String, String> itemClassTypeNameMap = new HashMap<>();
            for (DynamicObject row : rows) {
                DataEntityPropertyCollection propertys = row.getDataEntityType().getProperties();
                // Rows from a query without the change-detail field, or with no field key, are
                // returned untouched.
                if (!propertys.containsKey("fieldentry.field")) {
                    continue;
                }
                String fieldName = row.getString("fieldentry.field");
                if (fieldName == null) {
                    continue;
                }

                // A field key naming fa_card_fin marks a financial card change, which decides the
                // currency used for amount values.
                boolean isFinChange = fieldName.contains("fa_card_fin");

                // Runs before the property check, so depreciation usage is cleared even on rows
                // whose field key has no known property.
                showDepreuse(row);
                IDataEntityProperty prop = fieldPropMap.get(fieldName);
                if (prop == null) {
                    continue;
                }
                if (prop instanceof ItemClassProp) {
                    // 来源是卡片事物类型的
                    itemClassRows.add(row);

                } else if (prop instanceof ItemClassTypeProp) {
                    // Item-class type values are entity numbers; empty, "0" or the text "null"
                    // become empty. A real number is recorded under the key built from the row id
                    // and the property name, so handleItemClassRows can find it. It is then shown
                    // as "name(number)", with names cached per page in itemClassTypeNameMap.
                    row.set("fieldentry.field", prop.getDisplayName());

                    String befEntity = row.getString("fieldentry.beforevalue");
                    if (ObjectUtils.isEmpty(befEntity) || "0".equals(befEntity) || "null".equals(befEntity)) {
                        row.set("fieldentry.beforevalue", null);
                    } else {
                        // Recorded before the value is overwritten, so the map keeps the raw
                        // entity number.
                        itemClassEntityBefMap.put(genItemClassMapKey(row, prop.getName(), true), befEntity);
                        if (!itemClassTypeNameMap.containsKey(befEntity)) {
                            DynamicObject entityObj = BusinessDataServiceHelper.loadSingleFromCache(befEntity, "bos_entityobject");
                            itemClassTypeNameMap.put(befEntity, entityObj.getString("name"));
                        }
                        row.set("fieldentry.beforevalue", itemClassTypeNameMap.get(befEntity) + "(" + befEntity + ")");
                    }

                    String aftEntity = row.getString("fieldentry.aftervalue");
                    if (ObjectUtils.isEmpty(aftEntity) || "0".equals(aftEntity) || "null".equals(aftEntity)) {
                        row.set("fieldentry.aftervalue", null);
                    } else {
                        itemClassEntityAftMap.put(genItemClassMapKey(row, prop.getName(), true), aftEntity);
                        if (!itemClassTypeNameMap.containsKey(aftEntity)) {
                            DynamicObject entityObj = BusinessDataServiceHelper.loadSingle(aftEntity, "bos_entityobject");
                            itemClassTypeNameMap.put(aftEntity, entityObj.getString("name"));
                        }
                        row.set("fieldentry.aftervalue", itemClassTypeNameMap.get(aftEntity) + "(" + aftEntity + ")");
                    }

                } else {
                    row.set("fieldentry.field", prop.getDisplayName());
                    // 变更前
                    row.set("fieldentry.beforevalue", parseValue(row.getString("fieldentry.beforevalue"), prop, row, valueNameMap, isFinChange));
                    // 变更后
                    row.set("fieldentry.aftervalue", parseValue(row.getString("fieldentry.aftervalue"), prop, row, valueNameMap, isFinChange));
                }
            }

            // Runs after all type entries on the page are recorded in the two maps.
            handleItemClassRows(itemClassRows, itemClassEntityBefMap, itemClassEntityAftMap);

            return rows;
        }

        /**
         * Maps each distinct field key on the page to its card property, resolving each key once.
         * Keys with no matching property are left out, which makes getData skip those rows.
         */
        private Map<String, IDataEntityProperty> getFieldPropMap(DynamicObjectCollection rows) {
            Map<String, IDataEntityProperty> resultMap = new HashMap<>(4);

            for (DynamicObject row : rows) {
                DataEntityPropertyCollection propertys = row.getDataEntityType().getProperties();
                if (propertys.containsKey("fieldentry.field")) {
                    String fieldName = row.getString("fieldentry.field");
                    if (fieldName == null) {
                        continue;
                    }
                    if (resultMap.containsKey(fieldName)) {
                        continue;
                    }
                    IDataEntityProperty prop = getProperty(fieldName);
                    if (prop != null) {
                        resultMap.put(fieldName, prop);
                    }
                }
            }
            return resultMap;
        }

        /**
         * Batches base-data name lookups for the page. Ids in before and after values are grouped
         * by the referenced entity, and each entity is loaded once with its id and name property.
         * Keys are "entity_id", matching the key parseValue builds. For example, two rows
         * referencing entity E with ids 3 and 5 cause one query with id in {3, 5} and give keys
         * "E_3" and "E_5".
         */
        private Map<String, String> getChangeFieldValueNameMap(DynamicObjectCollection rows, Map<String, IDataEntityProperty> fieldPropMap) {
            Map<String, Set<Long>> changeFieldIdsMap = new HashMap<>(8);
            Map<String, String> nameFieldMap = new HashMap<>(8);
            Map<String, String> resultMap = new HashMap<>(8);

            for (DynamicObject row : rows) {
                DataEntityPropertyCollection propertys = row.getDataEntityType().getProperties();
                if (!propertys.containsKey("fieldentry.field")) {
                    continue;
                }
                String fieldName = row.getString("fieldentry.field");
                if (fieldName == null) {
                    continue;
                }

                IDataEntityProperty prop = fieldPropMap.get(fieldName);
                if (null == prop || !(prop instanceof BasedataProp)) {
                    continue;
                }

                BasedataProp basedataProp = (BasedataProp) prop;
                DynamicObjectType type = basedataProp.getDynamicComplexPropertyType();
                String entityName = type.getName();
                // The name property is taken from the referenced entity type, so the display
                // column can differ per entity.
                String displayProp = ((RefEntityType) type).getNameProperty();
                nameFieldMap.putIfAbsent(entityName, displayProp);

                Set<Long> idSet = changeFieldIdsMap.get(entityName);
                if (null == idSet) {
                    idSet = new HashSet<>(8);
                    changeFieldIdsMap.put(entityName, idSet);
                }

                String beforeValue = row.getString("fieldentry.beforevalue");
                // Empty, "0" and the text "null" are not ids; any other value must parse as a
                // long.
                if (!ObjectUtils.isEmpty(beforeValue) && !"0".equals(beforeValue) && !"null".equals(beforeValue)) {
                    idSet.add(Long.valueOf(beforeValue));
                }
                String afterValue = row.getString("fieldentry.aftervalue");
                if (!ObjectUtils.isEmpty(afterValue) && !"0".equals(afterValue) && !"null".equals(afterValue)) {
                    idSet.add(Long.valueOf(afterValue));
                }
            }

            for (Map.Entry<String, Set<Long>> entry : changeFieldIdsMap.entrySet()) {
                String entityName = entry.getKey();
                Set<Long> fieldIdSet = entry.getValue();

                DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(entityName, Fa.comma("id", nameFieldMap.get(entityName)), new QFilter[]{new QFilter("id", "in", fieldIdSet)});
                for (DynamicObject data : dynamicObjects) {
                    String key = entityName.concat("_").concat(data.getString("id"));
                    String value = data.getString(nameFieldMap.get(entityName));
                    resultMap.put(key, value);
                }
            }
            return resultMap;
        }


        /**
         * Resolves deferred item-class entries. If a type entry on the same page recorded a before
         * or after entity for the row's key, each value is looked up in its own entity. Otherwise
         * the type is read from the card; card ids are gathered first so each card type loads in
         * one batch, and then before and after values share the card's entity. Rows left
         * unresolved keep their raw ids.
         */
        private void handleItemClassRows(List<DynamicObject> itemClassRows, Map<String, String> itemClassEntityBefMap, Map<String, String> itemClassEntityAftMap) {
            if (itemClassRows.size() == 0) {
                return;
            }

            Map<String, Map<Long, String>> baseDataNameMap = new HashMap<>(20);
            // 来源是卡片事物类型的
            List<DynamicObject> typeFromCardRows = new ArrayList<>(20);
            Set<Long> realCardIds = new HashSet<>();
            Set<Long> finCardIds = new HashSet<>();
            for (DynamicObject row : itemClassRows) {
                String fieldName = row.getString("fieldentry.field");
                IDataEntityProperty prop = getProperty(fieldName);
                if (prop == null) {
                    continue;
                }
                // 事物类型
                ItemClassProp itemClassProp = ((ItemClassProp) prop);
                String typePropName = itemClassProp.getTypePropName();
                // 根据 事物类型
                String key = genItemClassMapKey(row, typePropName, true);
                String befEntityId = itemClassEntityBefMap.get(key);
                String aftEntityId = itemClassEntityAftMap.get(key);
                // The card supplies the type only when neither a before nor an after type was
                // recorded. If only one was recorded, the other value resolves to null, because
                // getRowBaseDataName rejects an empty entity.
                if (StringUtils.isEmpty(befEntityId) && StringUtils.isEmpty(aftEntityId)) {
                    // 事物类型的来源是卡片
                    typeFromCardRows.add(row);
                    String[] split = fieldName.split("\\.");
                    if ("fa_card_real".equals(split[0])) {
                        Long realcard = row.getLong("realcard1_id");
                        realCardIds.add(realcard);
                    } else {
                        Long fincard = row.getLong("fincard1_id");
                        finCardIds.add(fincard);
                    }
                } else {
                    row.set("fieldentry.field", prop.getDisplayName());
                    // 变更前的基础资料
                    Long befDataId = row.getLong("fieldentry.beforevalue");
                    String befBaseDataName = getRowBaseDataName(baseDataNameMap, befEntityId, befDataId);
                    row.set("fieldentry.beforevalue", befBaseDataName);
                    // 变更后的基础资料
                    long aftDataId = row.getLong("fieldentry.aftervalue");
                    String aftBaseDataName = getRowBaseDataName(baseDataNameMap, aftEntityId, aftDataId);
                    row.set("fieldentry.aftervalue", aftBaseDataName);
                }
            }

            Map<Object, DynamicObject> realCardMap = null;
            if (realCardIds.size() > 0) {
                realCardMap = BusinessDataServiceHelper.loadFromCache(
                        realCardIds.toArray(new Object[0]), MetadataServiceHelper.getDataEntityType("fa_card_real"));
            }
            Map<Object, DynamicObject> finCardMap = null;
            if (finCardIds.size() > 0) {
                finCardMap = BusinessDataServiceHelper.loadFromCache(
                        finCardIds.toArray(new Object[0]), MetadataServiceHelper.getDataEntityType("fa_card_fin"));
            }

            for (DynamicObject row : typeFromCardRows) {
                String fieldName = row.getString("fieldentry.field");
                IDataEntityProperty prop = getProperty(fieldName);
                if (prop == null) {
                    continue;
                }
                // The field is renamed before the entity check, so a row whose card has no type
                // still shows the display name but keeps raw ids.
                row.set("fieldentry.field", prop.getDisplayName());
                // 事物类型
                ItemClassProp itemClassProp = ((ItemClassProp) prop);
                String typePropName = itemClassProp.getTypePropName();
                String[] split = fieldName.split("\\.");

                String entityId = null;
                // The real card map is used for keys starting with fa_card_real; any other row
                // falls to the financial card map when one was loaded.
                if (realCardMap != null && "fa_card_real".equals(split[0])) {
                    Long realcard = row.getLong("realcard1_id");
                    entityId = realCardMap.get(realcard).getString(typePropName);
                } else if (finCardMap != null) {
                    Long fincard = row.getLong("fincard1_id");
                    entityId = finCardMap.get(fincard).getString(typePropName);
                }
                if (StringUtils.isEmpty(entityId)) {
                    continue;
                }
                // 变更前的基础资料
                Long befDataId = row.getLong("fieldentry.beforevalue");
                String befBaseDataName = getRowBaseDataName(baseDataNameMap, entityId, befDataId);
                row.set("fieldentry.beforevalue", befBaseDataName);
                // 变更后的基础资料
                long aftDataId = row.getLong("fieldentry.aftervalue");
                String aftBaseDataName = getRowBaseDataName(baseDataNameMap, entityId, aftDataId);
                row.set("fieldentry.aftervalue", aftBaseDataName);
            }
        }

        /**
         * Clears the depreciation usage column on rows whose field key does not start with
         * fa_card_fin, so only financial card changes show it. Callers pass rows with a non-null
         * field key.
         */
        void showDepreuse(DynamicObject row) {
            String fieldName = row.getString("fieldentry.field");
            if (!fieldName.isEmpty()) {
                String[] fieldArr = fieldName.split("\\.");
                if (!fieldArr[0].equals("fa_card_fin")) {
                    row.set("fieldentry.depreuse1", null);
                }
            }
        }

        /**
         * Formats one list value by property kind. Base-data values come from the page's
         * prefetched valueNameMap, and give null when empty, "0", "null" or not found there.
         */
        private String parseValue(String rawValue, IDataEntityProperty prop, DynamicObject row, Map<String, String> valueNameMap, boolean isFinChange) {
            if (prop instanceof BasedataProp) {
                if (ObjectUtils.isEmpty(rawValue) || "0".equals(rawValue) || "null".equals(rawValue)) {
                    return null;
                }
                BasedataProp basedataProp = (BasedataProp) prop;
                DynamicObjectType type = basedataProp.getDynamicComplexPropertyType();
                String entityName = type.getName();
                String key = entityName.concat("_").concat(rawValue);
                return valueNameMap.get(key);
            } else if (prop instanceof AmountProp) {
                if (StringUtils.isEmpty(rawValue)) {
                    return rawValue;
                }
                // Amounts use the entry's base currency. For financial card changes, the currency
                // is instead read from the card field that controls this amount, when the card is
                // present.
                DynamicObject currency = row.getDynamicObject("fieldentry.basecurrency1");
                if (isFinChange) {
                    // 财务卡片的金额字段取其控制的币别字段
                    String currencyFieldName = ((AmountProp) prop).getControlPropName();
                    DynamicObject finCard = row.getDynamicObject(Fa.dot("fieldentry", "fincard1"));
                    if (finCard != null) {
                        currency = finCard.getDynamicObject(currencyFieldName);
                    }
                }
                // Without a currency, two decimals and no sign are used. The pattern gets a point
                // and one zero per decimal place: precision 2 gives ",###,##0.00", so "1234.5"
                // with sign S becomes "S1,234.50", while precision 0 gives ",###,##0" with no
                // point. DecimalFormat rounds extra digits half-even.
                int amtprecision = 2;
                String sign = "";
                if (currency != null) {
                    amtprecision = currency.getInt("amtprecision");
                    sign = currency.getString("sign");
                }
                StringBuilder fmtSb = new StringBuilder(",###,##0");
                for (int i = 0; i < amtprecision; i++) {
                    if (i == 0) {
                        fmtSb.append('.');
                    }
                    fmtSb.append('0');
                }
                DecimalFormat df = new DecimalFormat(fmtSb.toString());
                return sign + df.format(new BigDecimal(rawValue));
            } else if (prop instanceof BooleanProp) {
                // A stored "1" shows the localized yes text; any other value shows no.
                Boolean value = rawValue.equals("1");
                return value ? ResManager.loadKDString("是", "FaChangeBillListPlugin_3", "fi-fa-formplugin") : ResManager.loadKDString("否", "FaChangeBillListPlugin_4", "fi-fa-formplugin");
            } else {
                // A zero preusingamount is shown empty; other values are returned as stored.
                if ("preusingamount".equals(prop.getName()) && new BigDecimal(rawValue).compareTo(BigDecimal.ZERO) == 0) {
                    return null;
                }
                return rawValue;
            }
        }


        /**
         * Finds a card property from a field key of the form "entity.property". The first segment
         * chooses fa_card_real, ignoring case, and every other prefix uses fa_card_fin. The second
         * segment is matched case-insensitively against property names, and the key must have one.
         * Returns null when no property matches.
         */
        private IDataEntityProperty getProperty(String fieldName) {
            String[] split = fieldName.split("\\.");
            DataEntityPropertyCollection props = null;
            if ("fa_card_real".equalsIgnoreCase(split[0])) {
                MainEntityType realType = EntityMetadataCache.getDataEntityType("fa_card_real");
                props = realType.getProperties();
            } else {
                MainEntityType finType = EntityMetadataCache.getDataEntityType("fa_card_fin");
                props = finType.getProperties();
            }

            for (IDataEntityProperty prop : props) {
                if (split[1].equalsIgnoreCase(prop.getName())) {
                    return prop;
                }
            }

            return null;
        }
    }
}
