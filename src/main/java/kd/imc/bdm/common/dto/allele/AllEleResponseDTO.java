/*
 * Generic reply from the digital invoice service, carrying a code, a description and a typed data
 * payload. getSuccess compares the code to the ErrorType.SUCCESS constant.
 */
package kd.imc.bdm.common.dto.allele;

import kd.imc.bdm.common.message.constant.ErrorType;

/**
 * 数电（全电）发票服务的应答：返回码、描述、数据
 */
public class AllEleResponseDTO<T> {

    private String errcode;
    private String description;
    private T data;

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

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
    }

    /**
     * Because equals is called on the constant's code, a null errcode gives false instead of
     * throwing.
     */
    public boolean getSuccess() {
        return ErrorType.SUCCESS.getCode().equals(errcode);
    }
}
