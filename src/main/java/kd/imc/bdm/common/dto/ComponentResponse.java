/*
 * Wraps a component reply: the setters fill the return code and description, the data segment is
 * carried as the typed response, and isSucess judges success from the code alone.
 */
package kd.imc.bdm.common.dto;

/**
 * 税控开票组件的应答：返回码(errcode)、描述(description)及数据段(sjd)转成的对象
 */
public class ComponentResponse<T> {

    private String errcode;
    private String description;
    private T response;

    public String getErrcode() {
        return errcode;
    }

    public void setErrcode(String errcode) {
        this.errcode = errcode;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public T getResponse() {
        return response;
    }

    public void setResponse(T response) {
        this.response = response;
    }

    /**
     * 组件处理成功（返回码0000或0）
     */
    public boolean isSucess() {
        // Only the exact strings "0000" and "0" count as success. A null code, "00" or "0000 " all
        // return false.
        return "0000".equals(errcode) || "0".equals(errcode);
    }
}
