/*
 * Mutable holder for the scope of automatic confirmation: tax numbers, organization records keyed
 * by tax number, organization names keyed by id, and two identity flags.
 */
package kd.imc.sim.common.dto;

import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 红字确认单自动确认的范围：可确认的对方税号、税号对应的企业主组织、处理的身份
 */
public class RedConfirmConfirmDTO {

    private Set<String> otherTaxNos;
    /**
     * Keyed by tax number; values are platform DynamicObject records, stored by reference.
     */
    private Map<String, DynamicObject> taxNoOrgMap;
    private Map<Long, String> orgEpNameMap;
    /**
     * Both flags are false until their setters are called.
     */
    private boolean allIdentity;
    private boolean sellerIdentity;

    public Set<String> getOtherTaxNos() {
        return otherTaxNos;
    }

    public void setOtherTaxNos(Set<String> otherTaxNos) {
        this.otherTaxNos = otherTaxNos;
    }

    public Map<String, DynamicObject> getTaxNoOrgMap() {
        return taxNoOrgMap;
    }

    public void setTaxNoOrgMap(Map<String, DynamicObject> taxNoOrgMap) {
        this.taxNoOrgMap = taxNoOrgMap;
    }

    public void setOrgEpNameMap(Map<Long, String> orgEpNameMap) {
        this.orgEpNameMap = orgEpNameMap;
    }

    public void setAllIdentity(boolean allIdentity) {
        this.allIdentity = allIdentity;
    }

    public void setSellerIdentity(boolean sellerIdentity) {
        this.sellerIdentity = sellerIdentity;
    }
}
