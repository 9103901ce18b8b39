/*
 * Paged variant of the digital invoice reply. data holds one page as a list, and totalElement is
 * the count across all pages, defaulting to 0.
 */
package kd.imc.bdm.common.dto.allele;

import java.util.List;

import kd.imc.bdm.common.message.constant.ErrorType;

/**
 * 数电（全电）发票服务的分页查询应答：返回码、描述、本页数据、总条数
 */
public class AllEleResponseListDTO<T> {

    private String errcode;
    private String description;
    private List<T> data;
    private int totalElement;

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

    public List<T> getData() {
        return data;
    }

    public void setData(List<T> data) {
        this.data = data;
    }

    /**
     * With a total of 45 and pages of 20, a caller needs 3 pages. This class only stores the total
     * and does no paging itself.
     */
    public int getTotalElement() {
        return totalElement;
    }

    public void setTotalElement(int totalElement) {
        this.totalElement = totalElement;
    }

    /**
     * Success means errcode equals the ErrorType.SUCCESS code, and a null errcode yields false.
     */
    public boolean getSuccess() {
        return ErrorType.SUCCESS.getCode().equals(errcode);
    }
}
