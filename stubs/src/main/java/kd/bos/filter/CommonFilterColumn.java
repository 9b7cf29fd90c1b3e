// Stand-in for the host platform (kd.bos): a column of the common filter of a list's filter panel.
package kd.bos.filter;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.field.ComboItem;

public class CommonFilterColumn extends FilterColumn {

    public CommonFilterColumn(String fieldName) {
        super(fieldName);
    }

    public void setDefaultValue(String defaultValue) {
        this.defaultValue = defaultValue;
    }

    public void setDefValue(String defValue) {
        this.defaultValue = defValue;
    }

    public void setComboItems(List<ComboItem> comboItems) {
        this.comboItems = comboItems == null ? new ArrayList<>() : comboItems;
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }
}
