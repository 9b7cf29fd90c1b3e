// Stand-in for the host platform (kd.bos): the view of an open list: its filter panel, filters, rows and selection.
// The list's columns and filter columns come from the metadata's "list" section:
// {"columns": ["billno", {"key": "amt", "field": "entry.amt", "summary": 1}], "filters": ["org.id"], "schemeFilters": [],
//  "fastFilters": [], "entry": "<entry whose row id a selected row carries>", "subEntry": "<entry.subentry, likewise>",
//  "entity": "<entity listed, if not the form>"}.
package kd.bos.mvc.list;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListField;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.filter.FilterKeyValueCollections;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.entity.property.OrgProp;
import kd.bos.form.field.ComboItem;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.filter.FilterContainer;
import kd.bos.filter.FilterContainerFilterValues;
import kd.bos.filter.SchemeFilterColumn;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.SearchClickEvent;
import kd.bos.form.events.AfterQueryOfExportEvent;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeQueryOfExportEvent;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerInitEvent;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.ListColumnCompareTypesSetEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.list.BeforeCreateListColumnsArgs;
import kd.bos.list.BillList;
import kd.bos.list.ControlFilters;
import kd.bos.list.DecimalListColumn;
import kd.bos.list.IListColumn;
import kd.bos.list.IListView;
import kd.bos.list.ListColumn;
import kd.bos.list.ListColumnCompareType;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public class ListView extends FormView implements IListView {

    private static final String FILTER_CACHE = "filtercontainerap_cachedFilterValues";

    private final List<IListColumn> columns = new ArrayList<>();
    private final BeforeCreateListColumnsArgs columnsArgs = new BeforeCreateListColumnsArgs(columns);
    private Map<String, List<Object>> filterValues = new LinkedHashMap<>();
    private final ListSelectedRowCollection selected = new ListSelectedRowCollection();
    private ListSelectedRowCollection pressedWith = new ListSelectedRowCollection();
    private DynamicObjectCollection rows = new DynamicObjectCollection();
    private final List<String> comboFields = new ArrayList<>();

    public ListView(FormShowParameter showParameter) {
        super(showParameter, "list");
    }

    private JSONObject listMeta() {
        String formId = showParameter.getFormId();
        JSONObject list = rawMetadata(EntityMetadataCache.exists(formId) ? formId : entityId()).getJSONObject("list");
        return list == null ? new JSONObject() : list;
    }

    @Override
    protected String entityId() {
        JSONObject list = rawMetadata(showParameter.getFormId()).getJSONObject("list");
        if (list != null && list.getString("entity") != null) {
            return list.getString("entity");
        }
        String billFormId = showParameter instanceof ListShowParameter ? ((ListShowParameter) showParameter).getBillFormId() : null;
        return billFormId != null ? billFormId : showParameter.getFormId();
    }

    public String getEntityTypeId() {
        return entityId();
    }

    public String getBillFormId() {
        return entityId();
    }

    public BeforeCreateListColumnsArgs getListColumnsArgs() {
        return columnsArgs;
    }

    public ControlFilters getControlFilters() {
        return new ControlFilters(filterValues);
    }

    @Override
    public ListSelectedRowCollection getSelectedRows() {
        return selected;
    }

    @Override
    public ListSelectedRowCollection getCurrentListAllRowCollection() {
        ListSelectedRowCollection all = new ListSelectedRowCollection();
        for (int i = 0; i < rows.size(); i++) {
            all.add(selectedRow(i));
        }
        return all;
    }

    private ListSelectedRow selectedRow(int i) {
        DynamicObject row = rows.get(i);
        ListSelectedRow r = new ListSelectedRow(row.get("id"));
        String entry = listMeta().getString("entry");
        if (entry != null && row.containsProperty(entry + ".id")) {
            r.setEntryPrimaryKeyValue(row.get(entry + ".id"));
        }
        String subEntry = listMeta().getString("subEntry");
        if (subEntry != null && row.containsProperty(subEntry + ".id")) {
            r.setSubEntryPrimaryKeyValue(row.get(subEntry + ".id"));
        }
        for (String name : new String[] {"billno", "number"}) {
            if (r.getNumber() == null && row.containsProperty(name)) {
                r.setNumber(row.getString(name));
            }
        }
        r.setRowKey(i);
        return r;
    }

    // ---- opening: filter panel, then rows ----

    @Override
    protected void beforeBind() {
        JSONArray cols = listMeta().getJSONArray("columns");
        if (cols == null) {
            cols = new JSONArray();
            for (String name : new String[] {"billno", "number", "name", "billstatus"}) {
                if (model.getDataEntityType().getProperty(name) != null) {
                    cols.add(name);
                }
            }
        }
        for (Object c : cols) {
            JSONObject col = c instanceof JSONObject ? (JSONObject) c : new JSONObject();
            String key = c instanceof JSONObject ? col.getString("key") : c.toString();
            String field = col.getString("field") == null ? key : col.getString("field");
            IDataEntityProperty p = model.getDataEntityType().getAllFields().get(field);
            boolean number = p instanceof DynamicProperty && ((DynamicProperty) p).getPropertyType() == BigDecimal.class;
            columns.add(number ? new DecimalListColumn(key, field, col.getIntValue("summary")) : new ListColumn(key, field, col.getIntValue("summary")));
        }
        FilterContainerInitEvent init = new FilterContainerInitEvent(getControl("filtercontainerap"),
                filterColumns("filters", false), filterColumns("schemeFilters", true), filterColumns("fastFilters", false));
        FilterContainerInitArgs args = new FilterContainerInitArgs(init);
        fire(AbstractListPlugin.class, p -> p.filterContainerInit(args));
        filterValues = new LinkedHashMap<>();
        for (List<FilterColumn> group : List.of(init.getCommonFilterColumns(), init.getSchemeFilterColumns(), init.getFastFilterColumns())) {
            for (FilterColumn column : group) {
                log(column.toString());
                if (!column.getComboItems().isEmpty()) {
                    comboFields.add(column.getFieldName());
                }
                if (!column.getStartValues().isEmpty()) {
                    filterValues.put(column.getFieldName(), column.getStartValues());
                }
            }
        }
        cacheFilterValues("customfilter");
    }

    private List<FilterColumn> filterColumns(String key, boolean scheme) {
        List<FilterColumn> result = new ArrayList<>();
        JSONArray names = listMeta().getJSONArray(key);
        for (Object name : names == null ? new JSONArray() : names) {
            FilterColumn column = scheme ? new SchemeFilterColumn(name.toString()) : new CommonFilterColumn(name.toString());
            column.getComboItems().addAll(choices(name.toString()));
            result.add(column);
        }
        return result;
    }

    /** The choices a filter column offers by itself: a combo field's items, or the rows of a (non-org) base data field, by id. */
    private List<ComboItem> choices(String field) {
        List<ComboItem> items = new ArrayList<>();
        Map<String, IDataEntityProperty> fields = model.getDataEntityType().getAllFields();
        IDataEntityProperty p = fields.get(field);
        if (p instanceof ComboProp) {
            for (ValueMapItem v : ((ComboProp) p).getComboItems()) {
                items.add(comboItem(v.getValue(), v.getName().toString()));
            }
            return items;
        }
        IDataEntityProperty ref = field.contains(".") ? fields.get(field.substring(0, field.indexOf('.'))) : null;
        if (ref instanceof BasedataProp && !(ref instanceof OrgProp) && !(ref instanceof ItemClassProp)
                && field.matches("[^.]+\\.(id|name|number)")) {
            String entity = ((BasedataProp) ref).getBaseEntityId();
            boolean named = EntityMetadataCache.getDataEntityType(entity).getProperty("name") != null;
            boolean numbered = EntityMetadataCache.getDataEntityType(entity).getProperty("number") != null;
            for (DynamicObject row : QueryServiceHelper.query(entity, "id" + (named ? ",name" : ""), null, numbered ? "number" : "id")) {
                items.add(comboItem(row.getString("id"), named ? row.getString("name") : row.getString("id")));
            }
        }
        return items;
    }

    private static ComboItem comboItem(String value, String caption) {
        ComboItem item = new ComboItem();
        item.setValue(value);
        item.setCaption(new LocaleString(caption));
        return item;
    }

    @Override
    protected void afterBind() {
        refresh();
    }

    private List<Map<String, List<Object>>> filterValuesList() {
        List<Map<String, List<Object>>> list = new ArrayList<>();
        filterValues.forEach((field, values) -> {
            Map<String, List<Object>> m = new LinkedHashMap<>();
            m.put("FieldName", new ArrayList<>(List.of(field)));
            m.put("Value", new ArrayList<>(values));
            m.put("Compare", new ArrayList<>(List.of("67")));
            list.add(m);
        });
        return list;
    }

    private void cacheFilterValues(String panel) {
        pageCache.put(FILTER_CACHE, new FilterContainerFilterValues(new FilterKeyValueCollections(panel, filterValuesList())).serialize());
    }

    /** The user searches in the filter panel with the given values (field to values). */
    public void search(Map<String, List<Object>> values, String panel) {
        filterValues = new LinkedHashMap<>();
        values.forEach((f, v) -> filterValues.put(f, v.stream().map(x -> x == null ? null : x.toString()).collect(Collectors.toList())));
        cacheFilterValues(panel);
        Map<String, List<Map<String, List<Object>>>> panels = new LinkedHashMap<>();
        panels.put(panel, filterValuesList());
        FilterContainerSearchClickArgs args = new FilterContainerSearchClickArgs(new SearchClickEvent(getControl("filtercontainerap"), panels));
        fire(AbstractListPlugin.class, p -> p.filterContainerSearchClick(args));
        refresh();
    }

    private static Object filterValue(String field, Object v) {
        String text = v == null ? "" : v.toString();
        if ((field.endsWith("id") || field.endsWith("_id")) && text.matches("-?\\d+")) {
            return Long.valueOf(text);
        }
        return "true".equals(text) || "false".equals(text) ? Boolean.valueOf(text) : v;
    }

    /** The list's filters: its filter panel's values (the main org's apart), what it was shown with, and the plug-ins' setFilter. */
    private SetFilterEvent filters() {
        List<QFilter> qFilters = new ArrayList<>();
        QFilter mainOrg = null;
        String org = model.getDataEntityType().getMainOrg();
        for (Map.Entry<String, List<Object>> e : filterValues.entrySet()) {
            String key = idField(e.getKey());
            List<Object> values = e.getValue().stream().filter(v -> v != null && !"".equals(v))
                    .map(v -> filterValue(key, v)).collect(Collectors.toList());
            if (values.isEmpty()) {
                continue;
            }
            if (org != null && (key.equals(org + ".id") || key.equals(org))) {
                mainOrg = new QFilter(key, "in", values);
            } else {
                qFilters.add(values.size() == 1 ? new QFilter(key, "=", values.get(0)) : new QFilter(key, "in", values));
            }
        }
        String orderBy = null;
        if (showParameter instanceof ListShowParameter) {
            qFilters.addAll(listFilters((ListShowParameter) showParameter));
            orderBy = ((ListShowParameter) showParameter).getListFilterParameter().getOrderBy();
        }
        SetFilterEvent e = new SetFilterEvent(this, qFilters, mainOrg, orderBy);
        fire(AbstractListPlugin.class, p -> p.setFilter(e));
        return e;
    }

    /** A column on a reference's name or number that offers combo items (the references' ids) filters by the id. */
    private String idField(String field) {
        if (comboFields.contains(field) && (field.endsWith(".name") || field.endsWith(".number"))) {
            return field.substring(0, field.lastIndexOf('.')) + ".id";
        }
        return field;
    }

    private static QFilter[] all(SetFilterEvent e) {
        List<QFilter> all = new ArrayList<>(e.getQFilters());
        all.addAll(e.getCustomQFilters());
        all.add(e.getMainOrgQFilter());
        return all.stream().filter(f -> f != null).toArray(QFilter[]::new);
    }

    private List<ListField> listFields() {
        List<ListField> fields = new ArrayList<>();
        for (IListColumn c : columns) {
            ListField f = new ListField(c.getListFieldKey().toString());
            f.setFieldName(((ListColumn) c).getFieldName());
            f.setSummary(((ListColumn) c).getSummary());
            fields.add(f);
        }
        String entry = listMeta().getString("entry");
        if (entry != null) {
            ListField f = new ListField(entry + ".id");
            fields.add(f);
        }
        String subEntry = listMeta().getString("subEntry");
        if (subEntry != null) {
            fields.add(new ListField(subEntry + ".id"));
        }
        return fields;
    }

    /** Queries the rows again (filters, data provider) and shows them. */
    @Override
    public void refresh() {
        SetFilterEvent e = filters();
        QFilter[] filters = all(e);
        for (QFilter f : filters) {
            log("filter " + f);
        }
        BeforeCreateListDataProviderArgs args = new BeforeCreateListDataProviderArgs(this);
        fire(AbstractListPlugin.class, p -> p.beforeCreateListDataProvider(args));
        ListDataProvider provider = args.getListDataProvider() == null ? new ListDataProvider() : args.getListDataProvider();
        provider.getQueryBuilder().setEntityName(entityId());
        provider.getQueryBuilder().setFilters(filters);
        provider.getQueryBuilder().setOrderBy(e.getOrderBy());
        provider.setListFields(listFields());
        rows = provider.getData(0, 10000);
        selected.clear();
        log("list " + rows.size() + " rows");
        for (int i = 0; i < rows.size(); i++) {
            log("row " + i + ": " + row(rows.get(i), provider.getListFields().stream().map(ListField::getFieldName).collect(Collectors.toList())));
        }
        provider.getQueryResult().getSummaryResults().forEach(s -> log("sum " + s.getFieldName() + " = " + s.getNumberPrecision()));
    }

    private static String row(DynamicObject row, List<String> fields) {
        List<String> names = new ArrayList<>();
        names.add("id");
        fields.stream().filter(f -> !names.contains(f)).forEach(names::add);
        // a reference column shows the id it holds
        return names.stream().filter(row::containsProperty).map(n -> n + "=" + fmt(row.getDynamicObjectType().getProperty(n) instanceof BasedataProp
                ? ((BasedataProp) row.getDynamicObjectType().getProperty(n)).getRefId(row) : row.get(n))).collect(Collectors.joining(", "));
    }

    @Override
    public void updateView() {
        refresh();
    }

    /** Updating the list grid shows its rows again. */
    @Override
    public void updateView(String key) {
        if ("billlistap".equalsIgnoreCase(key)) {
            refresh();
        }
    }

    // ---- the user's actions on the list ----

    public void select(List<Integer> indexes) {
        selected.clear();
        indexes.stream().filter(i -> i >= 0 && i < rows.size()).forEach(i -> selected.add(selectedRow(i)));
    }

    @Override
    protected ListSelectedRowCollection operationRows() {
        return selected;
    }

    @Override
    protected DynamicObject[] operationObjects() {
        return BusinessDataServiceHelper.load(selected.getPrimaryKeyValues(), model.getDataEntityType());
    }

    @Override
    protected void operated(String opType, OperationResult result) {
        if (!result.getSuccessPkIds().isEmpty()) {
            refresh();
        }
    }

    /** The user follows the hyperlink of a row's cell in a column the list shows; unless a plug-in cancels, the row's bill opens. */
    public void hyperLink(String field, int row) {
        if (columns.stream().noneMatch(c -> field.equals(c.getListFieldKey()))) {
            throw new IllegalArgumentException("the list shows no column " + field);
        }
        select(List.of(row));
        BillList list = getControl("billlistap");
        HyperLinkClickArgs args = new HyperLinkClickArgs(new BillListHyperLinkClickEvent(list, field, row, selectedRow(row)));
        fire(AbstractListPlugin.class, p -> p.billListHyperLinkClick(args));
        if (!args.isCancel()) {
            showBill(row);
        }
    }

    private void showBill(int row) {
        BillShowParameter p = new BillShowParameter();
        p.setFormId(getBillFormId());
        p.setPkId(row < 0 ? null : rows.get(row).get("id"));
        p.setStatus(row < 0 ? OperationStatus.ADDNEW : OperationStatus.EDIT);
        p.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showForm(p);
    }

    /** The "new" operation of a list opens its bill form on a new bill. */
    @Override
    protected void newData() {
        showBill(-1);
    }

    /** The user double-clicks a row: a lookup list returns it to its parent, another list opens its bill. */
    public void doubleClick(int row) {
        select(List.of(row));
        ListRowClickEvent evt = new ListRowClickEvent(getControl("billlistap"), row);
        fire(AbstractListPlugin.class, p -> p.listRowDoubleClick(evt));
        if (evt.isCancel()) {
            return;
        }
        if (showParameter instanceof ListShowParameter && ((ListShowParameter) showParameter).isLookUp()) {
            returnDataToParent(selected);
            close();
        } else {
            showBill(row);
        }
    }

    /** The OK button of a lookup list returns the rows selected when it was pressed to the parent and closes the list. */
    @Override
    public void click(String key) {
        pressedWith = new ListSelectedRowCollection();
        pressedWith.addAll(selected);
        super.click(key);
    }

    @Override
    protected void clicked(String key) {
        if ("btnok".equals(key) && showParameter instanceof ListShowParameter && ((ListShowParameter) showParameter).isLookUp()) {
            returnDataToParent(pressedWith);
            close();
        }
    }

    /** The user opens the F7 of a filter panel field: the plug-ins filter it, then the rows it offers are shown. */
    public void filterF7(String field) {
        BeforeFilterF7SelectEvent evt = new BeforeFilterF7SelectEvent(getControl("filtercontainerap"), field);
        fire(AbstractListPlugin.class, p -> p.filterContainerBeforeF7Select(evt));
        String ref = field.contains(".") ? field.substring(0, field.indexOf('.')) : field;
        offers(field, ((BasedataProp) model.getDataEntityType().getAllFields().get(ref)).getBaseEntityId(), evt.getQfilters());
    }

    /** The user exports the list (the columns chosen, by key; null: all): the rows exported are shown. */
    public void export(List<String> chosen) {
        List<String> fields = listFields().stream().filter(f -> chosen == null || chosen.contains(f.getKey()))
                .map(ListField::getFieldName).collect(Collectors.toList());
        BeforeQueryOfExportEvent before = new BeforeQueryOfExportEvent(this, "id," + String.join(",", fields));
        fire(AbstractListPlugin.class, p -> p.beforeQueryOfExport(before));
        List<String> names = Stream.of(before.getSelectFields().split(",")).map(String::trim).filter(n -> !n.isEmpty())
                .collect(Collectors.toList());
        Object[] ids = QueryServiceHelper.query(entityId(), "id", all(filters()), "id").stream().map(r -> r.get("id")).toArray();
        // the rows exported hold only the fields selected, entries as collections, as the host queries them for export
        DynamicObject[] values = BusinessDataServiceHelper.load(ids, EntityMetadataCache.getSubDataEntityType(entityId(), names));
        fire(AbstractListPlugin.class, p -> p.afterQueryOfExport(new AfterQueryOfExportEvent(this, values)));
        for (int i = 0; i < values.length; i++) {
            log("export row " + i + ": " + exported(values[i], names));
        }
    }

    /** The value at a dotted path of a row: through references, and through sub-entries (their rows' values joined by "/"). */
    private static Object pathValue(DynamicObject o, String path) {
        int dot = path.indexOf('.');
        if (dot < 0 || o.containsProperty(path)) {
            return o.get(path);
        }
        Object head = o.get(path.substring(0, dot));
        if (head instanceof DynamicObjectCollection) {
            return ((DynamicObjectCollection) head).stream().map(r -> fmt(pathValue(r, path.substring(dot + 1)))).collect(Collectors.joining("/"));
        }
        return head instanceof DynamicObject ? pathValue((DynamicObject) head, path.substring(dot + 1)) : null;
    }

    private static String exported(DynamicObject o, List<String> names) {
        List<String> parts = new ArrayList<>();
        parts.add("id=" + fmt(o.getPkValue()));
        Map<String, List<String>> entries = new LinkedHashMap<>();
        for (String n : names) {
            int dot = n.indexOf('.');
            DynamicProperty p = o.getDynamicObjectType().getProperty(dot > 0 ? n.substring(0, dot) : n);
            if (p instanceof EntryProp && !(p instanceof MulBasedataProp) && dot > 0) {
                entries.computeIfAbsent(p.getName(), k -> new ArrayList<>()).add(n.substring(dot + 1));
            } else if ((p != null || o.containsProperty(n)) && !"id".equals(n)) {
                parts.add(n + "=" + fmt(o.get(n)));
            }
        }
        entries.forEach((entry, entryFields) -> {
            DynamicObjectCollection rows = o.getDynamicObjectCollection(entry);
            for (int j = 0; j < rows.size(); j++) {
                for (String f : entryFields) {
                    parts.add(entry + "[" + j + "]." + f + "=" + fmt(pathValue(rows.get(j), f)));
                }
            }
        });
        return String.join(", ", parts);
    }

    /** The user opens a column's filter menu: the compare types offered are shown. */
    public void compareTypes(String key) {
        List<ListColumnCompareType> types = new ArrayList<>();
        for (String id : new String[] {"67", "83", "60", "17", "18", "24", "36", "37"}) {
            types.add(new ListColumnCompareType(id));
        }
        ListColumnCompareTypesSetEvent evt = new ListColumnCompareTypesSetEvent(this, key, types);
        fire(AbstractListPlugin.class, p -> p.listColumnCompareTypesSet(evt));
        log("compare types " + key + ": " + types.stream().map(ListColumnCompareType::getId).collect(Collectors.joining(",")));
    }

    public FilterContainer getFilterContainer() {
        return getControl("filtercontainerap");
    }
}
