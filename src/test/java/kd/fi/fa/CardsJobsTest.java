package kd.fi.fa;

import java.util.stream.Stream;

import org.junit.jupiter.api.DynamicTest;
import org.junit.jupiter.api.TestFactory;

public class CardsJobsTest {

    @TestFactory
    Stream<DynamicTest> jobs() {
        return JobScenarios.run("cards.json");
    }
}
