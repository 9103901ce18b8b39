/*
 * Handles toolbar items of the declaration bill list. collectbill opens the collection dialog
 * after a permission check, and collectquery opens the collection record page. closedCallBack
 * turns the collection dialog's JSON result into a summary notification and refreshes the list
 * when anything was collected.
 */
package kd.imc.sim.formplugin.decalaration;

import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.imc.bdm.common.constant.ImcPermItemEnum;
import kd.imc.bdm.common.helper.PermissionHelper;
import kd.imc.bdm.common.message.constant.ErrorType;
import kd.imc.bdm.common.util.ViewUtil;
import kd.imc.sim.common.dto.bgd.response.BgdCollectResponse;

public class DeclarationBillPlugin extends AbstractListPlugin {


    public static final String COLLECT_BILL = "collectbill";

    public static final String COLLECT_QUERY = "collectquery";
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addItemClickListeners(COLLECT_BILL);
        addClickListeners(COLLECT_BILL);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String actionId = evt.getItemKey();
        switch (actionId) {
            case COLLECT_BILL:
                //报关单采集
                PermissionHelper.checkPermission(this, ImcPermItemEnum.IMC_BGD_COLLECT);
                ViewUtil.openDialog(this, null, "sim_collect_declar_bill", "sim_collect_declar_bill");
                break;
            // The record page is opened with no parameters, and no result from it is handled.
            case COLLECT_QUERY:
                ViewUtil.openDialog(this, null, "sim_collect_record_page", "sim_collect_record_page");
                break;
            default:
                break;
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        String actionId = e.getActionId();
        Object returnData = e.getReturnData();
        // Blank return data, such as from a dialog closed without collecting, is ignored.
        if ("sim_collect_declar_bill".equals(actionId) && StringUtils.isNotBlank(returnData)) {
            BgdCollectResponse response = JSONObject.parseObject((String) e.getReturnData(), BgdCollectResponse.class);
            if (ErrorType.SUCCESS.getCode().equals(response.getErrorCode())) {
                // The total counts new, updated and failed bills; e.g. 3 new, 2 updated and 1
                // failed gives a total of 6, reported as 5 succeeded and 1 failed.
                int totalNum = response.getNewBgdNums() + response.getUpdateNums() + response.getFailedBgdNums();
                String description;
                // A zero total means nothing was found in the date range, and the list is not
                // refreshed.
                if (totalNum == 0) {
                    description = ResManager.loadKDString("所选时间范围未查询到报关单", "DeclarationBillPlugin_0", "imc-sim-formplugin", new Object[0]);
                } else {
                    description = String.format(ResManager.loadKDString("本次采集成功：%1$s条报关单，采集失败：%2$s条单据",
                            "DeclarationBillPlugin_1", "imc-sim-formplugin", new Object[0]), response.getNewBgdNums() + response.getUpdateNums(), response.getFailedBgdNums());
                    this.getView().invokeOperation("refresh");
                }
                // The notification shows for 5000 ms in both success cases.
                getView().showSuccessNotification(description, 5000);
            } else {
                getView().showErrorNotification(response.getErrorMsg());
            }

        }

    }
}
