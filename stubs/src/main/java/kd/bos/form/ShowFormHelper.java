// Stand-in for the host platform (kd.bos): builds show parameters of common forms.
package kd.bos.form;

import kd.bos.list.ListShowParameter;

public class ShowFormHelper {

    public static ListShowParameter createShowListForm(String formId, boolean isMultiSelect) {
        return createShowListForm(formId, isMultiSelect, 0, false);
    }

    /**
     * Ignores f7Style and showApproved, which the platform helper applies to the list.
     */
    public static ListShowParameter createShowListForm(String formId, boolean isMultiSelect, int f7Style, boolean showApproved) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId("bos_listf7");
        parameter.setBillFormId(formId);
        parameter.setMultiSelect(isMultiSelect);
        parameter.setLookUp(true);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        return parameter;
    }
}
