// Stand-in for the host platform (kd.bos): the grid of a list: its rows, selection and columns.
package kd.bos.list;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.Control;
import kd.bos.mvc.list.ListView;

public class BillList extends Control {

    private ListView list() {
        return (ListView) view;
    }

    public ListSelectedRowCollection getSelectedRows() {
        return list().getSelectedRows();
    }

    public ListSelectedRowCollection getCurrentListAllRowCollection() {
        return list().getCurrentListAllRowCollection();
    }

    /** The focused row: the last selected one. */
    public ListSelectedRow getCurrentSelectedRowInfo() {
        ListSelectedRowCollection rows = getSelectedRows();
        return rows.isEmpty() ? null : rows.get(rows.size() - 1);
    }

    public Object getFocusRowPkId() {
        ListSelectedRow row = getCurrentSelectedRowInfo();
        return row == null ? null : row.getPrimaryKeyValue();
    }

    public BeforeCreateListColumnsArgs getBeforeCreateListColumnsArgs() {
        return list().getListColumnsArgs();
    }
}
