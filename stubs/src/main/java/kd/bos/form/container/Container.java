// Stand-in for the host platform (kd.bos): a panel holding other controls; can be collapsed.
package kd.bos.form.container;

import kd.bos.form.control.Control;

public class Container extends Control {

    private boolean collapse;

    public boolean isCollapse() {
        return collapse;
    }

    public void setCollapse(boolean collapse) {
        this.collapse = collapse;
        putState("collapse", collapse);
    }
}
