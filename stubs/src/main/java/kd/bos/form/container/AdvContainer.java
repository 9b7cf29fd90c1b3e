// Stand-in for the host platform (kd.bos): an advanced panel (title bar, collapsible).
package kd.bos.form.container;

public class AdvContainer extends Container {
}
