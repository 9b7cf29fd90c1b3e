// Stand-in for the host platform (kd.bos): how a form is shown.
package kd.bos.form;

public enum ShowType {
    Modal, NewWindow, MainNewTabPage, InContainer, Floating, NonModal
}
