// Stand-in for the host platform (kd.bos): the edit control of a field (its caption can be changed).
package kd.bos.form.field;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.control.Control;

public class FieldEdit extends Control {

    public void setCaption(LocaleString caption) {
        putState("caption", caption == null ? null : caption.getLocaleValue());
    }
}
