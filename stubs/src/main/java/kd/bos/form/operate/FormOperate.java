// Stand-in of the Kingdee platform (kd.bos): an operation started from a form.
package kd.bos.form.operate;

import kd.bos.dataentity.OperateOption;

public class FormOperate {

    private final String operateKey;
    private final OperateOption option;

    public FormOperate(String operateKey, OperateOption option) {
        this.operateKey = operateKey;
        this.option = option;
    }

    /** The options the operation runs with; plug-ins may set variables on them before it runs. */
    public OperateOption getOption() {
        return option;
    }

    public String getOperateKey() {
        return operateKey;
    }
}
