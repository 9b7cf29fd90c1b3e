// Stand-in for the host platform (kd.bos): listener told before a reference field's F7 list opens.
package kd.bos.form.field.events;

public interface BeforeF7SelectListener {

    void beforeF7Select(BeforeF7SelectEvent evt);
}
