// Stand-in of the Kingdee platform (kd.bos): what an operation did: the rows it went through and the validators' errors.
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.validate.ValidateResult;
import kd.bos.entity.validate.ValidateResultCollection;

public class OperationResult {

    private final List<Object> successPkIds = new ArrayList<>();
    private final ValidateResultCollection validateResult = new ValidateResultCollection();
    private boolean success = true;
    private String message = "";
    private boolean showMessage = true;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    /** The errors, one a line, or the message set by the host. */
    public String getMessage() {
        StringBuilder text = new StringBuilder(message);
        for (ValidateResult result : validateResult.getValidateErrors()) {
            for (OperateErrorInfo error : result.getAllErrorInfo()) {
                if (text.length() > 0) {
                    text.append('\n');
                }
                text.append(error.getMessage());
            }
        }
        return text.toString();
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public List<Object> getSuccessPkIds() {
        return successPkIds;
    }

    public ValidateResultCollection getValidateResult() {
        return validateResult;
    }

    public boolean isShowMessage() {
        return showMessage;
    }

    public void setShowMessage(boolean showMessage) {
        this.showMessage = showMessage;
    }
}
