// Stand-in for the host platform (kd.bos): the start. Opens one form with its plug-ins over the data of a JSON scenario,
// plays the user's actions and prints, after each, one line per thing the user sees change.
//
// Scenario: {"data": {"<entity>": [{field: value, "<entry>": [{..}]}]}, "user": {"userId": 1, "orgId": 1},
//            "form": "<form id>", "kind": "bill|list|form|mobile", "pk": 1, "status": "ADDNEW|EDIT|VIEW",
//            "params": {custom params}, "appId": "fa", "locks": [{"entity", "op", "id", "user"}], "actions": [ ... ]}
// The form's plug-ins are those its metadata lists for the kind. Opening fires preOpenForm, registerListener,
// initialize, afterCreateNewData (no pk) or afterLoadData (pk), [list: filterContainerInit], beforeBindData,
// afterBindData, [list: setFilter, beforeCreateListDataProvider, rows].
// Form metadata may add "controls": {"key": "Image"} (class of a control found by key, when not a field, entry,
// "billlistap" or "filtercontainerap") and, for a list, "list": {"columns": [..], "filters": [..], "entry": ..} (see ListView),
// and "embeds": {"containerKey": "formId"} (forms shown in its containers once it is bound, e.g. home-page cards;
// a bill as {"form": "formId", "kind": "bill"}).
// An entry may give "rows": n (the rows it has on a new bill) and a field "mustinput": true (save and submit fail while it is empty).
// Actions (one key names the action; "row" counts from 0):
//   {"set": "field", "value": v, "row": n, "parentRow": n}   set a field (propertyChanged with its change set); "row" also
//                                                           makes that row the entry's current row, as the user's click does
//   {"click": "button", "op": "save"}                       beforeClick, click (to the control's click listeners), then the
//                                                           button's operation if given (not when beforeClick failed)
//   {"transfer": "transferkey", "ids": ["1", "3"]}          the user's choice in a transfer box (TransferContainer.select)
//   {"item": "itemkey", "toolbar": "tbmain", "op": "save"}  beforeItemClick, itemClick (all plug-ins), then the operation if given
//   {"op": "submit"}                                        run an operation: beforeDoOperation, operation, afterDoOperation
//   {"link": "field", "row": n, "grid": "entrygrid"}        hyperlink of a list row (no grid) or of an entry grid cell
//   {"select": [0, 2]} / {"dblclick": n}                    select list rows / double-click a list row
//   {"f7": "field", "row": n} / {"filterF7": "org.id"}      open a field's F7 (beforeF7Select) / a filter panel F7
//   {"confirm": "Yes|No|OK|Cancel"}                         answer the last confirmation (confirmCallBack)
//   {"open": "formId or callback id"}                       open a form the current one showed; actions then go to it
//   {"close": "formId or callback id", "data": .., "rows": [pk or {"pk":..,"entryPk":..,"number":..}]}
//                                                           close a shown form with data (closedCallBack); with no target
//                                                           (or the opened form's id) the current form closes
//   {"tab": "tabkey", "page": "pagekey"}                    select a tab page (tabSelected)
//   {"addRow": "entry", "count": n} / {"deleteRow": "entry", "rows": [..]}  (afterAddRow / beforeDeleteRow, afterDeleteRow)
//   {"import": [{field: value, "ref": {"number": ".."}}], "option": {..}}   initImportData, beforeImportData, afterImportData, save
//                                                           ("option": {"importtype": "override"}: a row's "id" updates that stored bill)
//   {"search": {"org.id": ["1"]}, "panel": "customfilter"}   filterContainerSearchClick, setFilter, rows
//   {"custom": "eventName", "args": ".."} / {"cell": "grid", "field": "f", "row": n, "double": true}
//   {"export": true, "fields": [chosen column keys]} / {"compareTypes": "listfieldkey"} / {"filterGrid": "key", "conditions": [["field", "=", v]]}
//   {"attach": "attachmentpanel", "name": "a.pdf"}           upload a file into an attachment panel (a temporary attachment)
// Output: "> <action>" before each action, then the lines of what happened, then what changed:
//   message: / tip: / error: / success: <text>      confirm <callbackId>: <text>
//   show <formId> <ShowType> [target=..] status=.. [pk=..] [caption=..] [callback=..] [billForm=.. lookup multi filter=[..]] [params={..}]
//   option <name> = v (a variable the plug-ins pass to the operation)   operation <key>: success|failed|cancelled [messages]      saved <entity> <id> [billstatus=..]      deleted <entity> <id>
//   filtercolumn <field>: default=[..] items=[..] [mustinput]  filter <qfilter>  list <n> rows  row <i>: id=.., f=..  sum <key> = ..
//   f7 <field> offers <n>: <numbers>   import row <i>: saved <id>|failed: ..   export row <i>: ..   compare types <key>: ..
//   return <data>   closed <formId>   open cancelled: <text>   client <method> ..   error: / exception: <what went wrong>
//   value <field> = v   value <entry>[i].<field> = v   rows <entry> = n   visible <key> = b   enable <key>[[row]] = b
//   status = ADDNEW|EDIT|VIEW   control <key>.<property> = v
// Lines of a form other than the current one start with "[<formId>] ". References print as their number (else id).
package kd.bos.runner;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.control.TransferContainer;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;

public class HostRunner {

    private static final Set<String> EMPTY = Set.of("null", "", "false", "0", "[]");

    private final List<String> out = new ArrayList<>();
    private final Deque<FormView> stack = new ArrayDeque<>();
    private final Map<FormView, Map<String, String>> seen = new HashMap<>();
    private Object closeData;

    public static void main(String[] args) throws IOException {
        String text = Files.readString(Path.of(args[0]), StandardCharsets.UTF_8);
        run(JSON.parseObject(text, Feature.OrderedField)).forEach(System.out::println);
    }

    /** Plays a scenario over fresh data; returns the lines printed. */
    public static List<String> run(JSONObject scenario) {
        SessionManager.reset();
        ScenarioData.reset();
        ScenarioData.load(scenario.getJSONObject("data"));
        ScenarioData.setUser(scenario.getJSONObject("user"));
        // locks other users hold: [{"entity": "fa_assetbook", "op": "add", "id": "100", "user": 3}]
        for (Object l : scenario.getJSONArray("locks") == null ? new JSONArray() : scenario.getJSONArray("locks")) {
            JSONObject lock = (JSONObject) l;
            kd.bos.mutex.impl.DataMutex.hold(lock.getString("entity"), lock.getString("op"), lock.getString("id"), lock.getLongValue("user"));
        }
        HostRunner runner = new HostRunner();
        runner.open(scenario);
        JSONArray actions = scenario.getJSONArray("actions");
        for (Object action : actions == null ? new JSONArray() : actions) {
            runner.act((JSONObject) action);
        }
        return runner.out;
    }

    private void open(JSONObject s) {
        String kind = s.getString("kind") == null ? "bill" : s.getString("kind");
        FormShowParameter p = "list".equals(kind) ? new ListShowParameter() : "bill".equals(kind) ? new BillShowParameter()
                : "mobile".equals(kind) ? new MobileFormShowParameter() : new BaseShowParameter();
        p.setFormId(s.getString("form"));
        if (s.getString("appId") != null) {
            p.setAppId(s.getString("appId"));
        }
        if (p instanceof ListShowParameter) {
            ((ListShowParameter) p).setBillFormId(s.getString("form"));
        }
        if (p instanceof BaseShowParameter) {
            ((BaseShowParameter) p).setPkId(s.get("pk"));
        }
        p.setStatus(s.getString("status") != null ? OperationStatus.valueOf(s.getString("status"))
                : s.get("pk") != null ? OperationStatus.EDIT : OperationStatus.ADDNEW);
        JSONObject params = s.getJSONObject("params");
        if (params != null) {
            params.forEach(p::setCustomParam);
        }
        p.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        out.add("> open " + p.getFormId() + " (" + kind + ")");
        FormView view = FormView.create(p, kind);
        step(() -> {
            if (view.open()) {
                stack.push(view);
            }
        });
    }

    private void act(JSONObject a) {
        out.add("> " + a.toJSONString());
        FormView v = stack.peek();
        if (v == null) {
            out.add("error: no form is open");
            return;
        }
        closeData = null;
        step(() -> play(v, a));
        while (stack.size() > 1 && stack.peek().isClosed()) {
            FormView child = stack.pop();
            Object data = closeData != null ? closeData : child.getReturnData();
            step(() -> stack.peek().closedCallBack(child.getFormShowParameter(), data));
        }
    }

    private void play(FormView v, JSONObject a) {
        v.renewListeners();
        int row = a.containsKey("row") ? a.getIntValue("row") : -1;
        if (a.containsKey("set")) {
            Object value = a.get("value") instanceof JSONArray ? a.getJSONArray("value").toArray() : a.get("value");
            if (a.containsKey("parentRow")) {
                v.getModel().setValue(a.getString("set"), value, row, a.getIntValue("parentRow"));
            } else if (row >= 0) {
                String entry = ((AbstractFormDataModel) v.getModel()).entryOf(a.getString("set"));
                if (entry != null) {
                    v.getModel().setEntryCurrentRowIndex(entry, row); // the user edits a cell of that row: it gets the focus
                }
                v.getModel().setValue(a.getString("set"), value, row);
            } else {
                v.getModel().setValue(a.getString("set"), value);
            }
        } else if (a.containsKey("click")) {
            v.click(a.getString("click"));
            if (a.containsKey("op")) {
                v.operate(a.getString("op"));
            }
        } else if (a.containsKey("transfer")) {
            ((TransferContainer) v.getControl(a.getString("transfer"))).select(a.getJSONArray("ids"));
        } else if (a.containsKey("item")) {
            String toolbar = a.getString("toolbar") != null ? a.getString("toolbar") : v instanceof ListView ? "toolbarap" : "tbmain";
            v.itemClick(toolbar, a.getString("item"), a.getString("op"));
        } else if (a.containsKey("op")) {
            v.operate(a.getString("op"));
        } else if (a.containsKey("link")) {
            if (a.containsKey("grid")) {
                ((EntryGrid) v.getControl(a.getString("grid"))).hyperLinkClick(a.getString("link"), row);
            } else {
                ((ListView) v).hyperLink(a.getString("link"), row);
            }
        } else if (a.containsKey("select")) {
            ((ListView) v).select(a.getJSONArray("select").toJavaList(Integer.class));
        } else if (a.containsKey("dblclick")) {
            ((ListView) v).doubleClick(a.getIntValue("dblclick"));
        } else if (a.containsKey("f7")) {
            v.f7(a.getString("f7"), row);
        } else if (a.containsKey("filterF7")) {
            ((ListView) v).filterF7(a.getString("filterF7"));
        } else if (a.containsKey("confirm")) {
            v.answerConfirm(MessageBoxResult.valueOf(a.getString("confirm")));
        } else if (a.containsKey("open")) {
            FormShowParameter shown = shown(v, a.getString("open"));
            FormView child = FormView.create(shown, null);
            if (child.open()) {
                stack.push(child);
            }
        } else if (a.containsKey("close")) {
            close(v, a);
        } else if (a.containsKey("tab")) {
            ((Tab) v.getControl(a.getString("tab"))).select(a.getString("page"));
        } else if (a.containsKey("addRow")) {
            for (int i = 0; i < Math.max(1, a.getIntValue("count")); i++) {
                v.getModel().createNewEntryRow(a.getString("addRow"));
            }
        } else if (a.containsKey("deleteRow")) {
            v.getModel().deleteEntryRows(a.getString("deleteRow"), a.getJSONArray("rows").toJavaList(Integer.class).stream().mapToInt(i -> i).toArray());
        } else if (a.containsKey("import")) {
            List<Map<String, Object>> rows = new ArrayList<>();
            a.getJSONArray("import").forEach(r -> {
                JSONObject line = (JSONObject) r;
                if (line.get("id") instanceof Integer) {
                    line.put("id", line.getLong("id")); // the host reads an id column as Long
                }
                rows.add(line);
            });
            Map<String, Object> option = a.getJSONObject("option") != null ? a.getJSONObject("option") : new JSONObject(Map.of("importtype", "new"));
            v.importRows(rows, option);
        } else if (a.containsKey("search")) {
            Map<String, List<Object>> values = new LinkedHashMap<>();
            a.getJSONObject("search").forEach((f, x) -> values.put(f, x instanceof JSONArray ? (JSONArray) x : new ArrayList<>(List.of(x))));
            ((ListView) v).search(values, a.getString("panel") == null ? "customfilter" : a.getString("panel"));
        } else if (a.containsKey("custom")) {
            v.customEvent(a.getString("custom"), a.getString("args"));
        } else if (a.containsKey("cell")) {
            ((AbstractGrid) v.getControl(a.getString("cell"))).cellClick(a.getString("field"), row, a.getBooleanValue("double"));
        } else if (a.containsKey("export")) {
            ((ListView) v).export(a.getJSONArray("fields") == null ? null : a.getJSONArray("fields").toJavaList(String.class));
        } else if (a.containsKey("compareTypes")) {
            ((ListView) v).compareTypes(a.getString("compareTypes"));
        } else if (a.containsKey("filterGrid")) {
            for (Object c : a.getJSONArray("conditions")) {
                ((FilterGrid) v.getControl(a.getString("filterGrid"))).getFilterGridState().getFilterCondition().getConditions()
                        .add(((JSONArray) c).toArray());
            }
        } else if (a.containsKey("attach")) {
            ((AttachmentPanel) v.getControl(a.getString("attach"))).upload(a.getString("name"));
        } else {
            throw new IllegalArgumentException("unknown action " + a.toJSONString());
        }
    }

    /** The last form the view showed with the given form id or close call-back id. */
    private static FormShowParameter shown(FormView v, String target) {
        List<FormShowParameter> shown = v.getShownForms();
        for (int i = shown.size() - 1; i >= 0; i--) {
            FormShowParameter p = shown.get(i);
            if (target.equals(p.getFormId()) || p.getCloseCallBack() != null && target.equals(p.getCloseCallBack().getActionId())) {
                return p;
            }
        }
        throw new IllegalArgumentException("no form " + target + " was shown");
    }

    private void close(FormView v, JSONObject a) {
        String target = a.getString("close");
        Object data = a.containsKey("rows") ? selectedRows(a.getJSONArray("rows")) : a.get("data");
        if (target == null || target.isEmpty() || stack.size() > 1 && target.equals(v.getFormId())) {
            closeData = a.containsKey("rows") || a.containsKey("data") ? data : null;
            v.closeByUser();
        } else {
            v.closedCallBack(shown(v, target), data);
        }
    }

    private static ListSelectedRowCollection selectedRows(JSONArray rows) {
        ListSelectedRowCollection result = new ListSelectedRowCollection();
        for (Object r : rows) {
            JSONObject o = r instanceof JSONObject ? (JSONObject) r : new JSONObject(Map.of("pk", r));
            ListSelectedRow row = new ListSelectedRow(o.getLong("pk"));
            row.setEntryPrimaryKeyValue(o.getLong("entryPk"));
            row.setNumber(o.getString("number"));
            result.add(row);
        }
        return result;
    }

    /** Runs a step of the user; then prints what happened and what changed. */
    private void step(Runnable step) {
        try {
            step.run();
        } catch (RuntimeException | LinkageError e) {
            SessionManager.record(stack.peek(), SessionManager.describe(e));
        }
        for (Object[] e : SessionManager.drain()) {
            out.add(prefix((FormView) e[0]) + e[1]);
        }
        for (FormView view : SessionManager.views()) {
            Map<String, String> now;
            try {
                now = view.snapshot();
            } catch (RuntimeException | LinkageError e) {
                out.add(prefix(view) + SessionManager.describe(e)); // what a plug-in left broken is told, and the run goes on
                continue;
            }
            Map<String, String> before = seen.getOrDefault(view, Map.of());
            now.forEach((k, val) -> {
                String old = before.get(k);
                if (old == null ? !((k.startsWith("value ") || k.startsWith("rows ")) && EMPTY.contains(val)) : !old.equals(val)) {
                    out.add(prefix(view) + k + " = " + val);
                }
            });
            seen.put(view, now);
        }
    }

    private String prefix(FormView view) {
        return view == null || view == stack.peek() || stack.isEmpty() && view.getFormShowParameter().getParentPageId() == null
                ? "" : "[" + view.getFormId() + "] ";
    }
}
