// Stand-in for the host platform (kd.bos): a panel holding other controls; can be collapsed.
package kd.bos.form.container;

import kd.bos.form.control.Control;

public class Container extends Control {

    public void setCollapse(boolean collapse) {
        putState("collapse", collapse);
    }
}
