// Stand-in for the host platform (kd.bos): the view of an open mobile form.
package kd.bos.mvc.form;

import kd.bos.form.ClientMethod;
import kd.bos.form.FormShowParameter;

public class MobileFormView extends FormView {

    public MobileFormView(FormShowParameter showParameter) {
        super(showParameter, "mobile");
    }

    public void callClientAppMethod(ClientMethod method, Object args) {
        log("client " + method + (args == null ? "" : " " + fmt(args)));
    }
}
