/*
 * Mutable bean holding a list of printers and the name of the default printer.
 */
package kd.imc.sim.common.dto;

import java.util.List;
import java.util.Map;

/**
 * 开票组件所在机器的打印机：打印机列表（name 名称）与默认打印机
 */
public class PrinterInfoDTO {

    /**
     * Each map describes one printer; the list is null until setPrinters is called and is stored
     * by reference, not copied.
     */
    private List<Map<String, String>> printers;
    private String default_printer;

    public List<Map<String, String>> getPrinters() {
        return printers;
    }

    public void setPrinters(List<Map<String, String>> printers) {
        this.printers = printers;
    }

    public String getDefault_printer() {
        return default_printer;
    }

    public void setDefault_printer(String default_printer) {
        this.default_printer = default_printer;
    }
}
