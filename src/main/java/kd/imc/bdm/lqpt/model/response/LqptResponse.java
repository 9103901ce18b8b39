/*
 * Immutable reply holder that pairs a return code, a description and an untyped data payload.
 * success() checks the code.
 */
package kd.imc.bdm.lqpt.model.response;

/**
 * 乐企接口的应答：返回码（0000成功）、描述、数据
 */
public class LqptResponse {

    private final String code;
    private final String description;
    private final Object data;

    public LqptResponse(String code, String description, Object data) {
        this.code = code;
        this.description = description;
        this.data = data;
    }

    public boolean success() {
        // The constant is compared on the left, so a null code gives false rather than an
        // exception.
        return "0000".equals(code);
    }

    public String getDescription() {
        return description;
    }

    /**
     * Data is an untyped Object, so callers must cast it to the expected response bean themselves.
     */
    public Object getData() {
        return data;
    }
}
