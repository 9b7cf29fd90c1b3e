// Stand-in for the host platform (kd.bos): a control of a form, found by key; records visible changes in its view.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.form.IFormView;
import kd.bos.form.control.events.ClickListener;
import kd.bos.mvc.form.FormView;

public class Control {

    protected String key;
    protected IFormView view;
    protected final List<Object> listeners = new ArrayList<>();

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public IFormView getView() {
        return view;
    }

    public void setView(IFormView view) {
        this.view = view;
    }

    public void addClickListener(ClickListener listener) {
        listeners.add(listener);
    }

    /** Forgets the listeners (each request of the host registers them anew). */
    public void clearListeners() {
        listeners.clear();
    }

    /** Listeners added to this control (the runner fires events to them). */
    public List<Object> getListeners() {
        return listeners;
    }

    public void click() {
        EventObject evt = new EventObject(this);
        for (Object l : new ArrayList<>(listeners)) {
            if (l instanceof ClickListener) {
                ((ClickListener) l).click(evt);
            }
        }
    }

    /** Records a visible property change of this control in its view. */
    protected void putState(String prop, Object value) {
        if (view instanceof FormView) {
            ((FormView) view).putControlState(key, prop, value);
        }
    }
}
