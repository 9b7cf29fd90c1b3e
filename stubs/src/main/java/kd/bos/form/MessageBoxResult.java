// Stand-in for the host platform (kd.bos): answer to a message box.
package kd.bos.form;

public enum MessageBoxResult {
    Yes, No, OK, Cancel, None
}
