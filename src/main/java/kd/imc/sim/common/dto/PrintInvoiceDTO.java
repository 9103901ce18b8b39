/*
 * Mutable bean for one print request, with the string fields fpdm, fphm, kpzl, jqbh, print_type,
 * printer_name and ylbz. Each field has a plain getter and setter and no validation.
 */
package kd.imc.sim.common.dto;

/**
 * 发票打印请求（发给税控组件）
 */
public class PrintInvoiceDTO {

    /**
     * Every field starts null and stays null unless set, and no combination of fields is checked
     * here.
     */
    private String fpdm;
    private String fphm;
    private String kpzl;
    private String jqbh;
    /**
     * Underscored names yield accessors such as getPrint_type, so renaming a field also renames
     * its bean property.
     */
    private String print_type;
    private String printer_name;
    private String ylbz;

    public String getFpdm() {
        return fpdm;
    }

    public void setFpdm(String fpdm) {
        this.fpdm = fpdm;
    }

    public String getFphm() {
        return fphm;
    }

    public void setFphm(String fphm) {
        this.fphm = fphm;
    }

    public String getKpzl() {
        return kpzl;
    }

    public void setKpzl(String kpzl) {
        this.kpzl = kpzl;
    }

    public String getJqbh() {
        return jqbh;
    }

    public void setJqbh(String jqbh) {
        this.jqbh = jqbh;
    }

    public String getPrint_type() {
        return print_type;
    }

    public void setPrint_type(String print_type) {
        this.print_type = print_type;
    }

    public String getPrinter_name() {
        return printer_name;
    }

    public void setPrinter_name(String printer_name) {
        this.printer_name = printer_name;
    }

    public String getYlbz() {
        return ylbz;
    }

    public void setYlbz(String ylbz) {
        this.ylbz = ylbz;
    }
}
