// Stand-in for the host platform (kd.bos): a click (or double click) on a list row, may be cancelled.
package kd.bos.list.events;

import java.util.EventObject;

public class ListRowClickEvent extends EventObject {

    private final int row;
    private boolean cancel;

    public ListRowClickEvent(Object source, int row) {
        super(source);
        this.row = row;
    }

    public int getRow() {
        return row;
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
