package kd.imc.sim.formplugin.redinfo;

import java.util.Arrays;
import java.util.Collections;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.KDBizException;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.constant.BillStatusEnum;
import kd.imc.bdm.common.enums.CancelRedEum;
import kd.imc.bdm.common.helper.BotpHelper;
import kd.imc.bdm.common.util.ViewUtil;
import kd.imc.sim.common.dto.ErrorMsgDTO;
import kd.imc.sim.common.helper.BillHelper;
import kd.imc.sim.common.helper.RedInfoHelper;
import kd.imc.sim.common.helper.SimCallBackHelper;
import kd.imc.sim.formplugin.redinfo.callback.RedInfoListCallBack;

/**
 * 红字信息表列表：新增（先选择蓝票）、编辑、下载、导入、开具红字发票、修改组织、回退；回调在 RedInfoListCallBack
 */
public class RedInfoListPlugin extends AbstractListPlugin {

    private static final String RED_INFO = "sim_red_info";

    /**
     * 内部审核状态不允许该操作时为true：编辑须为暂存或无需审批，上传、开票须为审批通过或无需审批
     */
    public static boolean operationRedInfo(String billStatus, String operation) {
        if ("btn_edit".equals(operation)) {
            return !BillStatusEnum.isEditStatus(billStatus);
        }
        return !BillStatusEnum.AUDIT_SUCCESS.getCode().equals(billStatus) && !BillStatusEnum.NO_APPROVAL_REQUIRED.getCode().equals(billStatus);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        switch (evt.getItemKey()) {
            case "btn_add":
                ViewUtil.openDialog(this, null, "sim_red_info_dialog", "sim_red_info_dialog");
                break;
            case "btn_edit":
                editRedInfo();
                break;
            case "btn_download":
                ViewUtil.openDialog(this, null, "sim_red_info_download", "sim_red_info_download");
                break;
            case "btn_import":
                ViewUtil.openDialog(this, null, "sim_red_info_import", "sim_red_info_import");
                break;
            case "btn_openinvoice":
                openInvoice();
                break;
            case "btn_editorg":
                selectedRedInfos();
                ViewUtil.openListPage(this, null, "bos_org", "EDIT_ORG_CALLBACK", true, false, null, null,
                        ResManager.loadKDString("修改组织", "RedInfoListPlugin_39", "imc-sim-formplugin", new Object[0]));
                break;
            case "btn_rollback":
                selectedRedInfos();
                ViewUtil.openNormalConfirm(this, ResManager.loadKDString("回退将删除所选红字信息表，并将来源单据恢复为待开票，是否继续？",
                        "RedInfoListPlugin_1", "imc-sim-formplugin", new Object[0]), "rollbackori");
                break;
            default:
                break;
        }
    }

    private DynamicObject[] selectedRedInfos() {
        ListSelectedRowCollection rows = ((IListView) getView()).getSelectedRows();
        if (rows.isEmpty()) {
            throw new KDBizException(ResManager.loadKDString("请选择红字信息表", "RedInfoListPlugin_2", "imc-sim-formplugin", new Object[0]));
        }
        return BusinessDataServiceHelper.load(rows.getPrimaryKeyValues(), EntityMetadataCache.getDataEntityType(RED_INFO));
    }

    /**
     * 未上传（或上传未通过）的信息表可编辑
     */
    private void editRedInfo() {
        DynamicObject[] redInfos = selectedRedInfos();
        if (redInfos.length > 1) {
            throw new KDBizException(ResManager.loadKDString("请选择一张红字信息表编辑", "RedInfoListPlugin_3", "imc-sim-formplugin", new Object[0]));
        }
        DynamicObject redInfo = redInfos[0];
        if (!Arrays.asList("", "1", "2").contains(redInfo.getString("status")) || operationRedInfo(redInfo.getString("billstatus"), "btn_edit")) {
            throw new KDBizException(ResManager.loadKDString("只有未上传的红字信息表可以编辑", "RedInfoListPlugin_4", "imc-sim-formplugin", new Object[0]));
        }
        ViewUtil.openMainNewTabPage(this, null, Collections.singletonMap(RED_INFO, redInfo.getPkValue()), "sim_red_info_edit", "sim_red_info_edit");
    }

    /**
     * 审核通过未开具的信息表开具红字发票：一张时打开开票页面，多张时逐张开具
     */
    private void openInvoice() {
        DynamicObject[] redInfos = selectedRedInfos();
        for (DynamicObject redInfo : redInfos) {
            if (!"3".equals(redInfo.getString("status")) || operationRedInfo(redInfo.getString("billstatus"), "btn_openinvoice")) {
                throw new KDBizException(String.format(ResManager.loadKDString("红字信息表%s不是审核通过未开具的状态，不能开具", "RedInfoListPlugin_5",
                        "imc-sim-formplugin", new Object[0]), redInfo.getString("infoserialno")));
            }
        }
        if (redInfos.length == 1) {
            ViewUtil.openMainNewTabPage(this, null, Collections.singletonMap("id", redInfos[0].getPkValue()), "sim_red_info_openinvoice",
                    "sim_red_info_openinvoice");
            return;
        }
        ErrorMsgDTO error = BillHelper.checkInvoiceListSpecialGoodCodeRemark(
                Arrays.stream(redInfos).map(RedInfoHelper::redInfoToInvoice).collect(Collectors.toList()));
        if (error != null) {
            ViewUtil.openConfirm("SPECIAL_GOODSCODE_REMARK_CHECK", String.format(ResManager.loadKDString("%s,是否补充?", "RedInfoListPlugin_6",
                    "imc-sim-formplugin", new Object[0]), error.getFailmsg()), this,
                    ResManager.loadKDString("补充", "RedInfoListPlugin_7", "imc-sim-formplugin", new Object[0]),
                    ResManager.loadKDString("不补充", "RedInfoListPlugin_8", "imc-sim-formplugin", new Object[0]));
            return;
        }
        issueRedInvoice();
    }

    /**
     * 逐张开具所选信息表的红字发票；原蓝票的开票申请单已确认应收时先确认冲销应收
     */
    public void issueRedInvoice() {
        JSONObject param = BotpHelper.cancelOrRedArInvoice(selectedRedInfos(), CancelRedEum.ISSUE_RED_INFO);
        getPageCache().put("cancelOrRedArInvoiceBillPks", param.toJSONString());
        if (param.getIntValue("billPksSize") > 0) {
            ViewUtil.openNormalConfirm(this, ResManager.loadKDString("开票申请单已确认应收，红冲发票将冲销开票申请单所关联的财务应收单，是否继续？",
                    "RedInfoListPlugin_38", "imc-sim-formplugin", new Object[0]), "cancelOrRedArInvoice");
            return;
        }
        new RedInfoListCallBack().cancelOrRedCallBack(this, new MessageBoxClosedEvent(this, "cancelOrRedArInvoice", MessageBoxResult.Yes));
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        if ("billno".equals(args.getFieldName())) {
            args.setCancel(true);
            BillShowParameter parameter = new BillShowParameter();
            parameter.setFormId(RED_INFO);
            parameter.setPkId(args.getHyperLinkClickEvent().getRowData().getPkValue());
            parameter.setStatus(OperationStatus.VIEW);
            parameter.setCustomParam("billListHyperLinkClick", true);
            getView().showForm(parameter);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        SimCallBackHelper.callBack(this, e);
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        SimCallBackHelper.callBack(this, e);
    }
}
