/*
 * Runs each scenario in dispatch.json as its own dynamic test via JobScenarios.
 */
package kd.fi.fa;

import java.util.stream.Stream;

import org.junit.jupiter.api.DynamicTest;
import org.junit.jupiter.api.TestFactory;

public class DispatchJobsTest {

    @TestFactory
    Stream<DynamicTest> jobs() {
        return JobScenarios.run("dispatch.json");
    }
}
