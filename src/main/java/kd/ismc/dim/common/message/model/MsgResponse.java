/*
 * Reply holder with an error code and message. The public constructor sets only the code from the
 * given ErrorType.
 */
package kd.ismc.dim.common.message.model;

import kd.ismc.dim.common.message.constant.ErrorType;

/**
 * 报文处理结果
 */
public class MsgResponse {

    private String errorCode;
    private String errorMsg;

    public MsgResponse(ErrorType errorType) {
        this.errorCode = errorType.getCode();
    }

    /**
     * The FAIL code set by the constructor is immediately replaced by errorCode, so the result
     * carries exactly the code and message passed in.
     */
    public static MsgResponse valueOfError(String errorMsg, String errorCode) {
        MsgResponse response = new MsgResponse(ErrorType.FAIL);
        response.errorCode = errorCode;
        response.errorMsg = errorMsg;
        return response;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public void setErrorMsg(String errorMsg) {
        this.errorMsg = errorMsg;
    }
}
