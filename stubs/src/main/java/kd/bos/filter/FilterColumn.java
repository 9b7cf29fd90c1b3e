// Stand-in for the host platform (kd.bos): a column of a list's filter panel (field, choices and default values).
package kd.bos.filter;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.field.ComboItem;

public class FilterColumn {

    private final String fieldName;
    protected final List<Object> defaultValues = new ArrayList<>();
    protected List<ComboItem> comboItems = new ArrayList<>();
    protected String defaultValue;
    protected boolean mustInput;

    public FilterColumn(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getFieldName() {
        return fieldName;
    }

    /** The default values; a single default value set alone counts as one. */
    public List<Object> getDefaultValues() {
        return defaultValues.isEmpty() ? getStartValues() : defaultValues;
    }

    public void setDefaultValues(List values) {
        defaultValues.clear();
        if (values != null) {
            defaultValues.addAll(values);
        }
    }

    public List<ComboItem> getComboItems() {
        return comboItems;
    }

    /** The values the column starts with: its default values, else its default value. */
    public List<Object> getStartValues() {
        List<Object> values = new ArrayList<>(defaultValues);
        if (values.isEmpty() && defaultValue != null && !defaultValue.isEmpty()) {
            values.add(defaultValue);
        }
        return values;
    }

    @Override
    public String toString() {
        StringBuilder s = new StringBuilder("filtercolumn ").append(fieldName).append(": default=").append(getStartValues());
        s.append(" items=[");
        for (int i = 0; i < comboItems.size(); i++) {
            s.append(i == 0 ? "" : ",").append(comboItems.get(i).getValue());
        }
        return s.append("]").append(mustInput ? " mustinput" : "").toString();
    }
}
