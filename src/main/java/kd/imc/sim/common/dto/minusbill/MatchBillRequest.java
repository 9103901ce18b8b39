/*
 * Bundles the inputs of one match run: bills or merged bills to be matched, the original bills
 * split into those not yet matched and those already matched, line relations to merged bills, and
 * relation records linking earlier bills to their match bills. Each field is a plain reference,
 * stored and returned as is, with nothing derived or checked.
 */
package kd.imc.sim.common.dto.minusbill;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.imc.bdm.common.dto.BillRelationDTO;

/**
 * 一次匹配的单据：未匹配过的负数单据（合并后待匹配）、已匹配过的负数单据及其匹配单
 */
public class MatchBillRequest {

    /**
     * Both kinds of bill are DynamicObject, so the list itself does not show which kind each entry
     * is.
     */
    private List<DynamicObject> matchBillsOrMergeBills;
    private List<DynamicObject> noMatchOriginalBills;
    private List<DynamicObject> matchOriginalBills;
    /** 单据明细与合并单明细的关系 */
    private List<BillRelationDTO> relations;
    /** 已匹配过的单据与匹配单的关系（sim_matchbill_relation） */
    private DynamicObject[] bill2MatchBillRelation;

    public List<DynamicObject> getMatchBillsOrMergeBills() {
        return matchBillsOrMergeBills;
    }

    public void setMatchBillsOrMergeBills(List<DynamicObject> matchBillsOrMergeBills) {
        this.matchBillsOrMergeBills = matchBillsOrMergeBills;
    }

    public List<DynamicObject> getNoMatchOriginalBills() {
        return noMatchOriginalBills;
    }

    public void setNoMatchOriginalBills(List<DynamicObject> noMatchOriginalBills) {
        this.noMatchOriginalBills = noMatchOriginalBills;
    }

    public List<DynamicObject> getMatchOriginalBills() {
        return matchOriginalBills;
    }

    public void setMatchOriginalBills(List<DynamicObject> matchOriginalBills) {
        this.matchOriginalBills = matchOriginalBills;
    }

    public List<BillRelationDTO> getRelations() {
        return relations;
    }

    public void setRelations(List<BillRelationDTO> relations) {
        this.relations = relations;
    }

    /**
     * Unlike the other fields this one is an array, so callers that need a List must wrap it.
     */
    public DynamicObject[] getBill2MatchBillRelation() {
        return bill2MatchBillRelation;
    }

    public void setBill2MatchBillRelation(DynamicObject[] bill2MatchBillRelation) {
        this.bill2MatchBillRelation = bill2MatchBillRelation;
    }
}
