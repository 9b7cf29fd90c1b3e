// Stand-in for the host platform (kd.bos): the view of an open form; creates its model and plug-ins from the metadata,
// fires their events in the host's order and keeps what the user sees (values, visibility, messages, forms shown).
package kd.bos.mvc.form;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.datamodel.events.InitImportDataEventArgs;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.OrgProp;
import kd.bos.entity.property.UserProp;
import kd.bos.filter.FilterContainer;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.PageCache;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.CloseCallBack;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.DateEdit;
import kd.bos.form.field.DecimalEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.OrgEdit;
import kd.bos.form.field.UserEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.operate.New;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.bill.BillModel;
import kd.bos.mvc.bill.BillView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportShowParameter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/**
 * Form plug-ins run against this view as they would against the host's form, but nothing is drawn:
 * values, visibility, enablement and status go to the state map that snapshot() reads, and
 * messages, confirmations, shown forms and operation results go to the session log. Where the host
 * would show a dialog or a form and then call back when the user answers, this view records the
 * request and waits for a later call such as answerConfirm or closedCallBack to stand in for the
 * user.
 */
public class FormView implements IFormView {

    private static final List<String> FORM_OPERATIONS = List.of("new", "refresh", "close", "donothing");
    private static final String[] CONTROL_PACKAGES = {"kd.bos.form.control.", "kd.bos.form.field.", "kd.bos.form.container.",
        "kd.bos.form.chart.", "kd.bos.filter.", "kd.bos.list.", ""};

    private static final Map<String, JSONObject> RAW = new java.util.concurrent.ConcurrentHashMap<>();

    protected final FormShowParameter showParameter;
    protected final String kind;
    protected BillModel model;
    protected final List<AbstractFormPlugin> plugins = new ArrayList<>();
    protected final PageCache pageCache = new PageCache(this::log);
    protected final Map<String, Object> state = new LinkedHashMap<>();
    private final Map<String, Control> controls = new HashMap<>();
    private final List<FormShowParameter> shownForms = new ArrayList<>();
    private ConfirmCallBackListener confirm;
    private boolean closed;
    private Object returnData;

    public FormView(FormShowParameter showParameter, String kind) {
        this.showParameter = showParameter;
        this.kind = kind;
        if (showParameter.getPageId() == null) {
            showParameter.setPageId(SessionManager.newPageId());
        }
    }

    /** A view of the kind the show parameter asks for. */
    public static FormView create(FormShowParameter p, String kind) {
        if (kind == null) {
            kind = p instanceof ListShowParameter ? "list" : p instanceof BaseShowParameter ? "bill"
                    : p instanceof MobileFormShowParameter ? "mobile" : "form";
        }
        switch (kind) {
            case "list":
                return new ListView(p);
            case "bill":
                return new BillView(p);
            case "mobile":
                return new MobileFormView(p);
            default:
                return new FormView(p, kind);
        }
    }

    /** The form's metadata file as written (for keys the entity type does not keep: "controls", "list"). */
    public static JSONObject rawMetadata(String id) {
        return RAW.computeIfAbsent(id, FormView::readMetadata);
    }

    private static JSONObject readMetadata(String id) {
        try (InputStream in = FormView.class.getResourceAsStream("/metadata/" + id + ".json")) {
            return in == null ? new JSONObject()
                    : JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8), Feature.OrderedField);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The entity the form's model holds. */
    protected String entityId() {
        return showParameter.getFormId();
    }

    protected void log(String line) {
        SessionManager.record(this, line);
    }

    // ---- opening ----

    /** Creates the model and plug-ins and fires the opening events; false when a plug-in cancelled the open. */
    public boolean open() {
        prepare();
        SessionManager.register(this);
        PreOpenFormEventArgs pre = new PreOpenFormEventArgs(showParameter);
        plugins.forEach(p -> p.preOpenForm(pre));
        if (pre.isCancel()) {
            log("open cancelled: " + (pre.getCancelMessage() == null ? "" : pre.getCancelMessage()));
            closed = true;
            SessionManager.unregister(this);
            return false;
        }
        bind();
        return true;
    }

    /**
     * The opening events after preOpenForm: registerListener, initialize, afterCreateNewData or afterLoadData,
     * beforeBindData, afterBindData (a test of what lies behind a refusing preOpenForm calls prepare() and this).
     */
    public void bind() {
        SessionManager.register(this);
        if (!"list".equals(kind)) {
            state.put("status", showParameter.getStatus());
        }
        plugins.forEach(p -> p.registerListener(new EventObject(this)));
        plugins.forEach(AbstractFormPlugin::initialize);
        Object pk = showParameter instanceof BaseShowParameter ? ((BaseShowParameter) showParameter).getPkId() : null;
        if (pk != null && !"0".equals(pk.toString())) {
            model.loadData(pk);
        } else {
            model.createNewData();
        }
        model.setDataChanged(false);
        beforeBind();
        plugins.forEach(p -> p.beforeBindData(new EventObject(this)));
        plugins.forEach(p -> p.afterBindData(new EventObject(this)));
        afterBind();
        // forms the layout embeds in its containers (e.g. the cards of a home page) open as its children
        JSONObject embeds = rawMetadata(getFormId()).getJSONObject("embeds");
        if (embeds != null) {
            embeds.forEach((container, formId) -> {
                // a bill is given as {"form": "<bill form id>", "kind": "bill"}
                boolean bill = formId instanceof JSONObject && "bill".equals(((JSONObject) formId).getString("kind"));
                FormShowParameter p = bill ? new BillShowParameter() : new FormShowParameter();
                p.setFormId(formId instanceof JSONObject ? ((JSONObject) formId).getString("form") : String.valueOf(formId));
                p.getOpenStyle().setShowType(ShowType.InContainer);
                p.getOpenStyle().setTargetKey(container);
                showForm(p);
            });
        }
    }

    /** As the host does on each request of the user, the plug-ins register their listeners anew, over the current data. */
    public void renewListeners() {
        controls.values().forEach(Control::clearListeners);
        plugins.forEach(p -> p.registerListener(new EventObject(this)));
        plugins.forEach(p -> p.initialize()); // made anew, the plug-ins are initialized again too
    }

    /** Creates the model and the plug-ins the metadata lists for the form and kind. */
    public void prepare() {
        String formId = showParameter.getFormId();
        model = new BillModel(entityId());
        String metaId = EntityMetadataCache.exists(formId) ? formId : entityId();
        for (String className : EntityMetadataCache.getDataEntityType(metaId).getPlugins(kind)) {
            try {
                AbstractFormPlugin plugin = (AbstractFormPlugin) Class.forName(className).getDeclaredConstructor().newInstance();
                plugin.setView(this);
                plugins.add(plugin);
                model.addDataModelListener(plugin);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("plug-in " + className + " of " + formId + ": " + e, e);
            }
        }
    }

    protected void beforeBind() {
    }

    protected void afterBind() {
    }

    public boolean isClosed() {
        return closed;
    }

    public Object getReturnData() {
        return returnData;
    }

    public List<FormShowParameter> getShownForms() {
        return shownForms;
    }

    public List<AbstractFormPlugin> getPlugins() {
        return plugins;
    }

    // ---- what the user sees ----

    public void putControlState(String key, String prop, Object value) {
        state.put("control " + key + "." + prop, value);
    }

    /** Every visible thing of the form, "kind key" to shown value ("value f", "rows entry", "visible k", ...). */
    public Map<String, String> snapshot() {
        Map<String, String> s = new LinkedHashMap<>();
        if (model != null && !(this instanceof ListView)) {
            values(s, "", model.getDataEntity(), model.getDataEntity().getDynamicObjectType());
        }
        state.forEach((k, v) -> s.put(k, fmt(v)));
        return s;
    }

    private static void values(Map<String, String> s, String prefix, DynamicObject o, DynamicObjectType type) {
        for (IDataEntityProperty p : type.getProperties()) {
            String name = p.getName();
            if (p instanceof EntryProp && !(p instanceof MulBasedataProp)) {
                DynamicObjectCollection rows = o.getDynamicObjectCollection(name);
                s.put("rows " + prefix + name, String.valueOf(rows.size()));
                for (int i = 0; i < rows.size(); i++) {
                    values(s, prefix + name + "[" + i + "].", rows.get(i), rows.get(i).getDynamicObjectType());
                }
            } else if (!"seq".equals(name) && !(prefix.length() > 0 && "id".equals(name))) {
                s.put("value " + prefix + name, fmt(o.get(name)));
            }
        }
    }

    /** A value as the user reads it: a reference by its number (else its id), amounts without trailing zeros. */
    public static String fmt(Object v) {
        if (v == null) {
            return "null";
        }
        if (v instanceof DynamicObject) {
            DynamicObject o = (DynamicObject) v;
            if (o.containsProperty("fbasedataid") && !o.containsProperty("number")) {
                return fmt(o.get("fbasedataid"));
            }
            String number = o.containsProperty("number") ? o.getString("number") : null;
            return number != null && !number.isEmpty() ? number : String.valueOf(o.getPkValue());
        }
        if (v instanceof BigDecimal) {
            return ((BigDecimal) v).signum() == 0 ? "0" : ((BigDecimal) v).stripTrailingZeros().toPlainString();
        }
        if (v instanceof Date) {
            String text = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) v);
            return text.endsWith(" 00:00:00") ? text.substring(0, 10) : text;
        }
        if (v instanceof Object[]) {
            return fmt(java.util.Arrays.asList((Object[]) v));
        }
        if (v instanceof Collection) {
            return "[" + ((Collection<?>) v).stream().map(FormView::fmt).collect(Collectors.joining(", ")) + "]";
        }
        if (v instanceof Map) {
            return "{" + ((Map<?, ?>) v).entrySet().stream().map(e -> e.getKey() + "=" + fmt(e.getValue()))
                    .collect(Collectors.joining(", ")) + "}";
        }
        return v.toString();
    }

    /** How a shown form is described: "show <form> <style> status=.. pk=.. ... params={..}". */
    public static String describe(FormShowParameter p) {
        StringBuilder s = new StringBuilder("show ").append(p.getFormId()).append(' ').append(p.getOpenStyle().getShowType());
        if (p.getOpenStyle().getTargetKey() != null) {
            s.append(" target=").append(p.getOpenStyle().getTargetKey());
        }
        s.append(" status=").append(p.getStatus());
        if (p instanceof BaseShowParameter && ((BaseShowParameter) p).getPkId() != null) {
            s.append(" pk=").append(((BaseShowParameter) p).getPkId());
        }
        if (p instanceof BillShowParameter && ((BillShowParameter) p).getBillStatus() != null) {
            s.append(" billstatus=").append(((BillShowParameter) p).getBillStatus());
        }
        if (p.getCaption() != null) {
            s.append(" caption=").append(p.getCaption());
        }
        if (p.getCloseCallBack() != null) {
            s.append(" callback=").append(p.getCloseCallBack().getActionId());
        }
        if (p instanceof ListShowParameter) {
            ListShowParameter l = (ListShowParameter) p;
            s.append(l.getBillFormId() == null ? "" : " billForm=" + l.getBillFormId()).append(l.isLookUp() ? " lookup" : "")
                    .append(l.isMultiSelect() ? " multi" : "");
            List<QFilter> filters = listFilters(l);
            if (!filters.isEmpty()) {
                s.append(" filter=").append(filters);
            }
        }
        if (p instanceof ReportShowParameter && ((ReportShowParameter) p).getQueryParam() != null) {
            s.append(" query=").append(((ReportShowParameter) p).getQueryParam());
        }
        if (!p.getCustomParams().isEmpty()) {
            s.append(" params=").append(fmt(p.getCustomParams()));
        }
        return s.toString();
    }

    public static List<QFilter> listFilters(ListShowParameter p) {
        List<QFilter> filters = new ArrayList<>(p.getListFilterParameter().getQFilters());
        if (p.getListFilterParameter().getFilter() != null) {
            filters.add(p.getListFilterParameter().getFilter());
        }
        filters.removeIf(f -> f == null);
        return filters;
    }

    // ---- IFormView ----

    public String getFormId() {
        return showParameter.getFormId();
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getControl(String key) {
        String k = key.toLowerCase();
        Control control = controls.get(k);
        if (control == null) {
            try {
                control = (Control) controlClass(k).getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("control " + k + ": " + e, e);
            }
            control.setKey(k);
            control.setView(this);
            controls.put(k, control);
        }
        return (T) control;
    }

    /** The control class of a key: as declared in the metadata's "controls", else by the field or entry it shows. */
    private Class<?> controlClass(String key) throws ClassNotFoundException {
        String formId = showParameter.getFormId();
        JSONObject declaredControls = rawMetadata(EntityMetadataCache.exists(formId) ? formId : entityId()).getJSONObject("controls");
        Object declared = declaredControls == null ? null : declaredControls.get(key);
        if (declared != null) {
            for (String pkg : CONTROL_PACKAGES) {
                try {
                    return Class.forName(pkg + declared);
                } catch (ClassNotFoundException e) {
                    // next package
                }
            }
            throw new ClassNotFoundException(declared.toString());
        }
        if ("billlistap".equals(key)) {
            return BillList.class;
        }
        if ("filtercontainerap".equals(key)) {
            return FilterContainer.class;
        }
        if (model != null && !key.equals(model.getDataEntityType().getName()) && model.getDataEntityType().getAllEntities().containsKey(key)) {
            return EntryGrid.class;
        }
        IDataEntityProperty p = model == null ? null : model.getProperty(key);
        if (p instanceof MulBasedataProp) {
            return BasedataEdit.class;
        }
        if (p instanceof DynamicProperty) {
            Class<?> type = ((DynamicProperty) p).getPropertyType();
            return p instanceof OrgProp ? OrgEdit.class : p instanceof UserProp ? UserEdit.class
                    : p instanceof BasedataProp ? BasedataEdit.class : p instanceof DateProp ? DateEdit.class
                    : type == BigDecimal.class ? DecimalEdit.class : FieldEdit.class;
        }
        return Control.class;
    }

    @Override
    public Control getRootControl() {
        return getControl(showParameter.getFormId());
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return showParameter;
    }

    @Override
    public String getPageId() {
        return showParameter.getPageId();
    }

    @Override
    public Object getEntityId() {
        return entityId();
    }

    @Override
    public IPageCache getPageCache() {
        return pageCache;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getService(Class<T> serviceClass) {
        // The requested class is ignored and the page cache is returned for every class, whereas
        // the host hands back the service registered for that class, so a plug-in that asks for
        // any other service and casts the result fails here.
        return (T) pageCache;
    }

    @Override
    public IFormView getParentView() {
        return SessionManager.view(showParameter.getParentPageId());
    }

    @Override
    public IFormView getView(String pageId) {
        return SessionManager.view(pageId);
    }

    @Override
    public IFormView getViewNoPlugin(String pageId) {
        return SessionManager.view(pageId);
    }

    @Override
    public void setVisible(Boolean visible, String... keys) {
        for (String key : keys) {
            state.put("visible " + key, visible);
        }
    }

    @Override
    public void setEnable(Boolean enable, String... keys) {
        for (String key : keys) {
            state.put("enable " + key, enable);
        }
    }

    @Override
    public void setEnable(Boolean enable, int row, String... keys) {
        for (String key : keys) {
            state.put("enable " + key + "[" + row + "]", enable);
        }
    }

    @Override
    public void setStatus(OperationStatus status) {
        showParameter.setStatus(status);
        state.put("status", status);
    }

    @Override
    public void updateControlMetadata(String key, Map<String, Object> metadata) {
        metadata.forEach((k, v) -> putControlState(key, k, v));
    }

    @Override
    public void updateView() {
        // the form is drawn again, in the status its show parameter now has, and its data bound anew
        if (!"list".equals(kind)) {
            state.put("status", showParameter.getStatus());
        }
        plugins.forEach(p -> p.beforeBindData(new EventObject(this)));
        plugins.forEach(p -> p.afterBindData(new EventObject(this)));
    }

    /**
     * Empty body: the host redraws the control of the key from the model's current value, while
     * here nothing in the state map changes.
     */
    @Override
    public void updateView(String key) {
    }

    /**
     * Empty body: the host sends the given view's pending actions to the client; here nothing is
     * sent or recorded.
     */
    @Override
    public void sendFormAction(IFormView view) {
    }

    @Override
    public void showForm(FormShowParameter p) {
        if (p.getPageId() == null) {
            p.setPageId(SessionManager.newPageId());
        }
        p.setParentPageId(getPageId());
        if (p.getParentFormId() == null) {
            p.setParentFormId(getFormId());
        }
        // custom params travel to the shown form as JSON: a data entity arrives as a JSON object, rows as a list of them
        p.getCustomParams().replaceAll((k, v) -> v instanceof DynamicObject || v instanceof DynamicObjectCollection ? toJson(v) : v);
        shownForms.add(p);
        log(describe(p));
        // Only a form shown in a container whose metadata exists is actually opened, as a child
        // view with its plug-ins; every other show type is only recorded in shownForms and the
        // log. The host opens all of them, so a test has to drive such forms itself, for example
        // by calling closedCallBack with the data the form would return.
        if (p.getOpenStyle().getShowType() == ShowType.InContainer && EntityMetadataCache.exists(p.getFormId())) {
            try {
                create(p, null).open();
            } catch (RuntimeException e) {
                log("[" + p.getFormId() + "] " + SessionManager.describe(e));
            }
        }
    }

    private static Object toJson(Object v) {
        if (v instanceof DynamicObjectCollection) {
            List<Object> rows = new com.alibaba.fastjson.JSONArray();
            ((DynamicObjectCollection) v).forEach(r -> rows.add(toJson(r)));
            return rows;
        }
        if (!(v instanceof DynamicObject)) {
            return v;
        }
        DynamicObject o = (DynamicObject) v;
        JSONObject json = new JSONObject(new LinkedHashMap<>());
        for (IDataEntityProperty prop : o.getDynamicObjectType().getProperties()) {
            Object value = o.get(prop.getName());
            json.put(prop.getName(), value instanceof DynamicObject && !(prop instanceof EntryProp)
                    ? new JSONObject(Map.of("id", ((DynamicObject) value).getPkValue())) : toJson(value));
        }
        return json;
    }

    /** "FormView-<form id>" (plug-ins tell a parent form by it, e.g. the home page grid). */
    @Override
    public String toString() {
        return "FormView-" + getFormId();
    }

    /**
     * No message box appears and no reply is awaited; the host shows the text to the user, while
     * here the line goes to the log.
     */
    @Override
    public void showMessage(String message) {
        log("message: " + message);
    }

    /**
     * The message type is ignored: the log reads the same for every type, and only a detail that
     * is neither null nor empty is added in parentheses.
     */
    @Override
    public void showMessage(String message, Object detail, MessageTypes type) {
        log("message: " + message + (detail == null || "".equals(detail) ? "" : " (" + detail + ")"));
    }

    @Override
    public void showTipNotification(String message) {
        log("tip: " + message);
    }

    /**
     * The delay is ignored: the tip is logged once, with nothing timed.
     */
    @Override
    public void showTipNotification(String message, int delay) {
        showTipNotification(message);
    }

    @Override
    public void showErrorNotification(String message) {
        log("error: " + message);
    }

    @Override
    public void showSuccessNotification(String message) {
        log("success: " + message);
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener) {
        showConfirm(message, null, options, ConfirmTypes.Default, listener);
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener listener) {
        showConfirm(message, null, options, type, listener);
    }

    /**
     * The message box options and confirm type are ignored, and no dialog is shown. Only the
     * listener is kept, until answerConfirm hands the chosen result to its plug-in, or to every
     * plug-in when the listener names none. Just one confirmation is held at a time, so a second
     * showConfirm before an answer replaces the first listener, and the first is never called
     * back.
     */
    @Override
    public void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes type,
                            ConfirmCallBackListener listener) {
        confirm = listener;
        log("confirm " + (listener == null ? "" : listener.getCallBackId()) + ": " + message
                + (detail == null || detail.isEmpty() ? "" : " (" + detail + ")"));
    }

    @Override
    public void returnDataToParent(Object data) {
        returnData = data;
        log("return " + fmt(data));
    }

    @Override
    public void close() {
        if (!closed) {
            closed = true;
            plugins.forEach(p -> p.pageRelease(new EventObject(this))); // closed by the user or by code, the page is released
            log("closed " + getFormId());
            SessionManager.unregister(this);
        }
    }

    @Override
    public void invokeOperation(String operateKey) {
        operate(operateKey);
    }

    // ---- the user's actions ----

    /** The plug-ins an event of the given source goes to: that plug-in if the source names one, else all. */
    private List<AbstractFormPlugin> targets(Object plugin) {
        return plugin instanceof AbstractFormPlugin ? List.of((AbstractFormPlugin) plugin) : plugins;
    }

    protected <T> void fire(Class<T> pluginClass, Consumer<T> event) {
        for (AbstractFormPlugin p : new ArrayList<>(plugins)) {
            if (pluginClass.isInstance(p)) {
                event.accept(pluginClass.cast(p));
            }
        }
    }

    /** The rows an operation of the form acts on (the list's selected rows; none on a bill). */
    protected ListSelectedRowCollection operationRows() {
        return null;
    }

    /** The data entities an operation of the form acts on. */
    protected DynamicObject[] operationObjects() {
        return new DynamicObject[] {model.getDataEntity()};
    }

    /** Runs an operation as the user (or invokeOperation) does: beforeDoOperation, the operation, afterDoOperation. */
    public OperationResult operate(String key) {
        MainEntityType type = model.getDataEntityType();
        String opType = OperationServiceHelper.operationType(type, key);
        if (opType == null && FORM_OPERATIONS.contains(key)) {
            opType = key;
        }
        if (opType == null) {
            log("error: operation " + key + " is not declared in " + type.getName());
            return null;
        }
        FormOperate op = "new".equals(opType) ? new New(key, type.getName()) : new FormOperate(key, opType, type.getName());
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(op, operationRows());
        plugins.forEach(p -> p.beforeDoOperation(before));
        if (before.isCancel()) {
            log("operation " + key + ": cancelled");
            return null;
        }
        op.getOption().getVariables().forEach((name, value) -> log("option " + name + " = " + value));
        OperationResult result = new OperationResult();
        if ("new".equals(opType)) {
            newData();
        } else if ("refresh".equals(opType)) {
            refresh();
        } else if ("close".equals(opType)) {
            close();
        } else if (!"donothing".equals(opType)) {
            result = OperationServiceHelper.executeOperate(key, type.getName(), operationObjects(), op.getOption());
        }
        log("operation " + key + ": " + (result.isSuccess() ? "success" : "failed: " + messages(result)));
        OperationResult done = List.of("new", "refresh", "close").contains(opType) ? null : result; // run by the form itself, not the operation service
        plugins.forEach(p -> p.afterDoOperation(new AfterDoOperationEventArgs(op, key, done)));
        operated(opType, result);
        return result;
    }

    private static String messages(OperationResult result) {
        return result.getAllErrorOrValidateInfo().stream().map(IOperateInfo::getMessage).collect(Collectors.joining("; "));
    }

    /** After an operation ran on the form's data: the bill's status follows it. */
    protected void operated(String opType, OperationResult result) {
        if (result.isSuccess() && List.of("save", "submit", "unsubmit", "audit", "unaudit").contains(opType)) {
            model.setDataChanged(false);
            setStatus("audit".equals(opType) || "submit".equals(opType) ? OperationStatus.VIEW : OperationStatus.EDIT);
        }
    }

    /** The "new" operation: a new bill in the form, bound anew. */
    protected void newData() {
        model.createNewData();
        setStatus(OperationStatus.ADDNEW);
        updateView();
    }

    /** Reloads the form's data (the "refresh" operation). */
    public void refresh() {
        Object pk = model.getDataEntity().getPkValue();
        if (pk != null && !"0".equals(pk.toString())) {
            model.loadData(pk);
        }
    }

    public void itemClick(String toolbar, String itemKey, String operationKey) {
        Object source = getControl(toolbar);
        BeforeItemClickEvent before = new BeforeItemClickEvent(source, itemKey, operationKey);
        plugins.forEach(p -> p.beforeItemClick(before));
        if (before.isCancel()) {
            return;
        }
        plugins.forEach(p -> p.itemClick(new ItemClickEvent(source, itemKey, operationKey)));
        if (operationKey != null) {
            operate(operationKey);
        }
    }

    public void click(String key) {
        Control control = getControl(key);
        BeforeClickEvent before = new BeforeClickEvent(control);
        for (Object l : new ArrayList<>(control.getListeners())) {
            if (l instanceof ClickListener && !before.isCancel()) {
                ((ClickListener) l).beforeClick(before);
            }
        }
        if (!before.isCancel()) {
            control.click();
            clicked(key);
        }
    }

    /** What the form itself does once a click went through (nothing here). */
    protected void clicked(String key) {
    }

    public void customEvent(String name, String args) {
        plugins.forEach(p -> p.customEvent(new CustomEventArgs(this, name, args)));
    }

    public void answerConfirm(MessageBoxResult result) {
        if (confirm == null) {
            log("error: no confirmation is shown");
            return;
        }
        ConfirmCallBackListener listener = confirm;
        confirm = null;
        targets(listener.getPlugin()).forEach(p -> p.confirmCallBack(new MessageBoxClosedEvent(this, listener.getCallBackId(), result)));
    }

    /** A form this view showed was closed with the given data: its close call-back is called. */
    public void closedCallBack(FormShowParameter shown, Object data) {
        CloseCallBack callBack = shown.getCloseCallBack();
        if (callBack != null) {
            targets(callBack.getPlugin()).forEach(p -> p.closedCallBack(new ClosedCallBackEvent(this, callBack.getActionId(), data)));
        }
    }

    /** The user closes the form. */
    public void closeByUser() {
        BeforeClosedEvent before = new BeforeClosedEvent(this);
        plugins.forEach(p -> p.beforeClosed(before));
        // The host stops here to ask the user about unsaved changes, and whether the form closes
        // depends on the answer. This view only logs the question and then closes the form as if
        // the user declined to save, so nothing is saved here.
        if (before.isCheckDataChange() && model != null && model.getDataChanged()) {
            // the host asks before dropping changes; the runner goes on as if the user did not save
            log("confirm savedata: 数据已修改，是否保存？");
        }
        close();
    }

    /** The user opens the F7 list of a reference field: beforeF7Select, then the list shown and the rows it offers. */
    public void f7(String field, int row) {
        IDataEntityProperty prop = model.getProperty(field);
        String entry = model.entryOf(field);
        DynamicObject holder = entry == null ? model.getDataEntity()
                : (DynamicObject) model.getEntryRowEntity(entry, row < 0 ? model.getEntryCurrentRowIndex(entry) : row);
        String entity = prop instanceof MulBasedataProp ? ((MulBasedataProp) prop).getBaseEntityId()
                : ((BasedataProp) prop).getBaseEntityId(holder);
        ListShowParameter p = ShowFormHelper.createShowListForm(entity, prop instanceof MulBasedataProp);
        BasedataEdit edit = getControl(field);
        BeforeF7SelectEvent evt = new BeforeF7SelectEvent(edit, prop, row, p);
        edit.fireBeforeF7Select(evt);
        if (evt.isCancel()) {
            log("f7 " + field + ": cancelled");
            return;
        }
        showForm(p);
        List<QFilter> filters = listFilters(p);
        filters.addAll(evt.getCustomQFilters());
        offers(field, entity, filters);
    }

    /** Logs the rows an F7 list of the entity offers under the filters. */
    protected void offers(String field, String entity, List<QFilter> filters) {
        boolean hasNumber = EntityMetadataCache.getDataEntityType(entity).getProperty("number") != null;
        DynamicObjectCollection rows = QueryServiceHelper.query(entity, hasNumber ? "id,number" : "id",
                filters.stream().filter(f -> f != null).toArray(QFilter[]::new), "id");
        log("f7 " + field + " offers " + rows.size() + ":" + rows.stream()
                .map(r -> " " + (hasNumber && r.getString("number") != null ? r.getString("number") : r.getString("id")))
                .collect(Collectors.joining(",")));
    }

    /**
     * The user imports bills into the form's entity: a separate bill view of it (its plug-ins, not opened) gets
     * initImportData, then per row a new bill, beforeImportData, its values, afterImportData, and the bill is saved.
     */
    public void importRows(List<Map<String, Object>> rows, Map<String, Object> option) {
        BillShowParameter p = new BillShowParameter();
        p.setFormId(entityId());
        FormView importer = create(p, "bill");
        importer.prepare();
        SessionManager.register(importer);
        BillModel model = importer.model;
        model.setFromImport(true);
        InitImportDataEventArgs init = new InitImportDataEventArgs(model, rows);
        importer.plugins.forEach(x -> x.initImportData(init));
        for (int i = 0; i < rows.size(); i++) {
            if (init.getCancelMessages().containsKey(i)) {
                log("import row " + i + ": failed: " + init.getCancelMessages().get(i));
                continue;
            }
            Object id = rows.get(i).get("id");
            DynamicObject stored = "override".equals(option.get("importtype")) && id != null
                    ? kd.bos.servicehelper.BusinessDataServiceHelper.loadSingle(id, model.getDataEntityType().getName()) : null;
            if (stored != null) {
                model.createNewData(stored); // update import: the stored bill takes the imported values
            } else {
                model.createNewData();
            }
            BeforeImportDataEventArgs before = new BeforeImportDataEventArgs(model, rows.get(i), option);
            try {
                importer.plugins.forEach(x -> x.beforeImportData(before));
            } catch (KDBizException e) {
                log("import row " + i + ": failed: " + e.getMessage());
                continue;
            }
            if (before.isCancel()) {
                log("import row " + i + ": failed: " + String.join(" ", before.getCancelMessages()));
                continue;
            }
            model.beginInit();
            fill(model.getDataEntity(), rows.get(i));
            model.endInit();
            ImportDataEventArgs after = new ImportDataEventArgs(model, rows.get(i), option);
            try {
                importer.plugins.forEach(x -> x.afterImportData(after));
            } catch (KDBizException e) {
                log("import row " + i + ": failed: " + e.getMessage());
                continue;
            }
            if (after.isCancel()) {
                log("import row " + i + ": failed: " + String.join(" ", after.getCancelMessages()));
                continue;
            }
            OperationResult r = OperationServiceHelper.executeOperate("save", model.getDataEntityType().getName(),
                    new DynamicObject[] {model.getDataEntity()});
            log("import row " + i + ": " + (r.isSuccess() ? "saved " + model.getDataEntity().getPkValue() : "failed: " + messages(r)));
        }
        SessionManager.unregister(importer);
    }

    /** Puts imported values into a data entity: references given as {"number": ..} (or by their "importprop"). */
    @SuppressWarnings("unchecked")
    private static void fill(DynamicObject o, Map<String, Object> values) {
        for (Map.Entry<String, Object> e : values.entrySet()) {
            if (!o.containsProperty(e.getKey())) {
                continue;
            }
            IDataEntityProperty p = o.getDynamicObjectType().getProperty(e.getKey());
            Object v = e.getValue();
            if (p instanceof EntryProp && !(p instanceof MulBasedataProp) && v instanceof List) {
                DynamicObjectCollection rows = o.getDynamicObjectCollection(e.getKey());
                for (Object row : (List<Object>) v) {
                    DynamicObject added = rows.addNew();
                    if (added.containsProperty("seq")) {
                        added.set("seq", rows.size()); // rows are numbered as the host's import numbers them
                    }
                    fill(added, (Map<String, Object>) row);
                }
            } else if (p instanceof BasedataProp && v instanceof Map) {
                Map<String, Object> ref = (Map<String, Object>) v;
                String by = ref.containsKey("importprop") ? String.valueOf(ref.get("importprop")) : ref.containsKey("id") ? "id" : "number";
                DynamicObject found = ref.get(by) == null ? null : QueryServiceHelper.queryOne(((BasedataProp) p).getBaseEntityId(o), "id",
                        new QFilter[] {new QFilter(by, "=", ref.get(by))});
                o.set(e.getKey(), found == null ? null : found.get("id"));
            } else {
                o.set(e.getKey(), v instanceof List ? ((List<Object>) v).toArray() : v);
            }
        }
    }
}
