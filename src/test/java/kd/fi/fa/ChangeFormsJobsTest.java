/*
 * Runs each scenario of the changeforms.json job group as its own dynamic test.
 */
package kd.fi.fa;

import java.util.stream.Stream;

import org.junit.jupiter.api.DynamicTest;
import org.junit.jupiter.api.TestFactory;

class ChangeFormsJobsTest {

    @TestFactory
    Stream<DynamicTest> jobs() {
        return JobScenarios.run("changeforms.json");
    }
}
