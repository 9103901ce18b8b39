/*
 * Holds a merge result: the merged bills, relations linking source bill lines to merged lines, and
 * a map between bill numbers. The two lists start empty so callers can add to them directly, while
 * billNoMap stays null until set.
 */
package kd.imc.bdm.common.dto.merge;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.imc.bdm.common.dto.BillRelationDTO;

/**
 * 单据合并结果：合并后的单据、原单据明细与合并单明细的关系、单据号对应
 */
public class MergeResponseDTO {

    private List<DynamicObject> bills = new ArrayList<>();
    private List<BillRelationDTO> relations = new ArrayList<>();
    private Map<String, String> billNoMap;

    public List<DynamicObject> getBills() {
        return bills;
    }

    public void setBills(List<DynamicObject> bills) {
        this.bills = bills;
    }

    public List<BillRelationDTO> getRelations() {
        return relations;
    }

    public void setRelations(List<BillRelationDTO> relations) {
        this.relations = relations;
    }

    public Map<String, String> getBillNoMap() {
        return billNoMap;
    }

    /**
     * No default map is created, so readers of getBillNoMap must handle null when no mapping was
     * set.
     */
    public void setBillNoMap(Map<String, String> billNoMap) {
        this.billNoMap = billNoMap;
    }
}
