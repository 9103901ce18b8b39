// Stand-in of the Kingdee platform (kd.bos): what an import runs with: the form imported into and the options chosen for it.
package kd.bos.form.plugin.impt;

import java.util.Map;

public class ImportContext {

    private final String formId;
    private final Map<String, Object> option;

    public ImportContext(String formId, Map<String, Object> option) {
        this.formId = formId;
        this.option = option;
    }

    public String getFormId() {
        return formId;
    }

    public Map<String, Object> getOption() {
        return option;
    }
}
