/*
 * Holds three status strings for a blue invoice: VAT use, crediting status and excise tax purpose.
 * Values are kept as plain strings with no mapping to enums, and each is null until set.
 */
package kd.imc.bdm.common.dto.allele;

/**
 * 蓝票的用途状态：增值税用途、入账状态、消费税用途
 */
public class AllEleRedApplyQueryResponseDTO {

    private String valueAddedTaxUses;
    private String creditingStatus;
    private String exciseTaxPurposes;

    public String getValueAddedTaxUses() {
        return valueAddedTaxUses;
    }

    public void setValueAddedTaxUses(String valueAddedTaxUses) {
        this.valueAddedTaxUses = valueAddedTaxUses;
    }

    public String getCreditingStatus() {
        return creditingStatus;
    }

    public void setCreditingStatus(String creditingStatus) {
        this.creditingStatus = creditingStatus;
    }

    public String getExciseTaxPurposes() {
        return exciseTaxPurposes;
    }

    public void setExciseTaxPurposes(String exciseTaxPurposes) {
        this.exciseTaxPurposes = exciseTaxPurposes;
    }
}
