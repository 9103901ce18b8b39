/*
 * Validates the rows of an import of already-issued vehicle invoices, gathering all of a row's
 * errors into one list instead of stopping at the first. commonCheck covers required fields,
 * lengths and tax arithmetic; issuedCheck covers the invoice number, duplicates, the issue date
 * and the device. Both end in fail, which joins the messages, logs them at the row's start index,
 * and marks both the row DTO and the batch-wide DTO as failed. issuedCheck compares the device
 * against the set held by totalCheckDto, and getJspSet adds one seller's type-2 device numbers to
 * a set the caller supplies.
 */
package kd.imc.sim.formplugin.issuing.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.bdm.common.util.BigDecimalUtil;
import kd.imc.sim.common.AsyncCheckDTO;
import kd.imc.sim.common.dto.vehicle.VehicleInvoiceCheckDTO;
import kd.imc.sim.common.utils.ApiVerifyUtil;
import kd.imc.sim.common.utils.TaxCalcUtil;
import kd.imc.sim.formplugin.vehicle.validator.VehicleInvoiceValidator;

/**
 * 机动车发票（已开具的金税盘机动车销售统一发票）导入的校验
 */
public final class VehicleImportHelper {

    /** 金税盘的设备类型 */
    private static final String JSP_TYPE = "2";

    /** 必填字段：字段、名称、最大字节数 */
    private static final Object[][] MUST_FIELDS = {
        {"buyername", "购买方名称", 100}, {"buyertaxno", "购买方纳税人识别号", 20}, {"vehicletype", "车辆类型", 40},
        {"brandmodel", "厂牌型号", 60}, {"producingarea", "产地", 32}, {"certificatenum", "合格证号", 50},
        {"enginenum", "发动机号", 60}, {"vehicleidcode", "车辆识别代号/车架号码", 23}, {"producingname", "生产企业名称", 40},
        {"salername", "销方名称", 100}, {"salertaxno", "销方税号", 20}, {"drawer", "开票人", 10}};

    private VehicleImportHelper() {
    }

    /**
     * 销方的金税盘设备编号
     */
    public static void getJspSet(String taxNo, Set<String> jspEquipmentNos) {
        // Only equipment of type JSP_TYPE for this tax number is loaded. Results are added to the
        // passed set, so calls for several sellers accumulate and duplicates collapse.
        QFilter filter = new QFilter("taxno", "=", taxNo).and("equipmenttype", "=", JSP_TYPE);
        for (DynamicObject equipment : BusinessDataServiceHelper.load("bdm_tax_equipment", "equipmentno", filter.toArray())) {
            jspEquipmentNos.add(equipment.getString("equipmentno"));
        }
    }

    /**
     * 票面字段：必填与长度，价税合计、税额为数值，税率合法且税额与价税合计、税率相符
     */
    public static void commonCheck(ImportLogger logger, ImportBillData billData, AsyncCheckDTO checkDto,
            VehicleInvoiceCheckDTO totalCheckDto) {
        JSONObject invoice = billData.getData();
        List<String> messages = new ArrayList<>();
        // The loop index forms the resource key, so labels use VehicleImportHelper_0 to
        // VehicleImportHelper_11 in array order; reordering MUST_FIELDS changes which key each
        // label uses. Every field adds an entry, and blank entries are dropped later in fail.
        for (int i = 0; i < MUST_FIELDS.length; i++) {
            Object[] field = MUST_FIELDS[i];
            messages.add(VehicleInvoiceValidator.checkNullAndLengthMessage(invoice.getString((String) field[0]), (Integer) field[2],
                    ResManager.loadKDString((String) field[1], "VehicleImportHelper_" + i, "imc-sim-formplugin", new Object[0])));
        }
        String totalAmount = invoice.getString("totalamount");
        String totalTax = invoice.getString("totaltax");
        String taxRate = invoice.getString("taxrate");
        messages.add(VehicleInvoiceValidator.checkIsNumberMessage(totalAmount,
                ResManager.loadKDString("价税合计", "VehicleImportHelper_20", "imc-sim-formplugin", new Object[0])));
        messages.add(VehicleInvoiceValidator.checkIsNumberMessage(totalTax,
                ResManager.loadKDString("税额", "VehicleImportHelper_21", "imc-sim-formplugin", new Object[0])));
        // The rate is compared as text through List.contains, so a rate written in another textual
        // form does not match. An invalid rate skips the tax arithmetic.
        if (!Arrays.asList(ApiVerifyUtil.getFloatTaxRate()).contains(taxRate)) {
            messages.add(ResManager.loadKDString("税率不合法", "VehicleImportHelper_22", "imc-sim-formplugin", new Object[0]));
        } else if (BigDecimalUtil.isNumber(totalAmount) && BigDecimalUtil.isNumber(totalTax)) {
            BigDecimal calcTax = TaxCalcUtil.calTax(new BigDecimal(totalAmount), BigDecimal.ZERO, taxRate, true);
            // compareTo ignores scale, so 13.0 and 13.00 count as equal; any other difference,
            // even one cent, adds an error showing both values.
            if (calcTax.compareTo(new BigDecimal(totalTax)) != 0) {
                messages.add(String.format(ResManager.loadKDString("税额错误，实际税额%1$s,传入税额%2$s", "VehicleImportHelper_23",
                        "imc-sim-formplugin", new Object[0]), calcTax, totalTax));
            }
        }
        fail(logger, billData, checkDto, totalCheckDto, messages);
    }

    /**
     * 已开具发票：发票代码号码、开票日期必填，号码为8位数字，系统中尚无此发票，开票设备为销方的金税盘
     */
    public static void issuedCheck(ImportLogger logger, ImportBillData billData, AsyncCheckDTO checkDto,
            VehicleInvoiceCheckDTO totalCheckDto) {
        JSONObject invoice = billData.getData();
        String invoiceCode = invoice.getString("invoicecode");
        String invoiceNo = invoice.getString("invoiceno");
        List<String> messages = new ArrayList<>();
        messages.add(VehicleInvoiceValidator.checkNullAndLengthMessage(invoiceCode, 12,
                ResManager.loadKDString("发票代码", "VehicleImportHelper_30", "imc-sim-formplugin", new Object[0])));
        // A null or non-8-digit number is reported and skips the duplicate query. That query runs
        // only for a well-formed number and matches code and number together.
        if (invoiceNo == null || !invoiceNo.matches("\\d{8}")) {
            messages.add(ResManager.loadKDString("发票号码须为8位数字", "VehicleImportHelper_31", "imc-sim-formplugin", new Object[0]));
        } else if (QueryServiceHelper.exists("sim_vatinvoice_vehicles",
                new QFilter("invoicecode", "=", invoiceCode).and("invoiceno", "=", invoiceNo).toArray())) {
            messages.add(ResManager.loadKDString("发票已存在，不能重复导入", "VehicleImportHelper_32", "imc-sim-formplugin", new Object[0]));
        }
        // Only presence is checked here, not the date's value.
        if (invoice.get("issuetime") == null) {
            messages.add(ResManager.loadKDString("开票日期不能为空", "VehicleImportHelper_33", "imc-sim-formplugin", new Object[0]));
        }
        String jqbh = invoice.getString("jqbh");
        // A missing jqbh is shown as empty text in the message.
        if (!totalCheckDto.getJspEquipmentNoSet().contains(jqbh)) {
            messages.add(String.format(ResManager.loadKDString("设备编号%s不是销方的金税盘", "VehicleImportHelper_34",
                    "imc-sim-formplugin", new Object[0]), StringUtils.defaultString(jqbh)));
        }
        fail(logger, billData, checkDto, totalCheckDto, messages);
    }

    private static void fail(ImportLogger logger, ImportBillData billData, AsyncCheckDTO checkDto, VehicleInvoiceCheckDTO totalCheckDto,
            List<String> messages) {
        // Blank messages are dropped and any trailing semicolon is trimmed before joining with
        // semicolons, so "A;" and "B" become "A;B" with no doubled separator.
        String message = messages.stream().filter(StringUtils::isNotBlank).map(m -> StringUtils.removeEnd(m, ";"))
                .collect(Collectors.joining(";"));
        // When there are no errors, nothing is logged and both flags are left as they were, so an
        // earlier failure is never reset to success.
        if (!message.isEmpty()) {
            logger.log(billData.getStartIndex(), message);
            checkDto.setSuccess(false);
            totalCheckDto.setCheckSuccess(false);
        }
    }
}
