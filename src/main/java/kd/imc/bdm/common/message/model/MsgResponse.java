/*
 * Result holder with an error code, an error message and response data, built through the two
 * factories or filled by JSON binding on these property names. Success is signalled by errorCode
 * equal to the SUCCESS code.
 */
package kd.imc.bdm.common.message.model;

import kd.imc.bdm.common.message.constant.ErrorType;

/**
 * 服务端返回的报文
 */
public class MsgResponse {

    private String errorCode;
    private String errorMsg;
    private String respData;

    /**
     * Takes the message first and the code second. respData stays null.
     */
    public static MsgResponse valueOfError(String errorMsg, String errorCode) {
        MsgResponse response = new MsgResponse();
        response.setErrorCode(errorCode);
        response.setErrorMsg(errorMsg);
        return response;
    }

    /**
     * errorMsg stays null on success.
     */
    public static MsgResponse valueOfSuccess(String respData) {
        MsgResponse response = new MsgResponse();
        response.setErrorCode(ErrorType.SUCCESS.getCode());
        response.setRespData(respData);
        return response;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public void setErrorMsg(String errorMsg) {
        this.errorMsg = errorMsg;
    }

    public String getRespData() {
        return respData;
    }

    public void setRespData(String respData) {
        this.respData = respData;
    }
}
