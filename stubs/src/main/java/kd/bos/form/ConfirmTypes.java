// Stand-in for the host platform (kd.bos): kinds of confirmation box.
package kd.bos.form;

public enum ConfirmTypes {
    Default, Save, Delete, Fail
}
