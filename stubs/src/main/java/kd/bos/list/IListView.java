// Stand-in for the host platform (kd.bos): the view of an open list.
package kd.bos.list;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.IFormView;

public interface IListView extends IFormView {

    ListSelectedRowCollection getSelectedRows();

    ListSelectedRowCollection getCurrentListAllRowCollection();

    void refresh();
}
