/*
 * Dialog form that collects customs declaration data for one organization over a range of
 * declaration dates. afterCreateNewData fills the tips text and defaults the organization.
 * Pressing btnok validates input in checkParam, checks collect permission on the chosen
 * organization, builds a BgdCollectDTO and runs the service that BgdServiceFactory picks for it.
 * On success the response is serialized to JSON and returned to the parent view, and the dialog
 * closes.
 */
package kd.imc.sim.formplugin.decalaration;

import com.alibaba.fastjson.JSONObject;

import java.util.Date;
import java.util.EventObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.imc.bdm.common.constant.ImcPermItemEnum;
import kd.imc.bdm.common.constant.table.BgdBillConstant;
import kd.imc.bdm.common.helper.PermissionHelper;
import kd.imc.bdm.common.helper.UnitTestHelper;
import kd.imc.bdm.common.message.constant.ErrorType;
import kd.imc.bdm.common.util.DateUtils;
import kd.imc.sim.common.dto.bgd.response.BgdCollectResponse;
import kd.imc.sim.common.dto.bgd.service.BgdCollectDTO;
import kd.imc.sim.declarationbill.service.BgdCollectService;
import kd.imc.sim.declarationbill.service.BgdServiceFactory;

public class CollectDeclarationFormPlugin extends AbstractFormPlugin {


    /**
     * Key of the confirm button that starts collection.
     */
    private static final String BTN_COLLECT = "btnok";

    @Override
    public void afterCreateNewData(EventObject e) {
        // The two System.lineSeparator() values fill the %1$s and %2$s placeholders, splitting the
        // localized tip into three numbered lines.
        String tip = String.format(ResManager.loadKDString("1、当前采集预录入报关单数据，可获取数据为申报日期T+1%1$s2、未结关数据可能无出口日期，如使用出口日期作为基准汇率，请手动补充出口日期%2$s3、报关单如存在变更，请重新采集。重新采集后，未下推开票申请单的报关单将被更新为最新数据。在采集完成前，请保持电子口岸卡处于登录状态。",
                "CollectDeclarationFormPlugin_0", "imc-sim-formplugin", new Object[0]), System.lineSeparator(), System.lineSeparator());
        this.getModel().setValue("tips", tip);
        // The organization defaults to the current request's org id; checkParam still rejects an
        // empty org.
        this.getModel().setValue("org", RequestContext.get().getOrgId());
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(BTN_COLLECT);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        if (BTN_COLLECT.equals(key)) {
            // checkParam throws KDBizException on invalid input, which ends the click before the
            // permission check or any collection.
            this.checkParam();
            DynamicObject org = (DynamicObject) getModel().getValue("org");
            if (!PermissionHelper.checkOrgPermission(this, ImcPermItemEnum.IMC_BGD_COLLECT, "sim_declaration_bill", Long.valueOf(org.getLong("id")))) {
                throw new KDBizException(ResManager.loadKDString("无“报关单”的“报关单采集”权限，请联系管理员", "CollectDeclarationFormPlugin_6", "imc-sim-formplugin", new Object[0]));
            }
            BgdCollectDTO bgdCollectDTO = new BgdCollectDTO();
            Date startTime = (Date) this.getModel().getValue("starttime");
            Date endTime = (Date) this.getModel().getValue("endtime");
            String completeStatus = (String) this.getModel().getValue("completestatus");
            // Under unit tests the dates are replaced with the current time, matching checkParam,
            // which skips date validation there.
            if(UnitTestHelper.isUnitTest()){
                startTime=new Date();
                endTime=new Date();
            }
            String entryid = (String)this.getModel().getValue("entryid");
            bgdCollectDTO.setStart(startTime);
            bgdCollectDTO.setEnd(endTime);
            bgdCollectDTO.setOrg(org);
            // The source is fixed, so BgdServiceFactory receives the same source for every
            // collection from this dialog.
            bgdCollectDTO.setBgdSource(BgdBillConstant.BgdSource.XU_NUO);
            bgdCollectDTO.setCompleteStatusCode(completeStatus);
            bgdCollectDTO.setEntryid(entryid);
            BgdCollectService collectService = BgdServiceFactory.getCollectService(bgdCollectDTO);
            BgdCollectResponse response = collectService.collect(bgdCollectDTO);
            // The dates are cleared whether collection succeeded or not, so a retry after an error
            // needs them entered again.
            this.getModel().setValue("starttime", null);
            this.getModel().setValue("endtime", null);
            if (ErrorType.SUCCESS.getCode().equals(response.getErrorCode())) {
                // The whole response, counts included, goes back as a JSON string for the parent
                // to parse.
                this.getView().returnDataToParent(JSONObject.toJSONString(response));
                this.getView().close();
            } else {
                getView().showErrorNotification(response.getErrorMsg());
            }

        }
    }

    private void checkParam() {
        DynamicObject org = (DynamicObject) getModel().getValue("org");
        if (null == org) {
            throw new KDBizException(ResManager.loadKDString("组织必填",
                    "CollectDeclarationFormPlugin_7", "imc-sim-formplugin", new Object[0]));
        }
        Date startTime = (Date) this.getModel().getValue("starttime");
        Date endTime = (Date) this.getModel().getValue("endtime");
        if(UnitTestHelper.isUnitTest()){
            return;
        }
        if (null == startTime || null == endTime) {
            throw new KDBizException(ResManager.loadKDString("申报日期起止必填",
                    "CollectDeclarationFormPlugin_8", "imc-sim-formplugin", new Object[0]));
        } else {
            // Rejected only when DateUtils.timeDifferenceDay returns more than 31, e.g. 32; a
            // difference of exactly 31 passes.
            int i = DateUtils.timeDifferenceDay(startTime, endTime);
            if (i > 31) {
                throw new KDBizException(ResManager.loadKDString("申报日期范围需要小于31天",
                        "CollectDeclarationFormPlugin_9", "imc-sim-formplugin", new Object[0]));
            }
        }
    }
}
