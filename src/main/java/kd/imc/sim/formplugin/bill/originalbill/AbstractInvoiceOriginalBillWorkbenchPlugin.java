/*
 * Gate and launch the invoicing workbench dialogs for selected original bills: the full processing
 * workbench, the preview, and the split/merge workbench. Each entry point runs a chain of checks
 * first and stops at the first failure, which is shown to the user as a tip or a confirm box. The
 * checks cover selection count, permission and organisation, bill state, approval status via
 * BILL_STATUS_OPERATION, and red-invoice information looked up in sim_red_info. Only when every
 * check passes is a dialog opened, with the bill primary keys passed in the "pks" parameter.
 */
package kd.imc.sim.formplugin.bill.originalbill;

import com.google.common.collect.ImmutableMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.constant.BillStatusEnum;
import kd.imc.bdm.common.constant.ImcPermItemEnum;
import kd.imc.bdm.common.constant.table.RedInfoConstant;
import kd.imc.bdm.common.dto.BillCheckProcessDto;
import kd.imc.bdm.common.helper.AllEleAuthHelper;
import kd.imc.bdm.common.helper.BrowserHelper;
import kd.imc.bdm.common.helper.EquipmentHelper;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.bdm.common.helper.RedConfirmHelper;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.ImcConfigUtil;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.bdm.common.util.ViewUtil;
import kd.imc.sim.common.dto.ErrorMsgDTO;
import kd.imc.sim.common.helper.BillHelper;
import kd.imc.sim.common.helper.BillValidaterHelper;
import kd.imc.sim.common.helper.CheckCurrentOrgHelper;
import kd.imc.sim.common.model.invoice.InvoiceSpecialType;
import kd.imc.sim.common.model.invoice.TaxedTypeEnum;
import kd.imc.sim.formplugin.bill.originalbill.control.OriginalBillPluginPreviewIssueControl;
import kd.imc.sim.formplugin.bill.originalbill.util.Dto.CheckResult;
import kd.imc.sim.formplugin.bill.originalbill.util.OriginalBillFormEditUtil;
import kd.imc.sim.formplugin.bill.splitMerge.helper.BillMergeMethod;

/**
 * @Description 开票工作台抽象类
 */
public abstract class AbstractInvoiceOriginalBillWorkbenchPlugin extends AbstractListPlugin {

    /**
     * 单据状态对应的可操作项
     */
    private static ImmutableMultimap<String, String> BILL_STATUS_OPERATION = new ImmutableMultimap.Builder()
            // 暂存
            .putAll(BillStatusEnum.TEMP_SAVE.getCode(), "")
            // 审批中
            .putAll(BillStatusEnum.IN_AUDIT.getCode(), "")
            // 审批成功-发起开票
            .putAll(BillStatusEnum.AUDIT_SUCCESS.getCode(), "issuepush", "bill_process", "bill_process_preview", "addrelateinvoice", "cancelrelateinvoice")
            // 无需审批-发起开票
            .putAll(BillStatusEnum.NO_APPROVAL_REQUIRED.getCode(), "issuepush", "bill_process", "bill_process_preview", "addrelateinvoice", "cancelrelateinvoice")
            .build();

    /**
     * Returns true when the operation is blocked. A blank status always passes. A non-blank status
     * blocks unless the key is listed for it. For example, an in-audit status with "bill_process"
     * is blocked, and so is any status code missing from the map, because get then yields an empty
     * collection.
     */
    public static boolean operationOriginalBill(String billStatus, String itemKey) {
        return StringUtils.isNotBlank(billStatus) && !BILL_STATUS_OPERATION.get(billStatus).contains(itemKey);
    }

    /**
     * Linear scan of BillStatusEnum for the first code that matches; yields an empty string for an
     * unknown or null code, so error messages still format.
     */
    public static String getOriginalBillStatuNameByCode(String code) {
        BillStatusEnum[] billStatus = BillStatusEnum.values();
        return Stream.of(billStatus)
                .filter(statu -> statu.getCode().equals(code))
                .map(BillStatusEnum::getName)
                .findFirst()
                .orElse("");
    }

    /**
     * @Description: 开票申请工作台
     */

    protected void billProcess(DynamicObject[] bills) {
        // Only the selection size is read here, to size the map; the bills to open come from the
        // caller.
        ListSelectedRowCollection rows = ((IListView) getView()).getSelectedRows();
        Map<String, Object> map = new HashMap<>(rows.getPrimaryKeyValues().length);
        // A "process" step never counts as preview in openWorkBench, so a non-preview flow is
        // always chosen here.
        map.put("step", "process");
        openWorkBench(this, bills, map);
    }

    /**
     * 检查单据预览补充特殊行业校验标识
     */
    public void checkBillPreviewSpecialCodeRemark(DynamicObject[] previewBills) {
        // Empty selection is reported as a tip rather than an exception, and nothing further runs.
        if (previewBills.length == 0) {
            getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "AbstractInvoiceOriginalBillWorkbenchPlugin_0", "imc-sim-formplugin", new Object[0]),2000);
            return;
        }
        // Rejects a mix of source type "B" with any other type. A selection made only of "B"
        // bills, or only of other types, passes.
        if (Arrays.stream(previewBills).anyMatch(bill -> "B".equals(bill.getString("billsourcetype"))) && Arrays.stream(previewBills).anyMatch(bill -> !"B".equals(bill.getString("billsourcetype")))) {
            getView().showTipNotification(ResManager.loadKDString("红冲单据不能与其他类型单据一起预览开票。", "AbstractInvoiceOriginalBillWorkbenchPlugin_2", "imc-sim-formplugin", new Object[0]),2000);
            return;
        }
        ArrayList<Object> redList = Lists.newArrayListWithCapacity(previewBills.length);
        // Infocode to bill number for red confirmation bills seen so far, used to spot two bills
        // sharing one code.
        HashMap<String,String> redConfirmBillNoMap =new HashMap<>();
        for (DynamicObject bill : previewBills) {
            if (BillHelper.isRedInfo(bill)) {
                redList.add(bill.getPkValue());
            }
            // 红字信息表和红字确认单据不能选择相同红字编号
            if(RedConfirmHelper.isRedConfirmBill(bill)){
                String billNo1 =bill.getString("billno");
                String redConfirmBillNo =bill.getString("infocode");
                // On a repeat, for example bills A and then B both carrying infocode X, the
                // exception names B first and then A, the earlier holder.
                if(redConfirmBillNoMap.containsKey(bill.getString("infocode"))){
                    String billNo2 =redConfirmBillNoMap.get(redConfirmBillNo);
                    throw new KDBizException(String.format(ResManager.loadKDString("单据%1$s和单据%2$s绑定的红字确定单编号重复，请重新选择","AbstractInvoiceOriginalBillWorkbenchPlugin_38","imc-sim-formplugin",new Object[0]),billNo1,billNo2));
                }
                redConfirmBillNoMap.put(bill.getString("infocode"),bill.getString("billno"));
            }
        }
        // 如果红蓝冲单 校验特殊单据
        if (redList.size() > 0) {
            // Red-info bills are reloaded in full from sim_original_bill by primary key before the
            // red checks run on them.
            DynamicObject[] redBills = BusinessDataServiceHelper.load(redList.toArray(), EntityMetadataCache.getDataEntityType("sim_original_bill"));
            // "isPreview" is the callback key for the continue-anyway confirm that
            // isSpecialInvoice may open; on false the flow ends here and that confirm decides what
            // happens next.
            if (!isSpecialInvoice(this, redBills, "isPreview")) {
                return;
            }
        }
        // 常规红字原因校验，需更新的单据先保存
        CheckResult result = OriginalBillFormEditUtil.checkNormalRedReasonInfo(previewBills, Boolean.TRUE, Boolean.FALSE);
        ArrayList<String> errMsgList = result.getErrMsgList();
        // Any error stops the preview: all messages are joined one per line and shown in a confirm
        // with callback key "normal_red_invoice".
        if(!errMsgList.isEmpty()){
            String errMsg = String.join("\r\n", errMsgList);
            ViewUtil.openConfirm("normal_red_invoice",
                    ResManager.loadKDString("以下红字普票数据存在问题，请修正", "AbstractInvoiceOriginalBillWorkbenchPlugin_4", "imc-sim-formplugin", new Object[0]) ,
                    this,
                    ResManager.loadKDString("取消", "AbstractInvoiceOriginalBillWorkbenchPlugin_5", "imc-sim-formplugin", new Object[0]),
                    ResManager.loadKDString("确认", "AbstractInvoiceOriginalBillWorkbenchPlugin_6", "imc-sim-formplugin", new Object[0]),
                    errMsg);
            return;
        }
        ArrayList<DynamicObject> updateList = result.getUpdateList();
        if(!updateList.isEmpty()){
            // Updates are saved only after the error check, so nothing is written when a problem
            // is found.
            ImcSaveServiceHelper.update(updateList.toArray(new DynamicObject[0]));
        }
        ErrorMsgDTO errorMsgDTO = BillHelper.checkBillSpecialGoodCodeRemark(previewBills);
        // A special-goods-code remark problem opens a confirm with callback key
        // "bill_preview_check_remark" instead of the preview; otherwise the preview opens at once.
        if (null != errorMsgDTO) {
            String msgKey = "bill_preview_check_remark";
            String msg = String.format(ResManager.loadKDString("%s,是否补充?", "AbstractInvoiceOriginalBillWorkbenchPlugin_39", "imc-sim-formplugin", new Object[0]),errorMsgDTO.getFailmsg());
            ViewUtil.openConfirm(msgKey, msg, this, ResManager.loadKDString("补充", "AbstractInvoiceOriginalBillWorkbenchPlugin_8", "imc-sim-formplugin", new Object[0]), ResManager.loadKDString("不补充", "AbstractInvoiceOriginalBillWorkbenchPlugin_9", "imc-sim-formplugin", new Object[0]));
        } else {
            billProcessPreView(previewBills);
        }
    }

    /**
     * 预览开票工作台
     */
    public void billProcessPreView(DynamicObject[] bills) {
        Map<String, Object> param = Maps.newHashMap();
        try {
            // Runs the full workbench checks in preview mode; any failure message goes to a tip
            // and no dialog opens.
            checkWorkbenchData(this, bills,true);
        } catch (Exception e) {
            getView().showTipNotification(e.getMessage());
            return;
        }
        // Primary keys keep the caller's order here, unlike openWorkBench, which sorts them.
        param.put("pks", Arrays.stream(bills).map(DataEntityBase::getPkValue).toArray());
        ViewUtil.openDialog(this,param,"sim_ori_preview","sim_ori_preview");
    }

    /**
     * 开票工作台
     */
    public void openWorkBench(AbstractFormPlugin plugin, DynamicObject[] bills, Map<String, Object> param) {
        try {
            // Validation always runs in non-preview mode, whatever step the parameter map carries.
            checkWorkbenchData(plugin, bills, false);
        } catch (Exception e) {
            plugin.getView().showTipNotification(e.getMessage());
            return;
        }
        boolean isPreview = "preview".equals(param.get("step"));
        // Keys are sorted by originbillseq as strings in descending order. For example, "2" comes
        // before "10", because the comparison is by character and not by number.
        param.put("pks", Arrays.stream(bills).sorted(Comparator.comparing(k->k.getString("originbillseq"), Comparator.reverseOrder())).map(DataEntityBase::getPkValue).toArray());
        // Only the first bill's invoice type picks the dialog. It is present because
        // checkWorkbenchData rejects an empty array. Setting force_old_workbench to "1" sends
        // all-e bills to the classic workbench too.
        if (!isPreview && InvoiceUtils.isAllEInvoice(bills[0].getString("invoicetype")) &&
                !"1".equals(ImcConfigUtil.getValue("sim_original_bill","force_old_workbench"))) {
            // Totals passed to the all-e workbench. For example, two bills of 100.00 and 50.50
            // with 3 and 2 items give 150.50 and 5.
            BigDecimal totalAmount = BigDecimal.ZERO;
            int itemCount = 0;
            for (DynamicObject alleBill : bills) {
                totalAmount = totalAmount.add(alleBill.getBigDecimal("totalamount"));
                itemCount += alleBill.getInt("itemcount");
            }
            param.put("totalamount", totalAmount);
            param.put("itemcount", itemCount);
            ViewUtil.openDialog(plugin,param,"sim_alle_bill_process","sim_alle_bill_process");
        } else {
            ViewUtil.openDialog(plugin,param,"sim_bill_process","sim_bill_process");
        }
    }

    /**
     * @Description: 拆分合并工作台
     */
    public void openPartWorkBench(ListSelectedRowCollection rows) {
        Map<String, Object> partMap =new HashMap<>(rows.getPrimaryKeyValues().length);
        partMap.put("step", "process");
        // pageSource tells the split dialog which page launched it.
        partMap.put("pageSource","pratiques");
        Object[] primaryKeyValues = rows.getPrimaryKeyValues();
        try {
            // Any exception from the split/merge checks becomes a tip and stops before the dialog
            // opens.
            checkPartWorkbenchData(this, primaryKeyValues);
        } catch (Exception e) {
            getView().showTipNotification(e.getMessage());
            return;
        }
        partMap.put("pks", primaryKeyValues);
        ViewUtil.openDialog(this,partMap,"sim_split_process","sim_split_process");
    }

    public boolean isSpecialInvoice(AbstractFormPlugin that, DynamicObject[] dynamicObjects, String isPreviewKey) {
        // checkRedSpecial returns at most one key, "isnull" or "isNotExsit", so reading the first
        // key picks the single case.
        Map<String, List<String>> isExsit = checkRedSpecial(dynamicObjects);
        if (!isExsit.isEmpty()) {
            switch (isExsit.keySet().iterator().next()) {
                case "isnull" :
                    // 未填写红字信息不允许开票
                    List<String> isnull = isExsit.get("isnull");
                    that.getView().showConfirm(ResManager.loadKDString("以下单据的红字信息表为空，请补充红字信息表后再开票", "AbstractInvoiceOriginalBillWorkbenchPlugin_10", "imc-sim-formplugin", new Object[0]), String.join(",", isnull), MessageBoxOptions.OK, ConfirmTypes.Default, null);
                    // Clears the cached issue-type selection so the blocked attempt leaves no
                    // stale choice behind.
                    that.getPageCache().remove("select_bill_issyetype");
                    return false;
                case "isNotExsit":
                    // 一键红冲发票校验
                    List<String> isNotExsit = isExsit.get("isNotExsit");
                    // May throw for a listed bill that carries several comma-separated info codes;
                    // only single-code bills reach the continue-anyway confirm.
                    oneKeyNegInvoiceCheck(dynamicObjects, isNotExsit);
                    // 红字信息表在发票云不存在，询问是否继续开票
                    ViewUtil.openConfirm(isPreviewKey, ResManager.loadKDString("以下单据对应的红字信息表在发票云不存在，无法校验可红冲金额，是否继续开票？", "AbstractInvoiceOriginalBillWorkbenchPlugin_11", "imc-sim-formplugin", new Object[0]), that,
                            ResManager.loadKDString("取消", "AbstractInvoiceOriginalBillWorkbenchPlugin_5", "imc-sim-formplugin", new Object[0]),
                            ResManager.loadKDString("继续开票", "AbstractInvoiceOriginalBillWorkbenchPlugin_12", "imc-sim-formplugin", new Object[0]),
                            String.format(ResManager.loadKDString("单据编号：%s", "AbstractInvoiceOriginalBillWorkbenchPlugin_40", "imc-sim-formplugin", new Object[0]), String.join(",", isNotExsit)));
                    return false;
                default:
            }
        }
        return true;
    }

    /**
     * Returns an empty map when all red information is present and found. Checks run in order:
     * seller-applied bills, then other bills, then the lookup in sim_red_info, and the first two
     * return early with "isnull".
     */
    public static Map<String, List<String>> checkRedSpecial(DynamicObject[] dynamicObjects) {
        Map<String, List<String>> result = Maps.newHashMapWithExpectedSize(2);
        // Seller-applied bills are the ones whose applicant code equals the seller enum code.
        List<DynamicObject> isSaler = Arrays.stream(dynamicObjects).filter(o -> RedInfoConstant.ApplicantEnum.SALER.getCode().equals(o.getString("applicant"))).collect(Collectors.toList());
        // 销方
        if (isSaler.size() > 0) {
            List<String> billNos = Lists.newArrayListWithCapacity(isSaler.size());
            for (DynamicObject object : isSaler) {
                // A seller bill is incomplete when infocode is empty and either blue invoice code
                // or blue invoice number is empty; an infocode alone, or both blue fields, is
                // enough.
                if(StringUtils.isEmpty(object.getString("infocode")) && (StringUtils.isEmpty(object.getString("blueinvoicecode")) || StringUtils.isEmpty(object.getString("blueinvoiceno")))) {
                    billNos.add(object.getString("billno"));
                }
            }
            // 存在为空的红字信息则 阻断开票
            if (!billNos.isEmpty()) {
                result.put("isnull", billNos);
                return result;
            }
        }
        if (isSaler.size() < dynamicObjects.length) {
            // 非销方申请时，红字信息表编号为空的单据阻断开票
            List<DynamicObject> isnull = Arrays.stream(dynamicObjects).filter(o -> !isSaler.contains(o) && StringUtils.isBlank(o.getString("infocode"))).collect(Collectors.toList());
            if (isnull.size() > 0) {
                List<String> billnos = isnull.stream().map(o -> o.getString("billno")).collect(Collectors.toList());
                result.put("isnull", billnos);
                return result;
            }
        }
        // Keyed by the raw infocode string, so when two bills share the same string the later bill
        // replaces the earlier one.
        Map<String, Object> infoMap = Maps.newHashMapWithExpectedSize(dynamicObjects.length);
        for (DynamicObject dynamicObject : dynamicObjects) {
            if (!StringUtils.isEmpty(dynamicObject.getString("infocode"))) {
                infoMap.put(dynamicObject.getString("infocode"), dynamicObject);
            }
        }
        if (!infoMap.isEmpty()) {
            List<String> billnos = Lists.newArrayListWithCapacity(infoMap.size());
            infoMap.forEach((key, value) -> {
                DynamicObject bill = (DynamicObject) value;
                // A key may list several codes separated by commas. All of them must exist in
                // sim_red_info for the bill's organisation.
                String[] infocodeArr = key.split(",");
                DynamicObject[] isExsit = BusinessDataServiceHelper.load("sim_red_info", "id,infocode", new QFilter("infocode", "in", infocodeArr)
                        .and("org", "=", bill.getDynamicObject("orgid").getPkValue()).toArray());
                // The number of records found must equal the number of codes. For example, key
                // "R1,R2" with only R1 found gives 1 against 2, and the bill is listed as not
                // existing.
                if (isExsit.length > 0 && isExsit.length == infocodeArr.length) {
                    // The first bill carrying this exact infocode is checked, and its number and
                    // organisation are passed to checkInfoCode.
                    DynamicObject origianlBill = Arrays.stream(dynamicObjects).filter(o -> key.equals(o.getString("infocode"))).findFirst().get();
                    OriginalBillFormEditUtil.checkInfoCode(key, origianlBill.getString("billno"), null, DynamicObjectUtil.getDynamicObjectLongValue(origianlBill.get("orgid")));
                } else {
                    billnos.add(bill.getString("billno"));
                }
            });
            if (!billnos.isEmpty()) {
                result.put("isNotExsit", billnos);
            }
        }
        return result;
    }


    /**
     * Throws for the first bill named in isNotExsit whose infocode splits into more than one code;
     * single-code bills pass through untouched.
     */
    public static void oneKeyNegInvoiceCheck(DynamicObject[] dynamicObjects, List<String> isNotExsit) {
        for (DynamicObject dynamicObject : dynamicObjects) {
            if (isNotExsit.contains(dynamicObject.getString("billno"))) {
                String infocode = dynamicObject.getString("infocode");
                // Bills reaching here come from isNotExsit, which only lists bills whose infocode
                // was non-empty.
                String[] split = infocode.split(",");
                if (split.length > 1) {
                    throw new KDBizException(String.format(ResManager.loadKDString("单据%s的一个或多个红字信息表编号在发票云不存在，请修正", "AbstractInvoiceOriginalBillWorkbenchPlugin_14", "imc-sim-formplugin", new Object[0]), dynamicObject.getString("billno")));
                }
            }
        }
    }

    /**
     * @Description: 拆分合并工作台校验
     */
    public void checkPartWorkbenchData(AbstractFormPlugin plugin, Object[] primaryKeyValues) {

        // 基础校验
        workbenchNormalCheck(primaryKeyValues);

        DynamicObject[] bills = BusinessDataServiceHelper.load(primaryKeyValues, EntityMetadataCache.getDataEntityType("sim_original_bill"));

        // Permission uses the split/merge item and also requires the bills to share one
        // organisation.
        CheckCurrentOrgHelper.checkPermissonAndIsSameOrg(plugin, ImcPermItemEnum.IMC_SIM_BILL_PRATIQUES_PART, bills);

        int lessThanZeroSize = 0;
        List<Object> mergeRulePk = new ArrayList<>(bills.length);
        // Per-bill checks run in a fixed order, and the first failing bill and rule raises the
        // exception.
        for (DynamicObject bill : bills) {
            // 校验手工处理的单据来源类型
            OriginalBillPluginPreviewIssueControl.checkDescription("手工处理", bill.getString("billsourcetype"));
            if ("2".equals(bill.getString("confirmstate"))) {
                throw new KDBizException(ResManager.loadKDString("只支持非“已申请”状态的单据才能进行处理，请重新选择。", "AbstractInvoiceOriginalBillWorkbenchPlugin_16", "imc-sim-formplugin", new Object[0]));
            }
            if (!"0".equals(bill.getString("validstate"))) {
                throw new KDBizException(ResManager.loadKDString("只支持“正常”状态的单据才能进行处理，请重新选择", "AbstractInvoiceOriginalBillWorkbenchPlugin_17", "imc-sim-formplugin", new Object[0]));
            }
            // 检验单据审批状态
            if(operationOriginalBill(bill.getString("billstatus"),"bill_process")) {
                throw new KDBizException(String.format(ResManager.loadKDString("单据编号(%1$s)的单据审批状态为%2$s,不允许手工处理","AbstractInvoiceOriginalBillWorkbenchPlugin_44","imc-sim-formplugin",new Object[0]),bill.getString("billno"),getOriginalBillStatuNameByCode(bill.getString("billstatus"))));
            }
            // Taxation style "2" or any non-zero deduction counts as a difference-amount bill,
            // which cannot be split or merged.
            if ("2".equals(bill.getString("taxationstyle")) || bill.getBigDecimal("deduction").compareTo(BigDecimal.ZERO) != 0) {
                throw new KDBizException(String.format(ResManager.loadKDString("单据编号(%s)的单据包含差额,不允许手工处理", "AbstractInvoiceOriginalBillWorkbenchPlugin_19", "imc-sim-formplugin", new Object[0]), bill.getString("billno")));
            }
            if ("1".equals(bill.getString("closestatus"))) {
                throw new KDBizException(String.format(ResManager.loadKDString("单据编号(%s)的关闭状态为“已关闭”，不允许手工处理，请重新选择", "AbstractInvoiceOriginalBillWorkbenchPlugin_20", "imc-sim-formplugin", new Object[0]), bill.getString("billno")));
            }
            // Electronic-paper bills must have specialtype "00".
            if (AllEleAuthHelper.isElePaper(bill.getString("iselepaper")) && !"00".equals(bill.getString("specialtype"))) {
                throw new KDBizException(String.format(ResManager.loadKDString("数电纸票的特殊票种,不允许手工处理，单据编号：%s", "AbstractInvoiceOriginalBillWorkbenchPlugin_21", "imc-sim-formplugin", new Object[0]), bill.getString("billno")));
            }
            // 数电票手工处理特殊校验
            if (InvoiceUtils.isAllEInvoice(bill.getString("invoicetype"))) {
                if (InvoiceSpecialType.allEleSpecialType(bill.getString("specialtype"))) {
                    throw new KDBizException(String.format(ResManager.loadKDString("单据编号(%s)数电票特殊行业不允许手工处理，请重新选择", "AbstractInvoiceOriginalBillWorkbenchPlugin_22", "imc-sim-formplugin", new Object[0]), bill.getString("billno")));
                }
                String taxationStyle = bill.getString("taxationstyle");
                if(TaxedTypeEnum.alleTaxedTypeDeduction(taxationStyle)){
                    throw new KDBizException(String.format(ResManager.loadKDString("单据编号(%s)数电票差额开票不允许手工处理，请重新选择","AbstractInvoiceOriginalBillWorkbenchPlugin_23","imc-sim-formplugin",new Object[0]),bill.getString("billno")));
                }
            }
            // Runs the shared bill validation rules; a failed result's message is thrown as is.
            ApiResult apiResult = BillValidaterHelper.validBillInvoice(bill, false,new BillCheckProcessDto(Boolean.TRUE));
            if (!apiResult.getSuccess()) {
                throw new KDBizException(apiResult.getMessage());
            }

            DynamicObjectCollection items = bill.getDynamicObjectCollection("sim_original_bill_item");
            for (int i = 0, len = items.size(); i < len; i++) {
                // Row numbers in the message are one-based: a zero amount in the third row is
                // reported as row 3.
                if (items.get(i).getBigDecimal("amount").compareTo(BigDecimal.ZERO) == 0) {
                    throw new KDBizException(String.format(ResManager.loadKDString("单据编号(%1$s)第(%2$s)行明细金额为0，手工处理不支持金额为0的明细，请重新选择", "AbstractInvoiceOriginalBillWorkbenchPlugin_41", "imc-sim-formplugin", new Object[0]), bill.getString("billno"), i + 1));
                }
            }
            // Counts negative bills; zero and positive amounts are not counted.
            if (bill.getBigDecimal("invoiceamount").compareTo(BigDecimal.ZERO) < 0) {
                lessThanZeroSize++;
            }
            // Checks the tax equipment for each bill on its own.
            EquipmentHelper.checkJQBH(new DynamicObject[]{bill});
            DynamicObject mergeRule = bill.getDynamicObject("mergerule");
            if (mergeRule != null) {
                mergeRulePk.add(mergeRule.getPkValue());
            }
        }

        // Some bills may be negative, but a selection made only of negative bills is rejected; the
        // selection is never empty here.
        if (lessThanZeroSize == bills.length) {
            throw new KDBizException(ResManager.loadKDString("所选单据单据性质不能都是负数，请重新选择", "AbstractInvoiceOriginalBillWorkbenchPlugin_25", "imc-sim-formplugin", new Object[0]));
        }
        DynamicObject[] mergeRules = BusinessDataServiceHelper.load(mergeRulePk.toArray(), EntityMetadataCache.getDataEntityType("bdm_merge_rule_strategy"));

        // Duplicate merge rule keys keep the first loaded rule. The bills must all fall under
        // exactly one merge header, and zero or several groups are rejected.
        LinkedHashMap<String, List<DynamicObject>> mergeHead = BillMergeMethod.getMergeBillMap(bills, Stream.of(mergeRules).collect(Collectors.toMap(DataEntityBase::getPkValue, v -> v, (v1, v2) -> v1)));
        if (mergeHead.entrySet().size() != 1) {
            throw new KDBizException(ResManager.loadKDString("所选单据不满足单据合并条件，请重新选择", "AbstractInvoiceOriginalBillWorkbenchPlugin_26", "imc-sim-formplugin", new Object[0]));
        }
    }

    /**
     * 工作台检验
     */
    protected void checkWorkbenchData(AbstractFormPlugin plugin, DynamicObject[] bills,boolean isPreview) {
        // Thrown rather than shown, so callers turn it into a tip.
        if (bills.length == 0) {
            throw new KDBizException(ResManager.loadKDString("请选择要执行的数据。", "AbstractInvoiceOriginalBillWorkbenchPlugin_0", "imc-sim-formplugin", new Object[0]));
        }
        // Preview needs the show-invoice permission, while processing needs the bill-process
        // permission; both also require one shared organisation.
        CheckCurrentOrgHelper.checkPermissonAndIsSameOrg(plugin,isPreview?ImcPermItemEnum.IMC_SIM_SHOW_INVOICE:ImcPermItemEnum.IMC_SIM_BILL_PROCESS, bills);
        for (DynamicObject obj : bills) {
            // Only preview rejects several blue invoice codes joined by ";".
            if (isPreview && checkBlueInvoiceOriginalBill(obj)) {
                throw new KDBizException(String.format(ResManager.loadKDString("单据编号(%s)的单据包含多个蓝票代码和蓝票号码,不允许预览开票", "AbstractInvoiceOriginalBillWorkbenchPlugin_27", "imc-sim-formplugin", new Object[0]),obj.getString("billno")));
            }
            checkBillStatus(isPreview, obj);
            //调用单据校验规则
            ApiResult apiResult = BillValidaterHelper.validBillInvoice(obj, false,new BillCheckProcessDto(Boolean.TRUE));
            if (!apiResult.getSuccess()) {
                throw new KDBizException(apiResult.getMessage());
            }
        }
    }

    public void checkBillStatus(boolean isPreview, DynamicObject obj) {
        boolean elePaper = AllEleAuthHelper.isElePaper(obj.getString("iselepaper"));
        // 负数预览开票校验
        if (isPreview && obj.getBigDecimal("invoiceamount").compareTo(BigDecimal.ZERO)<0 && !BillHelper.isFilledBlue(obj)) {
            // First case: a special invoice type that is not electronic-paper and has a blank
            // applicant is missing the buyer application.
            if (StringUtils.isBlank(obj.getString("applicant")) && InvoiceUtils.isSpecialInvoice(obj.getString("invoicetype")) && !elePaper) {
                throw new KDBizException(String.format(ResManager.loadKDString("单据编号[%S]:未填写购方申请信息，不支持预览开票", "AbstractInvoiceOriginalBillWorkbenchPlugin_28", "imc-sim-formplugin", new Object[0]), obj.getString("billno")));
            } else if (!InvoiceUtils.isAllEInvoice(obj.getString("invoicetype")) && !elePaper) {
                throw new KDBizException(String.format(ResManager.loadKDString("单据编号[%s]未补充蓝票或红字信息表信息，不支持预览开票", "AbstractInvoiceOriginalBillWorkbenchPlugin_30", "imc-sim-formplugin", new Object[0]), obj.getString("billno")));
            } else {
                String infoCode = obj.getString("infocode");
                String blueInvoiceNo = obj.getString("blueinvoiceno");
                String blueInoviceType = obj.getString("blueinvoicetype");
                Date blueIssueTime = obj.getDate("originalissuetime");
                // Third case, all-e or electronic-paper: the confirm code, blue number, blue type
                // and original issue time must all be present.
                if (StringUtils.isBlank(infoCode) || StringUtils.isBlank(blueInvoiceNo) || StringUtils.isBlank(blueInoviceType) || null == blueIssueTime) {
                    throw new KDBizException(String.format(ResManager.loadKDString("单据编号[%s]未补充红字确认单编号或待冲蓝票号码或待冲发票开票日期或待冲发票开票种类，不支持预览开票", "AbstractInvoiceOriginalBillWorkbenchPlugin_29", "imc-sim-formplugin", new Object[0]), obj.getString("billno")));
                }
            }
        }


        // These status checks apply in both modes: confirm state "2", a valid state other than
        // "0", and close state "1" all reject.
        if ("2".equals(obj.getString("confirmstate"))) {
            throw new KDBizException(ResManager.loadKDString("只支持非“已申请”状态的单据才能进行处理，请重新选择。", "AbstractInvoiceOriginalBillWorkbenchPlugin_16", "imc-sim-formplugin", new Object[0]));
        }
        if (!"0".equals(obj.getString("validstate"))) {
            throw new KDBizException(ResManager.loadKDString("只支持“正常”状态的单据才能进行处理，请重新选择", "AbstractInvoiceOriginalBillWorkbenchPlugin_17", "imc-sim-formplugin", new Object[0]));
        }
        if ("1".equals(obj.getString("closestatus"))) {
            throw new KDBizException(ResManager.loadKDString("只支持关闭状态为“未关闭”的单据进行处理，请重新选择", "AbstractInvoiceOriginalBillWorkbenchPlugin_31", "imc-sim-formplugin", new Object[0]));
        }
        // The operation key follows the mode, and the message names the blocked action in the same
        // mode.
        if(operationOriginalBill(obj.getString("billstatus"),isPreview?"bill_process_preview":"bill_process")){
            throw new KDBizException(String.format(ResManager.loadKDString("单据编号(%1$s)的单据审批状态为%2$s,不允许%3$s","AbstractInvoiceOriginalBillWorkbenchPlugin_42","imc-sim-formplugin",new Object[0]),obj.getString("billno"),getOriginalBillStatuNameByCode(obj.getString("billstatus")),isPreview?ResManager.loadKDString("预览开票", "AbstractInvoiceOriginalBillWorkbenchPlugin_33", "imc-sim-formplugin", new Object[0]): ResManager.loadKDString("单据处理","AbstractInvoiceOriginalBillWorkbenchPlugin_34","imc-sim-formplugin", new Object[0])));
        }
    }

    /**
     * True only when a non-blank blue invoice code contains ";". For example, "A;B" gives true,
     * while null, blank or "A" give false.
     */
    public static boolean checkBlueInvoiceOriginalBill(DynamicObject bill) {
        String originalInvoiceCode = bill.getString("blueinvoicecode");
        if (StringUtils.isNotBlank(originalInvoiceCode)) {
            return originalInvoiceCode.contains(";");
        }
        return false;
    }

    protected void workbenchNormalCheck(Object[] primaryKeyValues) {
        if (primaryKeyValues.length == 0) {
            throw new KDBizException(ResManager.loadKDString("请选择要执行的数据。", "AbstractInvoiceOriginalBillWorkbenchPlugin_0", "imc-sim-formplugin", new Object[0]));
        }
        // The upper limit comes from BillHelper. Exactly the limit is allowed, and one more is
        // rejected.
        int limitCount = BillHelper.getBillLimitCount();
        if (primaryKeyValues.length > limitCount) {
            throw new KDBizException(String.format(ResManager.loadKDString("最多提交%s个单据", "AbstractInvoiceOriginalBillWorkbenchPlugin_43", "imc-sim-formplugin", new Object[0]), limitCount));
        }
        // Browser detection runs last, after both count checks.
        if (BrowserHelper.isIE()) {
            throw new KDBizException(ResManager.loadKDString("为保证流畅的体验，请使用非IE内核的浏览器，推荐使用最新版谷歌浏览器", "AbstractInvoiceOriginalBillWorkbenchPlugin_37", "imc-sim-formplugin", new Object[0]));
        }
    }

}
