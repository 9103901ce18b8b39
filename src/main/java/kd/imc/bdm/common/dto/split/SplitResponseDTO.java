/*
 * Holds a split result that is set once through the constructor: the invoices produced and the
 * relations from bill lines to invoice lines. There are no setters, and both lists are kept as
 * passed.
 */
package kd.imc.bdm.common.dto.split;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.imc.bdm.common.dto.BillRelationDTO;

/**
 * 单据拆分结果：拆出的发票及单据明细与发票明细的对应关系
 */
public class SplitResponseDTO {

    private List<DynamicObject> invoices;
    private List<BillRelationDTO> relations;

    public SplitResponseDTO(List<DynamicObject> invoices, List<BillRelationDTO> relations) {
        this.invoices = invoices;
        this.relations = relations;
    }

    public List<DynamicObject> getInvoices() {
        return invoices;
    }

    public List<BillRelationDTO> getRelations() {
        return relations;
    }
}
