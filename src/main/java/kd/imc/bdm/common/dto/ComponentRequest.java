/*
 * Holds one request for the tax-control invoicing component. The constructor fixes the operation
 * type, data segment, extension map and terminal number, which are then read-only. The invoice
 * type is the only field set afterwards.
 */
package kd.imc.bdm.common.dto;

import java.util.Map;

/**
 * 发往税控开票组件的请求报文：操作类型(czlx)、终端标识(hxbzdh)、数据段(sjd)
 */
public class ComponentRequest {

    /** 操作类型 */
    private String czlx;
    /** 数据段 */
    private Map<String, String> sjd;
    /** 扩展信息 */
    private Map<String, String> kzxx;
    /** 终端编号 */
    private String hxbzdh;
    /** 发票种类（税控设备的种类代码） */
    private String invoice_type;

    public ComponentRequest(String czlx, Map<String, String> sjd, Map<String, String> kzxx, String hxbzdh) {
        this.czlx = czlx;
        this.sjd = sjd;
        this.kzxx = kzxx;
        // A null terminal number is stored as an empty string, so getHxbzdh never returns null.
        // The maps and the operation type are kept as given, null included.
        this.hxbzdh = hxbzdh == null ? "" : hxbzdh;
    }

    public String getCzlx() {
        return czlx;
    }

    public Map<String, String> getSjd() {
        return sjd;
    }

    public Map<String, String> getKzxx() {
        return kzxx;
    }

    public String getHxbzdh() {
        return hxbzdh;
    }

    public String getInvoice_type() {
        return invoice_type;
    }

    public void setInvoice_type(String invoice_type) {
        this.invoice_type = invoice_type;
    }
}
