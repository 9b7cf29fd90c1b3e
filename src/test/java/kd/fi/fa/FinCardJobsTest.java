package kd.fi.fa;

import java.util.stream.Stream;

import org.junit.jupiter.api.DynamicTest;
import org.junit.jupiter.api.TestFactory;

/** J233–J246: the financial card form, its business-record section, forecast and import. */
public class FinCardJobsTest {

    @TestFactory
    Stream<DynamicTest> jobs() {
        // Each scenario of fincard.json becomes its own test, run over fresh data.
        return JobScenarios.run("fincard.json");
    }
}
