// Stand-in for the host platform (kd.bos): the view of an open bill form.
package kd.bos.mvc.bill;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.IBillView;
import kd.bos.form.FormShowParameter;
import kd.bos.mvc.form.FormView;

public class BillView extends FormView implements IBillView {

    public BillView(FormShowParameter showParameter) {
        super(showParameter, "bill");
    }

    @Override
    public void setBillStatus(BillOperationStatus status) {
        state.put("billstatus", status);
    }
}
