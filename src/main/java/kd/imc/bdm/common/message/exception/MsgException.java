/*
 * Unchecked exception that carries a return code and a message for message handling.
 */
package kd.imc.bdm.common.message.exception;

import kd.imc.bdm.common.message.constant.ErrorType;

/**
 * 报文处理异常：带返回码和错误信息
 */
public class MsgException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    private final String errorCode;
    private final String errorMsg;

    public MsgException(String errorMsg) {
        // Without an explicit code, the FAIL code 9999 is used.
        this(ErrorType.FAIL.getCode(), errorMsg);
    }

    public MsgException(String errorCode, String errorMsg) {
        // The message also goes to the superclass, so getMessage and getErrorMsg return the same
        // text.
        super(errorMsg);
        this.errorCode = errorCode;
        this.errorMsg = errorMsg;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public String getErrorMsg() {
        return errorMsg;
    }
}
