// Stand-in of the Kingdee platform (kd.bos): makes the parameter to show a list for choosing rows.
package kd.bos.form;

import kd.bos.list.ListShowParameter;

public final class ShowFormHelper {

    private ShowFormHelper() {
    }

    public static ListShowParameter createShowListForm(String formId, boolean multiSelect, int f7Style, boolean showApproved) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId(formId);
        parameter.setMultiSelect(multiSelect);
        return parameter;
    }
}
