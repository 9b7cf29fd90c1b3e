// Stand-in for the host platform (kd.bos): the edit of a reference field; before its F7 list opens the listeners may filter it.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;

public class BasedataEdit extends FieldEdit {

    private final List<BeforeF7SelectListener> beforeF7SelectListeners = new ArrayList<>();

    public void addBeforeF7SelectListener(BeforeF7SelectListener listener) {
        beforeF7SelectListeners.add(listener);
    }

    @Override
    public void clearListeners() {
        super.clearListeners();
        beforeF7SelectListeners.clear();
    }

    /** Tells the listeners in the order added (the runner calls it when the user opens the F7); stops when cancelled. */
    public void fireBeforeF7Select(BeforeF7SelectEvent evt) {
        for (BeforeF7SelectListener l : new ArrayList<>(beforeF7SelectListeners)) {
            l.beforeF7Select(evt);
            if (evt.isCancel()) {
                return;
            }
        }
    }
}
