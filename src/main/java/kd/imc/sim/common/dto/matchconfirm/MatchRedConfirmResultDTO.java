/*
 * Snapshots one matched red confirmation line into final fields. The constructor takes the keys,
 * the bill number and the blue invoice code and number from the header record, and the original
 * line's sequence, goods name, specification, unit, rate and unit prices from the line record.
 * Quantity, amount and tax come from the caller, so they hold the share used in this match, not
 * the values stored on the line. The getters only return what was copied, and later changes to
 * either record do not reach this object.
 */
package kd.imc.sim.common.dto.matchconfirm;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 负数单据明细匹配到的一行红字确认单明细（金额、税额为负）
 */
public class MatchRedConfirmResultDTO {

    private final Long redConfirmPk;
    private final Long redConfirmItemPk;
    private final String infocode;
    private final String blueInvoiceCode;
    private final String blueInvoiceNo;
    private final int confirmOriItemSeq;
    private final String oriitemGoodsName;
    private final String oriItemSpecification;
    private final String oriItemUnit;
    private final String oriTaxRate;
    private final BigDecimal oriItemUnitprice;
    private final BigDecimal oriItemTaxUnitprice;
    private final BigDecimal oriItemNum;
    private final BigDecimal oriItemAmount;
    private final BigDecimal oriItemTax;
    /**
     * The constructor stores whatever flag the caller passes; this class only keeps it for
     * isNewMatchInfo.
     */
    private final boolean newMatchInfo;

    public MatchRedConfirmResultDTO(DynamicObject redConfirm, DynamicObject item, BigDecimal amount, BigDecimal tax,
            BigDecimal num, boolean newMatchInfo) {
        // Both casts require Long primary keys; a record with another key type throws
        // ClassCastException here, and a null record throws NullPointerException.
        this.redConfirmPk = (Long) redConfirm.getPkValue();
        this.redConfirmItemPk = (Long) item.getPkValue();
        // The red confirmation's own number comes from the header field number and is exposed as
        // infocode.
        this.infocode = redConfirm.getString("number");
        this.blueInvoiceCode = redConfirm.getString("originalinvoicecode");
        this.blueInvoiceNo = redConfirm.getString("originalinvoiceno");
        // The sequence is stored as a primitive int, so the field itself cannot hold null.
        this.confirmOriItemSeq = item.getInt("originseq");
        this.oriitemGoodsName = item.getString("goodsname");
        this.oriItemSpecification = item.getString("specification");
        this.oriItemUnit = item.getString("unit");
        // The tax rate is copied as text, not as a number.
        this.oriTaxRate = item.getString("taxrate");
        this.oriItemUnitprice = item.getBigDecimal("unitprice");
        this.oriItemTaxUnitprice = item.getBigDecimal("taxunitprice");
        // Quantity, amount and tax come from the arguments rather than from the line record, so
        // the same line can yield different results in different matches.
        this.oriItemNum = num;
        this.oriItemAmount = amount;
        this.oriItemTax = tax;
        this.newMatchInfo = newMatchInfo;
    }

    public Long getRedConfirmPk() {
        return redConfirmPk;
    }

    public Long getRedConfirmItemPk() {
        return redConfirmItemPk;
    }

    public String getInfocode() {
        return infocode;
    }

    public String getBlueInvoiceCode() {
        return blueInvoiceCode;
    }

    public String getBlueInvoiceNo() {
        return blueInvoiceNo;
    }

    public int getConfirmOriItemSeq() {
        return confirmOriItemSeq;
    }

    public String getOriitemGoodsName() {
        return oriitemGoodsName;
    }

    public String getOriItemSpecification() {
        return oriItemSpecification;
    }

    public String getOriItemUnit() {
        return oriItemUnit;
    }

    public String getOriTaxRate() {
        return oriTaxRate;
    }

    public BigDecimal getOriItemUnitprice() {
        return oriItemUnitprice;
    }

    public BigDecimal getOriItemTaxUnitprice() {
        return oriItemTaxUnitprice;
    }

    public BigDecimal getOriItemNum() {
        return oriItemNum;
    }

    public BigDecimal getOriItemAmount() {
        return oriItemAmount;
    }

    public BigDecimal getOriItemTax() {
        return oriItemTax;
    }

    public boolean isNewMatchInfo() {
        return newMatchInfo;
    }
}
