/*
 * Mutable description of one import template column. It is first filled from the template
 * definition, then given its position in the uploaded sheet.
 */
package kd.imc.bdm.common.model;

/**
 * 导入模板的字段（模板json的一项）：字段编码、表头名称、列号（A、B...），名称是否按实体替换、是否必填
 */
public class FileField {

    private String fieldCode;
    private String fieldName;
    /**
     * fieldOrder is the column letter as text. colIndex is the numeric position found by matching
     * the header.
     */
    private String fieldOrder;
    /**
     * Both flags start as FALSE rather than null, but their setters accept null.
     */
    private Boolean needReplaceName = Boolean.FALSE;
    private Boolean mustInput = Boolean.FALSE;
    /** 在上传文件中的列下标（从0起），按表头匹配得到 */
    private int colIndex = -1;

    public String getFieldCode() {
        return fieldCode;
    }

    public void setFieldCode(String fieldCode) {
        this.fieldCode = fieldCode;
    }

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getFieldOrder() {
        return fieldOrder;
    }

    public void setFieldOrder(String fieldOrder) {
        this.fieldOrder = fieldOrder;
    }

    public Boolean getNeedReplaceName() {
        return needReplaceName;
    }

    public void setNeedReplaceName(Boolean needReplaceName) {
        this.needReplaceName = needReplaceName;
    }

    public Boolean getMustInput() {
        return mustInput;
    }

    public void setMustInput(Boolean mustInput) {
        this.mustInput = mustInput;
    }

    public int getColIndex() {
        return colIndex;
    }

    public void setColIndex(int colIndex) {
        this.colIndex = colIndex;
    }
}
