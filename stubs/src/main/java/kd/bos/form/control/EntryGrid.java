// Stand-in for the host platform (kd.bos): the grid of an entry; its hyperlink clicks go to the hyperlink listeners.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;

public class EntryGrid extends AbstractGrid {

    public void addHyperClickListener(HyperLinkClickListener listener) {
        listeners.add(listener);
    }

    public void setColumnProperty(String column, String property, LocaleString value) {
        putState(column + "." + property, value == null ? null : value.getLocaleValue());
    }

    public void setCellStyle(List<CellStyle> styles) {
        for (CellStyle style : styles) {
            putState(style.getFieldKey() + "[" + style.getRow() + "].foreColor", style.getForeColor());
        }
    }

    public void hyperLinkClick(String fieldName, int row) {
        HyperLinkClickEvent evt = new HyperLinkClickEvent(this, fieldName, row);
        for (Object l : new ArrayList<>(listeners)) {
            if (l instanceof HyperLinkClickListener) {
                ((HyperLinkClickListener) l).hyperLinkClick(evt);
            }
        }
    }
}
