/*
 * Checks an invoice-application bill before issuing and fills in missing seller data.
 * validBillInvoice returns an ApiResult describing the first over-long field, while
 * dealCheckVessalVehicheMethod throws KDBizException for vehicle-and-vessel-tax bills and uses
 * countItemNumMethod to count goods rows. dealSetPeriodDateMethod then joins the period start and
 * end fields. setSaleInfo works on a bill object and setSaleInfoByTaxNo on imported row maps, and
 * both fill seller fields only where they are blank, through the overloaded fillBlank rule.
 */
package kd.imc.sim.common.helper;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.bos.exception.KDBizException;
import kd.imc.bdm.common.constant.ApiErrCodeEnum;
import kd.imc.bdm.common.constant.InvoiceType;
import kd.imc.bdm.common.dto.BillCheckProcessDto;
import kd.imc.bdm.common.dto.SaleAddrAndPayeeDTO;
import kd.imc.bdm.common.model.SaleInfo;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.GBKUtils;
import kd.imc.bdm.common.util.TaxUtils;
import kd.imc.sim.common.model.invoice.InvoiceSpecialType;
import kd.imc.sim.common.service.InvoiceCheckService;

/**
 * 开票申请单（sim_original_bill）的开票校验与补全
 */
public final class BillValidaterHelper {

    /**
     * Entry key of the goods rows, read by both the length checks and the single-goods-row check.
     */
    private static final String ITEM = "sim_original_bill_item";
    private static final String VESSEL_VEHICLE = "vehichevesselships";

    private BillValidaterHelper() {
    }

    /**
     * 单据能否开票：明细商品名称不超过100字符，计量单位不超过22字节，规格型号不超过40字节，交付手机不超过80字节
     *
     * @param isSave 是否保存时的校验
     */
    public static ApiResult validBillInvoice(DynamicObject bill, boolean isSave, BillCheckProcessDto process) {
        // Checks stop at the first failure, so one call reports at most one problem: item rows in
        // order first, then the buyer phone.
        String billNo = bill.getString("billno");
        DynamicObjectCollection items = bill.getDynamicObjectCollection(ITEM);
        for (int i = 0; i < items.size(); i++) {
            DynamicObject item = items.get(i);
            // The row number is 1-based, so the entry at i = 2 is reported as row 3.
            String prefix = String.format(ResManager.loadKDString("单据%1$s第%2$s行：", "BillValidaterHelper_0", "imc-sim-formplugin",
                    new Object[0]), billNo, i + 1);
            // StringUtils.length counts chars and gives 0 for null, so an empty name passes; the
            // limit is inclusive, so 100 chars pass and 101 fail. Unit and specification are
            // measured with GBKUtils.getGBKLength instead.
            if (StringUtils.length(item.getString("goodsname")) > 100) {
                return fail(prefix, ApiErrCodeEnum.INVOICE_OPEN_GOODNAMELENGTH);
            }
            if (GBKUtils.getGBKLength(item.getString("unit")) > 22) {
                return fail(prefix, ApiErrCodeEnum.INVOICE_OPEN_GOODUNIT);
            }
            if (GBKUtils.getGBKLength(item.getString("specification")) > 40) {
                return fail(prefix, ApiErrCodeEnum.INVOICE_OPEN_SPECIFICATION);
            }
        }
        // Reached only when every item row has passed, and its prefix carries the bill number
        // without a row.
        if (GBKUtils.getGBKLength(bill.getString("buyerphone")) > 80) {
            return fail(String.format(ResManager.loadKDString("单据%s：", "BillValidaterHelper_1", "imc-sim-formplugin", new Object[0]), billNo),
                    ApiErrCodeEnum.BILL_PUSH_BUYERRPHONE_ERROR_LEN);
        }
        return ApiResult.success(null);
    }

    /**
     * Message is the caller's prefix followed by the enum message, with the enum code as the error
     * code.
     */
    private static ApiResult fail(String prefix, ApiErrCodeEnum code) {
        return ApiResult.fail(prefix + code.getMsg(), code.getCode());
    }

    /**
     * 商品行数（不含折扣行）；rowType 不为空时只数该行性质
     */
    public static int countItemNumMethod(DynamicObjectCollection items, String rowType) {
        int count = 0;
        for (DynamicObject item : items) {
            String type = item.getString("rowtype");
            // With rowType null, every row whose rowtype is not "1" counts, including a null
            // rowtype; otherwise only exact matches count. Example: rowtypes "2","1","2" give 2
            // for null and 1 for "1".
            if (rowType == null ? !"1".equals(type) : rowType.equals(type)) {
                count++;
            }
        }
        return count;
    }

    /**
     * 代收车船税（E07）：只能开数电普票，车船税明细须有且只有一行，商品明细只能一行，所属期为 yyyy-MM
     */
    public static void dealCheckVessalVehicheMethod(DynamicObject bill) {
        // Any other special type returns at once, so callers can run this on every bill.
        if (!InvoiceSpecialType.InvoiceSpecialTypeEnum.VESSEL_VEHICLE_TAX.getCode().equals(bill.getString("specialtype"))) {
            return;
        }
        String billNo = bill.getString("billno");
        DynamicObjectCollection ships = bill.getDynamicObjectCollection(VESSEL_VEHICLE);
        if (ships.isEmpty()) {
            throw new KDBizException(String.format(ResManager.loadKDString("单据%s：特殊票种类型为代收车船税时，明细分录数据不能为空",
                    "BillValidaterHelper_2", "imc-sim-formplugin", new Object[0]), billNo));
        }
        // Checked after emptiness, so a bill with no tax rows reports the empty-rows error even if
        // its invoice type is also wrong.
        if (!InvoiceType.ALL_E_NORMAL.getTypeCode().equals(bill.getString("invoicetype"))) {
            throw new KDBizException(String.format(ResManager.loadKDString("单据%s：代收车船税特殊票种只允许开具数电票（普通发票）",
                    "BillValidaterHelper_3", "imc-sim-formplugin", new Object[0]), billNo));
        }
        if (ships.size() > 1) {
            throw new KDBizException(String.format(ResManager.loadKDString("单据%s：代收车船税分录数据只限一行", "BillValidaterHelper_4",
                    "imc-sim-formplugin", new Object[0]), billNo));
        }
        // Rows with rowtype "1" are not counted, so goods rows "2","1" count as one and pass.
        if (countItemNumMethod(bill.getDynamicObjectCollection(ITEM), null) > 1) {
            throw new KDBizException(String.format(ResManager.loadKDString("单据%s：代收车船税只支持一行商品明细", "BillValidaterHelper_5",
                    "imc-sim-formplugin", new Object[0]), billNo));
        }
        // Exactly one row exists here, because emptiness and size > 1 were rejected above.
        DynamicObject ship = ships.get(0);
        if (!InvoiceCheckService.isValidDateFormat(ship.getString("periodstartdate"))
                || !InvoiceCheckService.isValidDateFormat(ship.getString("periodenddate"))) {
            throw new KDBizException(String.format(ResManager.loadKDString("单据%s：税款所属期格式不正确，必须是：yyyy-MM", "BillValidaterHelper_6",
                    "imc-sim-formplugin", new Object[0]), billNo));
        }
        // Plain string comparison orders fixed-width yyyy-MM values the same way as time; equal
        // start and end pass.
        if (ship.getString("periodenddate").compareTo(ship.getString("periodstartdate")) < 0) {
            throw new KDBizException(String.format(ResManager.loadKDString("单据%s：税款所属期结束日期不能够早于开始日期", "BillValidaterHelper_7",
                    "imc-sim-formplugin", new Object[0]), billNo));
        }
    }

    /**
     * 代收车船税的税款所属期 = 起 + 空格 + 止
     */
    public static void dealSetPeriodDateMethod(DynamicObject bill) {
        for (DynamicObject ship : bill.getDynamicObjectCollection(VESSEL_VEHICLE)) {
            if (StringUtils.isNotBlank(ship.getString("periodstartdate")) && StringUtils.isNotBlank(ship.getString("periodenddate"))) {
                // Rows missing either end are left as they are; the stored value is start, one
                // space, end.
                ship.set("perioddate", ship.getString("periodstartdate") + " " + ship.getString("periodenddate"));
            }
        }
    }

    /**
     * 按单据的组织补全销方名称、税号、地址电话、开户行（只填空值）
     */
    public static void setSaleInfo(DynamicObject bill) {
        SaleInfo saleInfo = TaxUtils.getSaleInfoByOrg(DynamicObjectUtil.getDynamicObjectLongValue(bill.get("orgid")));
        SaleAddrAndPayeeDTO addr = TaxUtils.getDefaultAddrAndPayee(saleInfo);
        // Each field is set only if blank on the bill and non-blank in the source, so values the
        // user already entered are never overwritten.
        fillBlank(bill, "salername", saleInfo.getSaleName());
        fillBlank(bill, "salertaxno", saleInfo.getSaleTaxNo());
        fillBlank(bill, "saleraddr", addr.getInvoiceAddr());
        fillBlank(bill, "salerbank", addr.getOpenUserBank());
    }

    private static void fillBlank(DynamicObject bill, String field, String value) {
        if (StringUtils.isBlank(bill.getString(field)) && StringUtils.isNotBlank(value)) {
            bill.set(field, value);
        }
    }

    /**
     * 导入数据按销方信息补全（只填空值）：销方名称、税号、地址电话、开户行
     */
    public static void setSaleInfoByTaxNo(Map<String, List<Map<String, Object>>> billRows, SaleAddrAndPayeeDTO saleInfo) {
        // Every row of every bill gets the same seller; the map keys are not read.
        for (List<Map<String, Object>> rows : billRows.values()) {
            for (Map<String, Object> row : rows) {
                fillBlank(row, "salername", saleInfo.getSaleName());
                fillBlank(row, "salertaxno", saleInfo.getSaleTaxNo());
                fillBlank(row, "saleraddr", saleInfo.getInvoiceAddr());
                fillBlank(row, "salerbank", saleInfo.getOpenUserBank());
            }
        }
    }

    private static void fillBlank(Map<String, Object> row, String field, String value) {
        Object old = row.get(field);
        // Null and whitespace-only values (by toString) count as blank.
        if ((old == null || StringUtils.isBlank(old.toString())) && StringUtils.isNotBlank(value)) {
            row.put(field, value);
        }
    }
}
