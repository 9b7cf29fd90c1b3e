// Stand-in for the host platform (kd.bos): the view of an open bill form.
package kd.bos.bill;

import kd.bos.form.IFormView;

public interface IBillView extends IFormView {

    void setBillStatus(BillOperationStatus status);
}
