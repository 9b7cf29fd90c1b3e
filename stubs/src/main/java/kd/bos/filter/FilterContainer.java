// Stand-in for the host platform (kd.bos): the filter panel of a list.
package kd.bos.filter;

import kd.bos.form.control.Control;
import kd.bos.mvc.list.ListView;

public class FilterContainer extends Control {

    public String getEntityId() {
        return view instanceof ListView ? ((ListView) view).getEntityTypeId() : null;
    }
}
