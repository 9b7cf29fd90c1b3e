// Stand-in for the host platform (kd.bos): a grid control; its cell clicks go to the cell-click listeners.
package kd.bos.form.control;

import java.util.ArrayList;

import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;

public abstract class AbstractGrid extends Control {

    public void addCellClickListener(CellClickListener listener) {
        listeners.add(listener);
    }

    public void cellClick(String fieldKey, int row, boolean dbl) {
        CellClickEvent evt = new CellClickEvent(this, fieldKey, row);
        for (Object l : new ArrayList<>(listeners)) {
            if (l instanceof CellClickListener) {
                if (dbl) {
                    ((CellClickListener) l).cellDoubleClick(evt);
                } else {
                    ((CellClickListener) l).cellClick(evt);
                }
            }
        }
    }
}
