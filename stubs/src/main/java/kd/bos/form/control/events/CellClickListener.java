// Stand-in for the host platform (kd.bos): listener of clicks on grid cells.
package kd.bos.form.control.events;

public class CellClickListener {

    public void cellClick(CellClickEvent evt) {
    }

    public void cellDoubleClick(CellClickEvent evt) {
    }
}
