/*
 * Validates each gift receipt before saving and attaches errors to the failing entity instead of
 * throwing. Receipts from other sources are checked against the organization's QR code amount
 * limit, while bill center receipts must name an available invoice type. Every receipt then needs
 * a device number unless InvoiceUtils.isAllEInvoice accepts its invoice type. Item rows are then
 * checked in order, with each discount row checked against the row above it. For a single row,
 * only the first rule that fails is reported. A KDBizException thrown during these checks becomes
 * an error message on that receipt.
 */
package kd.imc.sim.formplugin.giftreceipt.op.validater;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.sim.common.utils.MathUtils;

/**
 * @description: 赠品管理保存校验器
 */
public class GiftReceiptSaveValidator extends AbstractValidator {

    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.dataEntities;
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject giftReceipt = dataEntity.getDataEntity();
            try {
                DynamicObjectCollection items = giftReceipt.getDynamicObjectCollection("items");
                //如果来源不为单据中心，则需判断是否超过小票码限额
                String source = giftReceipt.getString("source");
                if (!"billcenter".equals(source)) {
                    // The org value is turned into its long id for the limit lookup.
                    long orgId = DynamicObjectUtil.getDynamicObjectLongValue(giftReceipt.get("org"));
                    //加载组织的小票码限额配置，未配置表示不控制限额
                    DynamicObject giftSetting = BusinessDataServiceHelper.loadSingle("bdm_st_qr_code_manage", "limit", new QFilter("orgid", "=", orgId).toArray());
                    // When the organization has no configuration row, no limit is enforced.
                    if (giftSetting != null) {
                        BigDecimal limit = giftSetting.getBigDecimal("limit");
                        // The amount compared is pre-tax: taxamount minus tax, summed over all
                        // rows, discounts included. For example, rows of 113/13 and -11.3/-1.3
                        // give 100 - 10 = 90. That receipt fails only if 90 exceeds the limit.
                        BigDecimal invoiceAmount = items.stream().map(item -> item.getBigDecimal("taxamount").subtract(item.getBigDecimal("tax"))).reduce(BigDecimal.ZERO, BigDecimal::add);
                        if (invoiceAmount.compareTo(limit) > 0) {
                            // The limit is shown in the message rounded half-up to two decimals.
                            addErrorMessage(dataEntity, String.format(ResManager.loadKDString("超过小票码限额，小票码限额为[%s]", "GiftReceiptSaveValidator_0", "imc-sim-formplugin", new Object[]{}), limit.setScale(2, BigDecimal.ROUND_HALF_UP)));
                        }
                    }
                } else {
                    //如果来源于单据中心，可选票种为空则提示报错
                    String availableInvoiceType = giftReceipt.getString("availableinvoicetype");
                    if (StringUtils.isBlank(availableInvoiceType)) {
                        addErrorMessage(dataEntity, ResManager.loadKDString("可选票种不能为空", "GiftReceiptSaveValidator_8", "imc-sim-formplugin", new Object[]{}));
                    }
                }
                //如果发票种类为非数电，则设备编号不能为空
                if (!InvoiceUtils.isAllEInvoice(giftReceipt.getString("invoicetype")) && StringUtils.isBlank(giftReceipt.getString("jqbh"))) {
                    addErrorMessage(dataEntity, ResManager.loadKDString("发票种类非数电，设备编号不能为空", "GiftReceiptSaveValidator_1", "imc-sim-formplugin", new Object[]{}));
                }
                // Row numbers in the messages are one-based, so i = 0 is reported as row 1.
                for (int i = 0; i < items.size(); i++) {
                    DynamicObject item = (DynamicObject) items.get(i);
                    String rowType = item.getString("rowtype");
                    BigDecimal taxAmount = item.getBigDecimal("taxamount");
                    if ("1".equals(rowType)) {
                        //如果折扣行在第一行，则不允许
                        if (i == 0) {
                            addErrorMessage(dataEntity, String.format(ResManager.loadKDString("第%s行明细折扣行上一行不能为折扣行", "GiftReceiptSaveValidator_2", "imc-sim-formplugin", new Object[]{}), i + 1));
                            continue;
                        }
                        //如果折扣行金额大于等于0，则予以提示
                        if (taxAmount.compareTo(BigDecimal.ZERO) >= 0) {
                            addErrorMessage(dataEntity, String.format(ResManager.loadKDString("第%s行明细折扣行不能大于等于0", "GiftReceiptSaveValidator_3", "imc-sim-formplugin", new Object[]{}), i + 1));
                            continue;
                        }
                        //如果折扣行上一行为折扣行，则予以提示
                        DynamicObject preItem = (DynamicObject) items.get(i - 1);
                        if ("1".equals(preItem.getString("rowtype"))) {
                            addErrorMessage(dataEntity, String.format(ResManager.loadKDString("第%s行明细折扣行上一行不能为折扣行", "GiftReceiptSaveValidator_2", "imc-sim-formplugin", new Object[]{}), i + 1));
                            continue;
                        }
                        //如果折扣大于商品行，则予以提示
                        BigDecimal preAmount = items.get(i - 1).getBigDecimal("taxamount");
                        // The goods row amount is compared with the size of the discount. For
                        // example, goods of 100 with a discount of -100 pass, while a discount of
                        // -100.01 fails.
                        if (preAmount.compareTo(taxAmount.abs()) < 0) {
                            addErrorMessage(dataEntity, String.format(ResManager.loadKDString("第%s行明细折扣行不能大于商品行金额", "GiftReceiptSaveValidator_4", "imc-sim-formplugin", new Object[]{}), i + 1));
                            continue;
                        }
                    } else {
                        //如果正常行金额小于等于0，则予以提示
                        if (taxAmount.compareTo(BigDecimal.ZERO) <= 0) {
                            addErrorMessage(dataEntity, String.format(ResManager.loadKDString("第%s行明细正常行不能小于等于0", "GiftReceiptSaveValidator_5", "imc-sim-formplugin", new Object[]{}), i + 1));
                            continue;
                        }
                        //正常行数量如果不为空，需要大于0
                        BigDecimal num = item.getBigDecimal("num");
                        // A null or zero quantity skips this check, so only a negative quantity is
                        // reported.
                        if (!MathUtils.isNullOrZero(num) && num.compareTo(BigDecimal.ZERO) < 0) {
                            addErrorMessage(dataEntity, String.format(ResManager.loadKDString("第%s行明细正常行数量不能小于等于0", "GiftReceiptSaveValidator_6", "imc-sim-formplugin", new Object[]{}), i + 1));
                            continue;
                        }
                        //正常行单价如果不为空，需要大于0
                        BigDecimal taxUnitPrice = item.getBigDecimal("taxunitprice");
                        // A null or zero unit price skips this check, so only a negative unit
                        // price is reported.
                        if (!MathUtils.isNullOrZero(taxUnitPrice) && taxUnitPrice.compareTo(BigDecimal.ZERO) < 0) {
                            addErrorMessage(dataEntity, String.format(ResManager.loadKDString("第%s行明细正常行单价不能小于等于0", "GiftReceiptSaveValidator_7", "imc-sim-formplugin", new Object[]{}), i + 1));
                            continue;
                        }
                    }
                }
            } catch (KDBizException e) {
                // The exception becomes an error on this receipt alone, and the loop goes on to
                // validate the remaining receipts.
                addErrorMessage(dataEntity, e.getMessage());
            }
        }
    }
}
