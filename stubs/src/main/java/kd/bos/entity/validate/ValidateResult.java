// Stand-in of the Kingdee platform (kd.bos): the errors one validator reported.
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.operate.result.OperateErrorInfo;

public class ValidateResult {

    private final List<OperateErrorInfo> errors = new ArrayList<>();

    public void addErrorInfo(OperateErrorInfo error) {
        errors.add(error);
    }

    public List<OperateErrorInfo> getAllErrorInfo() {
        return errors;
    }
}
