/*
 * Wraps invoice groups, each inner list one group of WorkbenchPrintInvoiceDTO, stored and returned
 * by the same reference.
 */
package kd.imc.sim.common.dto.bill.workbench;

import java.util.List;

/**
 * 同一发票种类待打印的发票，按连续的发票号码分组（一组可连续打印）
 */
public class WorkbenchPrintInvoiceGroupDTO {

    private List<List<WorkbenchPrintInvoiceDTO>> list;

    public List<List<WorkbenchPrintInvoiceDTO>> getList() {
        return list;
    }

    public void setList(List<List<WorkbenchPrintInvoiceDTO>> list) {
        this.list = list;
    }
}
