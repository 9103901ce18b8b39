// Stand-in of the Kingdee platform (kd.bos): what an operation did: the rows it went through, the validators' errors and the plug-ins' errors.
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.validate.ValidateResult;
import kd.bos.entity.validate.ValidateResultCollection;

public class OperationResult {

    private final List<Object> successPkIds = new ArrayList<>();
    private final Map<Object, String> billNos = new LinkedHashMap<>();
    private final ValidateResultCollection validateResult = new ValidateResultCollection();
    private final List<OperateErrorInfo> errorInfos = new ArrayList<>();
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
        for (IOperateInfo error : getAllErrorOrValidateInfo()) {
            if (text.length() > 0) {
                text.append('\n');
            }
            text.append(error.getMessage());
        }
        return text.toString();
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public List<Object> getSuccessPkIds() {
        return successPkIds;
    }

    /** Bill numbers of the rows the operation went through, by primary key. */
    public Map<Object, String> getBillNos() {
        return billNos;
    }

    public ValidateResultCollection getValidateResult() {
        return validateResult;
    }

    /** An error a plug-in reports for a row; the operation is then not successful. */
    public void addErrorInfo(OperateErrorInfo errorInfo) {
        errorInfos.add(errorInfo);
        success = false;
    }

    /** The validators' errors, then the plug-ins' errors. */
    public List<IOperateInfo> getAllErrorOrValidateInfo() {
        List<IOperateInfo> all = new ArrayList<>();
        for (ValidateResult result : validateResult.getValidateErrors()) {
            all.addAll(result.getAllErrorInfo());
        }
        all.addAll(errorInfos);
        return all;
    }

    public boolean isShowMessage() {
        return showMessage;
    }

    public void setShowMessage(boolean showMessage) {
        this.showMessage = showMessage;
    }
}
