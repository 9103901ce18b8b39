/*
 * Looks up tax devices in bdm_tax_equipment, validates the devices chosen on bills, and asks the
 * invoicing component for a device's invoice stock and online status. Two loaders back the
 * lookups: one matches by device number alone, the other also requires the device to belong to a
 * tax number, and both return null on blank input. The bill checks go through checkJQBH, which
 * picks the tax number by applicant and rejects a missing or disabled device via isDisableJQBH and
 * isEnable. Component queries go through ComponentServiceHelper and call again while the component
 * reports it is busy.
 */
package kd.imc.bdm.common.helper;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.constant.ComponentInterfaceTypeEnum;
import kd.imc.bdm.common.constant.InvoiceType;
import kd.imc.bdm.common.dto.ComponentRequest;
import kd.imc.bdm.common.dto.ComponentResponse;
import kd.imc.bdm.common.dto.PaperInvoiceRollInfoDTO;
import kd.imc.bdm.common.message.exception.MsgException;
import kd.imc.bdm.common.util.InvoiceUtils;

/**
 * 税控设备(bdm_tax_equipment)：设备编号equipmentno、设备类型equipmenttype、所属税号taxno、启用状态enable（0禁用）、
 * 终端分录terminalentry(terminalno)、限额分录limitentry(invoicetype, limitamount)；设备的发票库存、在线状态问税控开票组件
 */
public final class EquipmentHelper {

    private static final String ENTITY = "bdm_tax_equipment";
    /**
     * Both loaders read only these fields, so a field read elsewhere in this class must be listed
     * here.
     */
    private static final String FIELDS = "equipmentno,equipmentname,equipmenttype,taxno,enable,"
            + "terminalentry.terminalno,limitentry.invoicetype,limitentry.limitamount";
    /** 区块链、托管（主机）模式设备 */
    private static final Set<String> HOST_MODE_TYPES = new HashSet<>(Arrays.asList("4", "5", "6", "7"));
    /** 经税控开票组件开票的设备：税务UKey、税控盘、金税盘 */
    private static final Set<String> COMPONENT_TYPES = new HashSet<>(Arrays.asList("0", "1", "2"));
    /** 可选择发票卷的纸质发票 */
    private static final Set<String> PAPER_TYPES = new HashSet<>(Arrays.asList(
            InvoiceType.PAPER_SPECIAL_INVOICE.getTypeCode(), InvoiceType.PAPER_NOMAL_INVOICE.getTypeCode(),
            InvoiceType.PAPER_VOLUME_INVOICE.getTypeCode(), InvoiceType.PAPER_VEHICLE_INVOICE.getTypeCode()));
    /** 组件忙，稍后重试 */
    private static final List<String> BUSY_CODES = Arrays.asList("0001", "0002");
    /**
     * This counts every call including the first, so a busy component is asked at most three
     * times.
     */
    private static final int MAX_TRY_TIMES = 3;

    private EquipmentHelper() {
    }

    /**
     * 设备类型，设备不存在时为空串
     */
    public static String getEquipmentTypeByNo(String equipmentNo) {
        DynamicObject device = loadDevice(equipmentNo);
        // A blank number also gives an empty string, because loadDevice returns null for it.
        return device == null ? "" : device.getString("equipmenttype");
    }

    public static boolean isBlockChainOrHostModeDevice(String equipmentType) {
        return HOST_MODE_TYPES.contains(equipmentType);
    }

    public static boolean isComponentDevice(String equipmentType) {
        return COMPONENT_TYPES.contains(equipmentType);
    }

    /**
     * 设备类型能开具的发票种类：金税盘另可开机动车发票，托管、服务器类设备开专普票和电子专普票
     */
    public static Set<String> getInvoiceTypeByEquipmentType(String equipmentType) {
        Set<String> types = new HashSet<>(Arrays.asList(InvoiceType.PAPER_SPECIAL_INVOICE.getTypeCode(),
                InvoiceType.PAPER_NOMAL_INVOICE.getTypeCode(), InvoiceType.ELECTRICAL_NORMAL_INVOICE.getTypeCode(),
                InvoiceType.ELECTRICAL_SPECIAL_INVOICE.getTypeCode()));
        // Type 3 joins the component types in adding roll invoices, and only type 2 adds vehicle
        // invoices. So type 2 yields six codes and an unknown type yields the base four.
        if (isComponentDevice(equipmentType) || "3".equals(equipmentType)) {
            types.add(InvoiceType.PAPER_VOLUME_INVOICE.getTypeCode());
        }
        if ("2".equals(equipmentType)) {
            types.add(InvoiceType.PAPER_VEHICLE_INVOICE.getTypeCode());
        }
        return types;
    }

    /**
     * 组件设备开纸质发票时可选择发票卷
     */
    public static boolean checkIsSupportSelectInvoiceRoll(String invoiceType, String equipmentType) {
        return isComponentDevice(equipmentType) && PAPER_TYPES.contains(invoiceType);
    }

    /**
     * 设备的当前发票和发票卷，组件不可用或失败时为null
     */
    public static PaperInvoiceRollInfoDTO queryPaperInvoiceRollInfo(String invoiceType, String equipmentNo) {
        try {
            // The try count starts at zero. A thrown KDBizException or MsgException becomes null
            // for callers that can work without roll data.
            return queryComponentEquipmentInfo(invoiceType, equipmentNo, 0);
        } catch (KDBizException | MsgException e) {
            return null;
        }
    }

    /**
     * 问组件设备的当前发票和发票卷；组件忙时重试，失败时提示组件的描述
     *
     * @param tryTimes 已尝试的次数
     */
    public static PaperInvoiceRollInfoDTO queryComponentEquipmentInfo(String invoiceType, String equipmentNo, int tryTimes) {
        ComponentRequest request = new ComponentRequest(ComponentInterfaceTypeEnum.GETINVOICEINFO.getCzlx(), null, null, null);
        request.setInvoice_type(InvoiceType.getTypeCodeHx(invoiceType));
        ComponentResponse<PaperInvoiceRollInfoDTO> response = ComponentServiceHelper.doPost(
                ComponentServiceHelper.getComponentRequestUrl(equipmentNo), JSON.toJSONString(request), PaperInvoiceRollInfoDTO.class);
        // A busy code leads to another call while tries remain. After the last try, a busy
        // response falls through to the success check and is thrown as a MsgException.
        if (BUSY_CODES.contains(response.getErrcode()) && tryTimes + 1 < MAX_TRY_TIMES) {
            return queryComponentEquipmentInfo(invoiceType, equipmentNo, tryTimes + 1);
        }
        if (!response.isSucess()) {
            throw new MsgException(response.getErrcode(), response.getDescription());
        }
        return response.getResponse();
    }

    /**
     * 设备属于该税号且已启用
     */
    public static Boolean isEnable(Object taxNo, String equipmentNo) {
        DynamicObject device = loadDevice(taxNo, equipmentNo);
        // A device counts as enabled unless its enable field is exactly "0". A null taxNo or a
        // blank number gives false.
        return device != null && !"0".equals(device.getString("enable"));
    }

    /**
     * 单据上的设备不可用（不属于该税号或已禁用）；未选设备时为false
     */
    public static boolean isDisableJQBH(Object taxNo, Object equipmentNo) {
        // Choosing no device is allowed; only a chosen device that is missing or disabled is
        // reported.
        if (equipmentNo == null || StringUtils.isBlank(equipmentNo.toString())) {
            return false;
        }
        return !isEnable(taxNo, equipmentNo.toString());
    }

    /**
     * 有终端的设备（税控服务器）须选择其下的终端
     */
    public static void checkTerminalNo(String equipmentNo, String taxNo, String terminalNo) {
        DynamicObject device = loadDevice(taxNo, equipmentNo);
        if (device == null) {
            throw new KDBizException(String.format(ResManager.loadKDString("开票设备%s不存在或不属于当前销方", "EquipmentHelper_0",
                    "imc-bdm-common", new Object[0]), equipmentNo));
        }
        List<DynamicObject> terminals = device.getDynamicObjectCollection("terminalentry");
        // A device without terminal entries needs no terminal number, so a blank terminalNo is
        // accepted for it.
        if (terminals.isEmpty()) {
            return;
        }
        if (StringUtils.isBlank(terminalNo)) {
            throw new KDBizException(String.format(ResManager.loadKDString("请选择开票设备%s的终端编号", "EquipmentHelper_1",
                    "imc-bdm-common", new Object[0]), equipmentNo));
        }
        if (terminals.stream().noneMatch(terminal -> terminalNo.equals(terminal.getString("terminalno")))) {
            throw new KDBizException(String.format(ResManager.loadKDString("终端编号%1$s不属于开票设备%2$s", "EquipmentHelper_2",
                    "imc-bdm-common", new Object[0]), terminalNo, equipmentNo));
        }
    }

    /**
     * 单据（发票、红字信息表、开票申请单）上的设备须可用
     */
    public static void checkJQBH(DynamicObject[] bills) {
        for (DynamicObject bill : bills) {
            String equipmentNo = bill.getString("jqbh");
            if (StringUtils.isBlank(equipmentNo)) {
                continue;
            }
            String applicant = bill.getString("applicant");
            // Applicants 1 and 2 take the buyer's tax number and any other value takes the
            // seller's, so the device must belong to that party.
            String taxNo = "1".equals(applicant) || "2".equals(applicant) ? bill.getString("buyertaxno") : bill.getString("salertaxno");
            if (isDisableJQBH(taxNo, equipmentNo)) {
                // The message names the bill by billno, falling back to invoiceno when billno is
                // blank.
                throw new KDBizException(String.format(ResManager.loadKDString("单据%1$s的开票设备%2$s不存在或已禁用", "EquipmentHelper_3",
                        "imc-bdm-common", new Object[0]), StringUtils.defaultIfBlank(bill.getString("billno"), bill.getString("invoiceno")),
                        equipmentNo));
            }
        }
    }

    /**
     * 一起开具的发票须是同一台设备，且设备可用
     */
    public static void checkIssueJQBH(DynamicObject[] invoices) {
        // Null and empty device numbers count as one value. Invoices mixing no device with device
        // A give two values and are rejected; an empty array gives zero.
        long devices = Arrays.stream(invoices).map(invoice -> StringUtils.defaultString(invoice.getString("jqbh"))).distinct().count();
        if (devices > 1) {
            throw new KDBizException(ResManager.loadKDString("所选发票的开票设备不一致，请选择同一设备的发票", "EquipmentHelper_4",
                    "imc-bdm-common", new Object[0]));
        }
        checkJQBH(invoices);
    }

    /**
     * 开票申请单开税控发票时，已选的设备须可用（数电票、数电纸票不用设备）
     */
    public static void checkIssueOriginalBillJQBH(DynamicObject bill) {
        // Fully electronic invoice types and electronic paper bills skip the device check.
        if (InvoiceUtils.isAllEInvoice(bill.getString("invoicetype")) || AllEleAuthHelper.isElePaper(bill.getString("iselepaper"))) {
            return;
        }
        checkJQBH(new DynamicObject[]{bill});
    }

    /**
     * 设备的单张开票限额，未同步时为0
     */
    public static BigDecimal getDevLimitAmountByInvoiceType(String invoiceType, String equipmentNo) {
        DynamicObject device = loadDevice(equipmentNo);
        if (device == null) {
            return BigDecimal.ZERO;
        }
        // The first limit entry with a matching invoice type wins; no match, like a missing
        // device, gives zero rather than null.
        for (DynamicObject limit : device.getDynamicObjectCollection("limitentry")) {
            if (StringUtils.equals(invoiceType, limit.getString("invoicetype"))) {
                return limit.getBigDecimal("limitamount");
            }
        }
        return BigDecimal.ZERO;
    }

    /**
     * 设备的组件客户端是否在线
     */
    public static Boolean isDevOnline(String equipmentNo) {
        if (StringUtils.isBlank(equipmentNo)) {
            return Boolean.FALSE;
        }
        String url = ComponentServiceHelper.getComponentUrl("");
        JSONObject client = new JSONObject();
        // The client name is the tenant id followed directly by the device number.
        client.put("name", RequestContext.get().getTenantId() + equipmentNo);
        client.put("equipmentno", equipmentNo);
        // The online endpoint sits beside the component URL: the URL's last path segment is
        // replaced by getClientOnline.
        JSONObject answer = ComponentServiceHelper.doPost(url.substring(0, url.lastIndexOf('/')) + "/getClientOnline",
                new JSONArray(Collections.singletonList(client)).toJSONString());
        JSONArray data = answer.getJSONArray("data");
        // Only a non-empty data array whose first entry reports onlineStatus "1" counts as online.
        return data != null && !data.isEmpty() && "1".equals(data.getJSONObject(0).getString("onlineStatus"));
    }

    static DynamicObject loadDevice(String equipmentNo) {
        if (StringUtils.isBlank(equipmentNo)) {
            return null;
        }
        // This matches on equipment number only, so it ignores which tax number owns the device.
        return BusinessDataServiceHelper.loadSingle(ENTITY, FIELDS, new QFilter("equipmentno", "=", equipmentNo).toArray());
    }

    private static DynamicObject loadDevice(Object taxNo, String equipmentNo) {
        if (taxNo == null || StringUtils.isBlank(equipmentNo)) {
            return null;
        }
        // The tax number is compared in its string form, so numeric and string ids behave alike.
        return BusinessDataServiceHelper.loadSingle(ENTITY, FIELDS, new QFilter("equipmentno", "=", equipmentNo)
                .and("taxno", "=", taxNo.toString()).toArray());
    }
}
