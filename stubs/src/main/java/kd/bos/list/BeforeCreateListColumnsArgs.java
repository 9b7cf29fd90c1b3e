// Stand-in for the host platform (kd.bos): the columns a list is about to show.
package kd.bos.list;

import java.util.List;

public class BeforeCreateListColumnsArgs {

    private final List<IListColumn> listColumns;

    public BeforeCreateListColumnsArgs(List<IListColumn> listColumns) {
        this.listColumns = listColumns;
    }

    public List<IListColumn> getListColumns() {
        return listColumns;
    }
}
