/*
 * Overlay print type codes "0" to "2", for invoices, item lists and vehicle invoices, read through
 * getType.
 */
package kd.imc.bdm.common.constant;

/**
 * 套打类型
 */
public enum PrintTypeEnum {

    /** 套打发票 */
    INVOICE_PRINT("0"),

    /** 套打清单 */
    QD_PRINT("1"),

    /** 机动车发票打印 */
    VEHICLE_PRINT("2");

    private final String type;

    PrintTypeEnum(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
