// Stand-in of the Kingdee platform (kd.bos): the outcome of a service call: success, message, error code and data.
package kd.bos.entity.api;

public class ApiResult {

    private boolean success;
    private String message;
    private String errorCode;
    private Object data;

    public static ApiResult success(Object data) {
        ApiResult result = new ApiResult();
        result.success = true;
        result.errorCode = "0";
        result.message = "";
        result.data = data;
        return result;
    }

    public static ApiResult fail(String message, String errorCode) {
        ApiResult result = new ApiResult();
        result.success = false;
        result.message = message;
        result.errorCode = errorCode;
        return result;
    }

    public boolean getSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public Object getData() {
        return data;
    }
}
