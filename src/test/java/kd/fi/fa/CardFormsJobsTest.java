package kd.fi.fa;

import java.util.stream.Stream;

import org.junit.jupiter.api.DynamicTest;
import org.junit.jupiter.api.TestFactory;

/** Card forms: real card, asset book, asset card, split target card, attached devices (J32-J35, J102-J120, J177-J182, J202-J208). */
public class CardFormsJobsTest {

    @TestFactory
    Stream<DynamicTest> jobs() {
        // Each scenario of cardforms.json becomes its own test, run over fresh data.
        return JobScenarios.run("cardforms.json");
    }
}
