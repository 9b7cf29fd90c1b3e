// Stand-in for the host platform (kd.bos): a label control showing a text.
package kd.bos.form.control;

public class Label extends Control {

    public void setText(String text) {
        putState("text", text);
    }
}
