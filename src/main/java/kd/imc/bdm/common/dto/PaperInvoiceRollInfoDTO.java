/*
 * Models a device's paper invoice stock as a current-invoice block and a list of rolls. Both
 * nested types hold every value as a string, counts included, so callers must parse them before
 * any arithmetic. The outer info and roll list stay null until set.
 */
package kd.imc.bdm.common.dto;

import java.util.List;

import kd.ismc.dim.common.constant.BeanFieldAnnotation;

/**
 * 设备的纸质发票库存：当前发票(info)及发票卷列表(volumn)
 */
public class PaperInvoiceRollInfoDTO {

    private InvoiceInfo info;
    private List<RollInfo> volumn;

    public InvoiceInfo getInfo() {
        return info;
    }

    public void setInfo(InvoiceInfo info) {
        this.info = info;
    }

    public List<RollInfo> getVolumn() {
        return volumn;
    }

    public void setVolumn(List<RollInfo> volumn) {
        this.volumn = volumn;
    }

    /**
     * 当前（下一张）发票
     */
    public static class InvoiceInfo {
        /**
         * Unlike RollInfo, these fields carry no BeanFieldAnnotation, so nothing here pairs them
         * with dynamic fields.
         */
        private String invoice_code;
        private String invoice_num;
        /** 剩余份数 */
        private String remainder;

        public String getInvoice_code() {
            return invoice_code;
        }

        public void setInvoice_code(String invoice_code) {
            this.invoice_code = invoice_code;
        }

        public String getInvoice_num() {
            return invoice_num;
        }

        public void setInvoice_num(String invoice_num) {
            this.invoice_num = invoice_num;
        }

        public String getRemainder() {
            return remainder;
        }

        public void setRemainder(String remainder) {
            this.remainder = remainder;
        }
    }

    /**
     * 发票卷：代码、起始号码、总份数、剩余份数、是否选中（卷列表行的同名字段）
     */
    public static class RollInfo {
        /**
         * Each annotation repeats the Java field name as its dynamicFiled string. Renaming a field
         * leaves that string unchanged, so the field and the annotation must be edited together to
         * stay matched.
         */
        @BeanFieldAnnotation(dynamicFiled = "invoice_code")
        private String invoice_code;
        @BeanFieldAnnotation(dynamicFiled = "invoice_num")
        private String invoice_num;
        /**
         * amount is the roll's total count and remainder what is left, both as text. For example,
         * a roll of "100" with "37" left has 63 used once both are parsed.
         */
        @BeanFieldAnnotation(dynamicFiled = "amount")
        private String amount;
        @BeanFieldAnnotation(dynamicFiled = "remainder")
        private String remainder;
        /**
         * select is held as a string rather than a boolean, so the selected marker is whatever
         * text the row field carries.
         */
        @BeanFieldAnnotation(dynamicFiled = "select")
        private String select;

        public String getInvoice_code() {
            return invoice_code;
        }

        public void setInvoice_code(String invoice_code) {
            this.invoice_code = invoice_code;
        }

        public String getInvoice_num() {
            return invoice_num;
        }

        public void setInvoice_num(String invoice_num) {
            this.invoice_num = invoice_num;
        }

        public String getAmount() {
            return amount;
        }

        public void setAmount(String amount) {
            this.amount = amount;
        }

        public String getRemainder() {
            return remainder;
        }

        public void setRemainder(String remainder) {
            this.remainder = remainder;
        }

        public String getSelect() {
            return select;
        }

        public void setSelect(String select) {
            this.select = select;
        }
    }
}
