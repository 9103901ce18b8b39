/*
 * Pairs each taxation method with its stored string code and display name, and adds a check for
 * the two fully digital difference-taxation codes.
 */
package kd.imc.sim.common.model.invoice;

/**
 * 征税方式（发票 taxedtype、原始单据 taxationstyle）
 */
public enum TaxedTypeEnum {

    normal("0", "普通征税"),
    subtract("1", "减按计征"),
    deduction("2", "差额征税"),
    all_e_reduced_tax("3", "减按征税"),
    all_e_deduction_full("4", "差额征税-全额开票"),
    all_e_deduction("5", "差额征税-差额开票");

    private final String value;
    private final String name;

    TaxedTypeEnum(String value, String name) {
        this.value = value;
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public String getName() {
        return name;
    }

    /**
     * 是否数电的差额征税（全额开票或差额开票）
     */
    public static boolean alleTaxedTypeDeduction(String taxedType) {
        // Only "5" and "4" count; the older difference taxation "2" and a null input both give
        // false.
        return all_e_deduction.value.equals(taxedType) || all_e_deduction_full.value.equals(taxedType);
    }
}
