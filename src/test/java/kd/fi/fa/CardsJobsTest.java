/*
 * Runs the cards.json job group as dynamic tests, and separately tests the real-card picker opened
 * over depreciation adjustment bill 81. pick loads the group's data, then a fixed bill and
 * financial card ZC002, then any extra rows. It opens the bill and opens the picker as its child.
 * It then selects the given rows, presses OK and returns the messages printed after the selection.
 */
package kd.fi.fa;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.DynamicTest;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestFactory;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.form.ShowFormHelper;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.runner.ScenarioData;

public class CardsJobsTest {

    @TestFactory
    Stream<DynamicTest> jobs() {
        return JobScenarios.run("cards.json");
    }

    /**
     * J273 for a depreciation adjustment bill: no form of the module opens the real-card picker from that bill, so the
     * picker is opened here over such a bill (as the runner opens a form a parent showed) and OK is pressed.
     */
    @Test
    void depreAdjustPicker() throws Exception {
        // A second adjustment bill, with the same org, depreciation use and period as bill 81,
        // already lists real card 12, which the fixed data ties to ZC002.
        String adjusted = "{\"fa_depreadjustbill\": [{\"id\": 82, \"org\": 100, \"depreuse\": 1, \"period\": 1202402, \"entryentity\": [{\"realcard\": 12}]}]}";
        // With rows 0 and 1 selected and no extra bill, the only expected output is the refusal
        // naming ZC001.
        Assertions.assertEquals(List.of("error: 已计提折旧且折旧额不为0、非工作量法的卡片才能做折旧调整单。不满足要求卡片资产编码：ZC001"), pick("{}", 0, 1));
        Assertions.assertEquals(List.of("error: 卡片本期已做折旧调整单，不能重复调整。资产编码：ZC002"), pick(adjusted, 1));
        // Row 1 alone passes when no other bill adjusts its card: the picker returns real card id
        // 12 and then closes.
        Assertions.assertEquals(List.of("return [12]", "closed fa_realcard_listf7"), pick("{}", 1));
    }

    private static List<String> pick(String extra, Integer... rows) throws Exception {
        JSONObject group = JSON.parseObject(Files.readString(Path.of("src/test/resources/jobs/cards.json"), StandardCharsets.UTF_8));
        SessionManager.reset();
        ScenarioData.reset();
        ScenarioData.load(group.getJSONObject("data"));
        // Bill 81 is the bill opened below; card ZC002 is in period 1202402, the same period as
        // the bill, under the same org and depreciation use.
        ScenarioData.load(JSON.parseObject("{\"fa_depreadjustbill\": [{\"id\": 81, \"billno\": \"TZ001\", \"org\": 100, \"depreuse\": 1, \"period\": 1202402}],"
                + " \"fa_card_fin\": [{\"id\": 52, \"number\": \"ZC002\", \"org\": 100, \"depreuse\": 1, \"assetbook\": 1, \"bizperiod\": 1202402,"
                + " \"period\": 1202402, \"realcard\": 12, \"realcardmasterid\": 12, \"depremethod\": 1, \"monthdepre\": 20, \"endperiod\": 99999999999}]}"));
        // Extra rows are loaded last; with "{}" nothing is added.
        ScenarioData.load(JSON.parseObject(extra));
        ScenarioData.setUser(group.getJSONObject("user"));
        BillShowParameter bill = new BillShowParameter();
        bill.setFormId("fa_depreadjustbill");
        bill.setPkId(81L);
        bill.setStatus(OperationStatus.EDIT);
        FormView parent = FormView.create(bill, "bill");
        parent.open();
        ListShowParameter picker = ShowFormHelper.createShowListForm("fa_card_real_base", true);
        picker.setFormId("fa_realcard_listf7");
        // With the parent page set, the picker sees the adjustment bill as the form that showed
        // it.
        picker.setParentPageId(parent.getPageId());
        ListView list = (ListView) FormView.create(picker, "list");
        list.open();
        list.select(List.of(rows));
        // Discards what opening and selecting printed, so only the messages caused by OK are
        // returned.
        SessionManager.drain();
        list.click("btnok");
        List<String> lines = new ArrayList<>();
        // The second element of each drained entry is the printed text.
        SessionManager.drain().forEach(e -> lines.add(String.valueOf(e[1])));
        return lines;
    }
}
