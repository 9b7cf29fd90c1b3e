/*
 * Runs the clear.json scenarios as dynamic tests. It also checks that, for the clear apply bill
 * and the clear bill, a Yes answer to a confirmation with an arbitrary id closes the opened form.
 */
package kd.fi.fa;

import java.util.stream.Stream;

import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.DynamicTest;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestFactory;

import kd.bos.bill.BillShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.mvc.form.FormView;
import kd.bos.runner.ScenarioData;

public class ClearJobsTest {

    @TestFactory
    Stream<DynamicTest> jobs() {
        return JobScenarios.run("clear.json");
    }

    /** J77, J232: the forms shown here ask nothing, so the answer to a confirmation is given to the plug-in directly. */
    @Test
    void j77j232AnyOtherConfirmAnswerClosesTheBill() {
        for (String formId : new String[] {"fa_clearapplybill", "fa_clearbill"}) {
            // Resetting the data for each form keeps the second form from seeing what the first
            // one changed.
            ScenarioData.reset();
            BillShowParameter p = new BillShowParameter();
            p.setFormId(formId);
            FormView view = FormView.create(p, "bill");
            Assertions.assertTrue(view.open());
            // Every plug-in of the view gets the same event, with the callback id "any" and the
            // answer Yes.
            view.getPlugins().forEach(plugin -> plugin.confirmCallBack(new MessageBoxClosedEvent(view, "any", MessageBoxResult.Yes)));
            Assertions.assertTrue(view.isClosed(), formId);
        }
    }
}
