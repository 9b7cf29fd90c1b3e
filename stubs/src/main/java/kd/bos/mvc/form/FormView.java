// Stand-in for the host platform (kd.bos): the view of an open form; keeps its state.
package kd.bos.mvc.form;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.form.IFormView;

public class FormView implements IFormView {

    protected final Map<String, Object> controlStates = new LinkedHashMap<>();

    public void putControlState(String key, String prop, Object value) {
        controlStates.put(key + "." + prop, value);
    }

    @Override
    public <T> T getControl(String key) {
        return null;
    }
}
