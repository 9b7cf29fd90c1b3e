// Stand-in for the host platform (kd.bos): event before the rows of a list export are queried.
package kd.bos.form.events;

import java.util.EventObject;

public class BeforeQueryOfExportEvent extends EventObject {

    private String selectFields;

    public BeforeQueryOfExportEvent(Object source, String selectFields) {
        super(source);
        this.selectFields = selectFields;
    }

    public String getSelectFields() {
        return selectFields;
    }

    public void setSelectFields(String selectFields) {
        this.selectFields = selectFields;
    }
}
