package kd.fi.fa;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * The counting scheme (FaInventSchemeEditPlugin) behind its licence check: the licence stand-in always refuses, so the
 * runner cannot open the form (J137, in lease.json). Here the form is built as the runner builds it, past preOpenForm,
 * and the user's actions are played on it directly; each action returns the lines printed and the view's changes.
 */
public class FaInventSchemeBehindLicenceTest {
    private FormView view;
    /**
     * Last value seen per snapshot key; never cleared, so it spans every act and every open of one
     * test.
     */
    private final Map<String, String> seen = new HashMap<>();

    private List<String> open(Long pk) throws Exception {
        LeaseJobsTest.loadData();
        BillShowParameter p = new BillShowParameter();
        p.setFormId("fa_inventscheme_new");
        p.setPkId(pk);
        // A null key opens a new scheme; any key edits the loaded one.
        p.setStatus(pk == null ? OperationStatus.ADDNEW : OperationStatus.EDIT);
        view = FormView.create(p, "bill");
        return act(() -> {
            // Only prepare and bind run here, so the form is built past preOpenForm as the class
            // comment states.
            view.prepare();
            view.bind();
        });
    }

    private List<String> act(Runnable action) {
        List<String> lines = new ArrayList<>();
        try {
            action.run();
        } catch (RuntimeException e) {
            lines.add(SessionManager.describe(e));
        }
        SessionManager.drain().forEach(e -> lines.add(String.valueOf(e[1])));
        view.snapshot().forEach((k, v) -> {
            // put returns the previous value, so a key is listed only when it is new or its value
            // changed.
            if (!v.equals(seen.put(k, v))) {
                lines.add(k + " = " + v);
            }
        });
        return lines;
    }

    private static void assertPrinted(List<String> printed, String... expected) {
        // Checks only that each line is present; order and any other lines are not checked.
        for (String line : expected) {
            Assertions.assertTrue(printed.contains(line), "expected \"" + line + "\"; printed:\n" + String.join("\n", printed));
        }
    }

    /** J138-J140: the F7s of creating org, row asset unit (unused permitted leaf units under it) and person in charge. */
    @Test
    void f7Filters() throws Exception {
        open(1L);
        assertPrinted(act(() -> view.f7("createorg", -1)), "f7 createorg offers 4: FA01, AU01, AU03, AU04");
        assertPrinted(act(() -> view.f7("assetunit", 1)), "f7 assetunit offers 1: AU04");
        // With creating org 201 no asset unit is offered.
        act(() -> view.getModel().setValue("createorg", 201L));
        assertPrinted(act(() -> view.f7("assetunit", 1)), "f7 assetunit offers 0:");
        assertPrinted(act(() -> view.f7("chargeperson", 1)), "show bos_listf7 Modal status=ADDNEW billForm=bos_user lookup filter=[entryentity.ispartjob = false]",
                "f7 chargeperson offers 2: zs, ls");
    }

    /** J141, J142: a new scheme takes the creating org; a loaded one numbers its tasks and locks rows with issued tasks. */
    @Test
    void openNewAndLoaded() throws Exception {
        assertPrinted(open(null), "value createorg = AU01", "value useorg = AU01", "value org = AU01");
        List<String> loaded = open(1L);
        assertPrinted(loaded, "value entryentity[0].splitdetailentity[1].taskid = 2", "value entryentity[1].splitdetailentity[0].taskid = 1",
                "enable assetunit[0] = false", "enable finaccountdate[0] = false", "enable chargeperson[0] = false");
        // Row 1 has no issued task, so it stays editable.
        Assertions.assertFalse(loaded.contains("enable assetunit[1] = false"));
    }

    /** J143: the rule dialog gets the row's rule and tasks; its answer replaces them, keeping the task still listed. */
    @Test
    void taskRuleDialog() throws Exception {
        open(1L);
        assertPrinted(act(() -> view.click("taskrule")), "show fa_inventory_taskrule Modal status=ADDNEW callback=taskrule params={taskstatus=A, entryjson="
                + "{\"entryRows\":[{\"inventperson\":2,\"splitFieldMap\":{\"headuseperson\":\"2\"},\"taskId\":1,\"taskStatus\":\"A\"},"
                + "{\"inventperson\":3,\"splitFieldMap\":{\"headuseperson\":\"3\"},\"taskId\":2,\"taskStatus\":\"B\"}],"
                + "\"rulename\":\"按使用人拆分\",\"splitfields\":\"headuseperson\"}, assetunit=200}");
        // The dialog the plug-in showed must itself open with those parameters.
        Assertions.assertTrue(FormView.create(view.getShownForms().get(view.getShownForms().size() - 1), null).open());
        String answer = "{\"rulename\":\"按使用部门拆分\",\"splitfields\":\"headusedept\",\"entryRows\":["
                + "{\"taskId\":2,\"splitFieldMap\":{\"headusedept\":\"400\"},\"inventperson\":3,\"taskStatus\":\"B\"},"
                + "{\"taskId\":0,\"splitFieldMap\":{\"headusedept\":\"401\"},\"inventperson\":2,\"taskStatus\":\"A\"}]}";
        // Task 2 is kept; task id 0 is a new row and is expected to get status A.
        assertPrinted(act(() -> view.closedCallBack(view.getShownForms().get(view.getShownForms().size() - 1), answer)),
                "value entryentity[0].taskrule = 按使用部门拆分", "value entryentity[0].splitdetailentity[0].splitfieldvalue = {\"headusedept\":\"400\"}",
                "value entryentity[0].splitdetailentity[0].inventperson = ls", "value entryentity[0].splitdetailentity[1].splitfieldvalue = {\"headusedept\":\"401\"}",
                "value entryentity[0].splitdetailentity[1].inventperson = zs", "value entryentity[0].splitdetailentity[1].entrystatus = A",
                "value entryentity[0].splitfieldentity[0].splitfield = headusedept");
        act(() -> view.getModel().createNewEntryRow("entryentity"));
        // The new row has no asset unit yet, so the dialog is refused.
        assertPrinted(act(() -> view.click("taskrule")), "tip: 请先选择资产组织。");
    }

    /** J144: assign saves the scheme and issues the tasks not yet issued; a closed or fully issued scheme is refused. */
    @Test
    void assignTasks() throws Exception {
        open(1L);
        assertPrinted(act(() -> view.itemClick("tbmain", "assign", null)), "saved fa_inventory_task 501", "saved fa_inventory_task 503",
                "success: 下达成功，可在盘点方案列表界面联查盘点任务。", "value entryentity[0].splitdetailentity[0].entrystatus = B",
                "value entryentity[1].splitdetailentity[0].entrystatus = B", "enable assetunit[1] = false", "enable chargeperson[1] = false");
        // Tasks 501 and 503 together are expected to have two counting records.
        Assertions.assertEquals(2, QueryServiceHelper.query("fa_inventory_record", "id",
                new QFilter[]{new QFilter("inventorytask", "in", new Object[]{501L, 503L})}).size());
        open(2L);
        // Scheme 2 is closed.
        assertPrinted(act(() -> view.itemClick("tbmain", "assign", null)), "tip: 方案已关闭，不能下达任务。");
        open(3L);
        // Every task of scheme 3 is already issued.
        assertPrinted(act(() -> view.itemClick("tbmain", "assign", null)), "tip: 所有任务均已下达，请勿重复下达。");
    }

    /** J144: assign on a new scheme saves it and issues its tasks. */
    @Test
    void assignNewScheme() throws Exception {
        open(null);
        act(() -> {
            view.getModel().createNewEntryRow("entryentity");
            view.getModel().setValue("assetunit", 200L, 0);
            // The current row must be set first, so the split row is created under entry row 0.
            view.getModel().setEntryCurrentRowIndex("entryentity", 0);
            view.getModel().createNewEntryRow("splitdetailentity");
            view.getModel().setValue("inventperson", 2L, 0, 0);
        });
        assertPrinted(act(() -> view.itemClick("tbmain", "assign", null)), "success: 下达成功，可在盘点方案列表界面联查盘点任务。",
                "value entryentity[0].splitdetailentity[0].entrystatus = B");
    }

    /** J145, J146: rows and rules with issued tasks cannot be removed; a rule and a person in charge exclude each other. */
    @Test
    void issuedTasksStay() throws Exception {
        open(1L);
        assertPrinted(act(() -> view.getModel().deleteEntryRows("entryentity", new int[]{0})), "tip: 存在已下达的盘点任务，不允许删除。");
        assertPrinted(act(() -> view.getModel().setValue("taskrule", "", 0)), "tip: 任务拆分规则中存在已下达任务，不能删除。");
        // The refused clear leaves the rule as it was.
        Assertions.assertEquals("按使用人拆分", view.getModel().getValue("taskrule", 0));
        // Expected to print nothing and to change no value in the snapshot.
        Assertions.assertTrue(act(() -> view.getModel().setValue("chargeperson", 2L, 0)).isEmpty());
        act(() -> view.getModel().setValue("taskrule", "按使用人拆分", 1));
        // Clearing the rule of row 1 removes its split rows and enables its person in charge
        // again.
        assertPrinted(act(() -> view.getModel().setValue("taskrule", "", 1)), "rows entryentity[1].splitdetailentity = 0", "enable chargeperson[1] = true");
        assertPrinted(act(() -> view.getModel().deleteEntryRows("entryentity", new int[]{1})), "rows entryentity = 1");
    }

    /** J144: a task takes the checker set on its split task. */
    @Test
    void assignTakesTheSplitTaskChecker() throws Exception {
        open(1L);
        // Checker 3 is set on split row 0 of entry row 0; task 501 must carry it.
        act(() -> view.getModel().setValue("inventorychecker", new Object[]{3L}, 0, 0));
        act(() -> view.itemClick("tbmain", "assign", null));
        Assertions.assertEquals(3L, QueryServiceHelper.queryOne("fa_inventory_task", "inventorychecker",
                new QFilter[]{new QFilter("id", "=", 501L)}).getLong("inventorychecker"));
    }
}
