// Stand-in for the host platform (kd.bos): the status a bill form is open in.
package kd.bos.bill;

public enum BillOperationStatus {
    ADDNEW, EDIT, VIEW, SUBMIT, AUDIT
}
