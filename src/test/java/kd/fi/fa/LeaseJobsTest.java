/*
 * Runs the lease.json job group and adds direct tests that load that group's data and call code
 * outside a single form. These tests cover the mobile counting helpers in FaInventMobUtil (finding
 * a user's open records and scanning cards) and an import of lease contract changes, checked
 * against the saved backup contracts. loadData resets the session and scenario data before
 * loading, so each test starts from the group's rows. lines drains the printed messages, so each
 * call sees only what was printed since the last drain.
 */
package kd.fi.fa;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.DynamicTest;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestFactory;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.form.MobileFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.runner.HostRunner;
import kd.bos.runner.ScenarioData;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fa.inventory.mobile.FaInventMobUtil;

public class LeaseJobsTest {

    @TestFactory
    Stream<DynamicTest> jobs() {
        return JobScenarios.run("lease.json");
    }

    /**
     * Reads and parses lease.json again on each call; loadData calls it twice, once for the data
     * and once for the user.
     */
    static JSONObject group() throws Exception {
        return JSON.parseObject(Files.readString(Path.of("src/test/resources/jobs/lease.json"), StandardCharsets.UTF_8));
    }

    /** Loads the group's data with its user as the current one. */
    static void loadData() throws Exception {
        // Both resets come first, so rows and messages left by an earlier test do not carry into
        // this one.
        SessionManager.reset();
        ScenarioData.reset();
        ScenarioData.load(group().getJSONObject("data"));
        ScenarioData.setUser(group().getJSONObject("user"));
    }

    private static List<String> lines() {
        // Draining empties the queue, so a second call returns only what was printed after the
        // first.
        return SessionManager.drain().stream().map(e -> String.valueOf(e[1])).collect(Collectors.toList());
    }

    /** FaInventMobUtil: a user's open counting records (own cards, tasks he checks, entrusted to him) and their tasks. */
    @Test
    void mobileInventoryFindsTheUsersOpenRecords() throws Exception {
        loadData();
        // The Long and the String form of getLatestSchemeId both resolve user 2's latest scheme:
        // id 4, named 年中盘点.
        Assertions.assertEquals(4L, FaInventMobUtil.getLatestSchemeId(2L).getId());
        Assertions.assertEquals("年中盘点", FaInventMobUtil.getLatestSchemeId("2").getName());
        // User 2's open tasks are expected to be 601 and 602.
        Assertions.assertEquals(Set.of(601L, 602L), FaInventMobUtil.queryInventSchemeList(2L));
        DataSet all = FaInventMobUtil.queryMobileInventAll(2L, true, false);
        Set<Long> records = new java.util.TreeSet<>();
        for (Row row : all) {
            // Rows from the different sources carry the record id under either id or recordid, so
            // a null id falls back to recordid.
            records.add(row.getLong("id") == null ? row.getLong("recordid") : row.getLong("id"));
        }
        Assertions.assertEquals(Set.of(701L, 702L, 703L), records);
    }

    /** FaInventMobUtil.updateRecord: scanning marks the card counted once; unknown, not-counted and others' cards are told. */
    @Test
    void mobileInventoryScanMarksTheCardCounted() throws Exception {
        loadData();
        MobileFormShowParameter p = new MobileFormShowParameter();
        p.setFormId("fa_mobile_inventpage");
        MobileFormView view = new MobileFormView(p);
        Assertions.assertTrue(view.open());
        // The first scan of BC001 under scheme 4 marks record 701 as counted and shows the success
        // form, which is the first message printed.
        FaInventMobUtil.updateRecord(view, "BC001", "4", "年中盘点");
        Assertions.assertTrue(lines().get(0).startsWith("show fa_mobile_inventsuccess Floating"));
        DynamicObject record = QueryServiceHelper.queryOne("fa_inventory_record", "inventorystate,inventoryquantity,difference,inventoryuser",
                new QFilter[]{new QFilter("id", "=", 701L)});
        // After the scan, record 701 has state A, a difference of zero and user 2 as the counter.
        Assertions.assertEquals("A", record.getString("inventorystate"));
        Assertions.assertEquals(0, record.getBigDecimal("difference").signum());
        Assertions.assertEquals(2L, record.getLong("inventoryuser"));
        // Scanning BC001 again is expected to report it as already scanned rather than count it
        // twice. After that, BC003 succeeds for record 703, BC004 needs no count, BC005 belongs to
        // another person and BC009 does not exist.
        FaInventMobUtil.updateRecord(view, "BC001", "4", "年中盘点");
        FaInventMobUtil.updateRecord(view, "BC003", "4", "年中盘点");
        FaInventMobUtil.updateRecord(view, "BC004", "4", "年中盘点");
        FaInventMobUtil.updateRecord(view, "BC005", "4", "年中盘点");
        FaInventMobUtil.updateRecord(view, "BC009", "4", "年中盘点");
        // The two scanInventory calls, one with a Long user and one with a String user, add the
        // ScanQRCode client action and the fa_mobile_eg form to the expected output.
        FaInventMobUtil.scanInventory(view, 2L, null, "4", "年中盘点");
        FaInventMobUtil.scanInventory(view, "3", null, "4", "年中盘点");
        List<String> printed = lines();
        // Each entry is a prefix, so the params after the shown part, such as the rest of the
        // success form's params, are not checked.
        String[] expected = {"show fa_mobile_inventerror Floating status=ADDNEW params={recordid=701, realcardid=null, schemeid=4, schemename=年中盘点, errortip=“BC001”资产已扫描。",
            "show fa_mobile_inventsuccess Floating status=ADDNEW params={recordid=703,",
            "show fa_mobile_inventerror Floating status=ADDNEW params={recordid=null, realcardid=1000000000004, schemeid=4, schemename=年中盘点, errortip=“BC004”资产无需盘点。",
            "show fa_mobile_inventerror Floating status=ADDNEW params={recordid=null, realcardid=1000000000005, schemeid=4, schemename=年中盘点, errortip=“BC005”非本人资产。",
            "show fa_mobile_nocard Floating status=ADDNEW params={recordid=null, realcardid=null, schemeid=4, schemename=年中盘点, errortip=“BC009”该资产在当前系统中不存在。",
            "client ScanQRCode", "show fa_mobile_eg Floating"};
        // The counts must match and each line must start with its expected prefix in order, so any
        // extra, missing or reordered message fails the test.
        Assertions.assertEquals(expected.length, printed.size(), String.join("\n", printed));
        for (int i = 0; i < expected.length; i++) {
            Assertions.assertTrue(printed.get(i).startsWith(expected[i]), printed.get(i));
        }
        // Every form shown during the scans must itself open.
        view.getShownForms().forEach(shown -> Assertions.assertTrue(new MobileFormView(shown).open(), shown.getFormId()));
    }

    /** J152: the changed contract saved by the import holds the recalculated term, exemption and daily rate. */
    @Test
    void importRecalculatesTheChangedContract() throws Exception {
        JSONObject group = JSON.parseObject(Files.readString(Path.of("src/test/resources/jobs/lease.json"), StandardCharsets.UTF_8));
        // Two import rows change contract HT001. The first ends it on 2025-06-30 with monthly
        // payments of 12000 and a 4.35 discount rate. The second ends it on 2024-12-31 with
        // quarterly payments and no rate change.
        JSONObject scenario = JSON.parseObject("{\"form\": \"fa_lease_change_bill\", \"kind\": \"list\", \"actions\": [{\"import\": ["
                + "{\"leasecontract\": {\"number\": \"HT001\"}, \"org\": {\"number\": \"AU01\"}, \"changeitems\": [\"leaseenddate\", \"payruleentryentity\", \"discountrate\"],"
                + " \"changeitems_leaseenddate\": \"2025-06-30\", \"changeitems_discountrate\": \"4.35\","
                + " \"payruleentryentity\": [{\"startdate\": \"2024-01-01\", \"enddate\": \"2025-06-30\", \"frequency\": \"月\", \"amount\": 12000}]},"
                + "{\"leasecontract\": {\"number\": \"HT001\"}, \"org\": {\"number\": \"AU01\"}, \"changeitems\": [\"leaseenddate\", \"payruleentryentity\"],"
                + " \"changeitems_leaseenddate\": \"2024-12-31\", \"payruleentryentity\": [{\"startdate\": \"2024-01-01\", \"enddate\": \"2024-12-31\", \"frequency\": \"季\"}]}]}]}");
        // The group's data and user are used as they are, without the per-scenario merge that
        // JobScenarios does.
        scenario.put("data", group.getJSONObject("data"));
        scenario.put("user", group.getJSONObject("user"));
        HostRunner.run(scenario);

        // Each imported change is expected to save a backup copy of HT001 with isbak set. The copy
        // with id 6 is left out of the count. The results are ordered by id, and the test takes
        // the lower id as the first row's copy.
        DynamicObject[] baks = BusinessDataServiceHelper.load("fa_lease_contract", "",
                new QFilter[]{new QFilter("number", "=", "HT001"), new QFilter("isbak", "=", true), new QFilter("id", "!=", 6L)}, "id");
        Assertions.assertEquals(2, baks.length);
        DynamicObject longer = baks[0];
        // 2024-01-01 to 2025-06-30 gives 18 months for both the lease and the depreciation term,
        // and this copy is not exempt, while the 12-month copy is.
        Assertions.assertEquals(18, longer.getInt("leasemonths"));
        Assertions.assertEquals(18, longer.getInt("depremonths"));
        Assertions.assertFalse(longer.getBoolean("isexempt"));
        // Rates are compared with compareTo, so a difference only in scale, such as trailing
        // zeros, does not fail the check.
        Assertions.assertEquals(0, new BigDecimal("0.0116665565").compareTo(longer.getBigDecimal("dailydiscountrate")));
        Assertions.assertEquals("B", longer.getDynamicObjectCollection("payruleentryentity").get(0).getString("paypoint"));
        DynamicObject shortTerm = baks[1];
        Assertions.assertEquals(12, shortTerm.getInt("leasemonths"));
        Assertions.assertTrue(shortTerm.getBoolean("isexempt"));
        // The second row gives no rate, and its copy is expected to hold 4.9.
        Assertions.assertEquals(0, new BigDecimal("4.9").compareTo(shortTerm.getBigDecimal("discountrate")));
        // Contract 1 is expected to be unchanged by the import: 36 months and not a backup.
        DynamicObject original = BusinessDataServiceHelper.loadSingle(1L, "fa_lease_contract");
        Assertions.assertEquals(36, original.getInt("leasemonths"));
        Assertions.assertFalse(original.getBoolean("isbak"));
    }
}
