// Stand-in for the host platform (kd.bos): the status a form is open in.
package kd.bos.bill;

public enum OperationStatus {
    ADDNEW, EDIT, VIEW
}
