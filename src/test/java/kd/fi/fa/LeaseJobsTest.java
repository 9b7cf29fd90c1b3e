package kd.fi.fa;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.DynamicTest;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestFactory;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.runner.HostRunner;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class LeaseJobsTest {

    @TestFactory
    Stream<DynamicTest> jobs() {
        return JobScenarios.run("lease.json");
    }

    /** J152: the changed contract saved by the import holds the recalculated term, exemption and daily rate. */
    @Test
    void importRecalculatesTheChangedContract() throws Exception {
        JSONObject group = JSON.parseObject(Files.readString(Path.of("src/test/resources/jobs/lease.json"), StandardCharsets.UTF_8));
        JSONObject scenario = JSON.parseObject("{\"form\": \"fa_lease_change_bill\", \"kind\": \"list\", \"actions\": [{\"import\": ["
                + "{\"leasecontract\": {\"number\": \"HT001\"}, \"org\": {\"number\": \"AU01\"}, \"changeitems\": [\"leaseenddate\", \"payruleentryentity\", \"discountrate\"],"
                + " \"changeitems_leaseenddate\": \"2025-06-30\", \"changeitems_discountrate\": \"4.35\","
                + " \"payruleentryentity\": [{\"startdate\": \"2024-01-01\", \"enddate\": \"2025-06-30\", \"frequency\": \"月\", \"amount\": 12000}]},"
                + "{\"leasecontract\": {\"number\": \"HT001\"}, \"org\": {\"number\": \"AU01\"}, \"changeitems\": [\"leaseenddate\", \"payruleentryentity\"],"
                + " \"changeitems_leaseenddate\": \"2024-12-31\", \"payruleentryentity\": [{\"startdate\": \"2024-01-01\", \"enddate\": \"2024-12-31\", \"frequency\": \"季\"}]}]}]}");
        scenario.put("data", group.getJSONObject("data"));
        scenario.put("user", group.getJSONObject("user"));
        HostRunner.run(scenario);

        DynamicObject[] baks = BusinessDataServiceHelper.load("fa_lease_contract", "",
                new QFilter[]{new QFilter("number", "=", "HT001"), new QFilter("isbak", "=", true), new QFilter("id", "!=", 6L)}, "id");
        Assertions.assertEquals(2, baks.length);
        DynamicObject longer = baks[0];
        Assertions.assertEquals(18, longer.getInt("leasemonths"));
        Assertions.assertEquals(18, longer.getInt("depremonths"));
        Assertions.assertFalse(longer.getBoolean("isexempt"));
        Assertions.assertEquals(0, new BigDecimal("0.0116665565").compareTo(longer.getBigDecimal("dailydiscountrate")));
        Assertions.assertEquals("B", longer.getDynamicObjectCollection("payruleentryentity").get(0).getString("paypoint"));
        DynamicObject shortTerm = baks[1];
        Assertions.assertEquals(12, shortTerm.getInt("leasemonths"));
        Assertions.assertTrue(shortTerm.getBoolean("isexempt"));
        Assertions.assertEquals(0, new BigDecimal("4.9").compareTo(shortTerm.getBigDecimal("discountrate")));
        DynamicObject original = BusinessDataServiceHelper.loadSingle(1L, "fa_lease_contract");
        Assertions.assertEquals(36, original.getInt("leasemonths"));
        Assertions.assertFalse(original.getBoolean("isbak"));
    }
}
