/*
 * Runs a background job that downloads the reconciliation invoice-body list for one seller tax
 * number and hands the rows back to the form that started it. dispatchTask packs the request into
 * a realtime job and shows a progress form on the plugin's view. The scheduler then calls execute,
 * which rebuilds the request, takes a per-tax-number distributed lock and lets queryInvoiceBody
 * page through the remote list. Every outcome, success or error, is returned through
 * feedbackCustomdata as a map with "success" and "errMsg" keys.
 */
package kd.imc.sim.schedule.report;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dlock.DLock;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.form.CloseCallBack;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.schedule.form.JobForm;
import kd.bos.schedule.form.JobFormInfo;
import kd.imc.bdm.common.constant.allele.AllEleInterfaceTypeEnum;
import kd.imc.bdm.common.dto.allele.AllEleResponseListDTO;
import kd.imc.bdm.common.helper.AllEleServiceHelper;
import kd.imc.sim.common.dto.allele.AllEleQueryInvoiceBodyDTO;
import kd.imc.sim.common.dto.allele.AllEleQueryInvoiceBodyResponseDTO;
import kd.imc.sim.formplugin.report.plugin.SimAllEleAccountCheckPlugin;

/**
 * @apiNote 数电对账 清单下载
 */
public class AllEleInvoiceBodyQueryTask extends AbstractTask {
 
    private static Log LOGGER = LogFactory.getLog(AllEleInvoiceBodyQueryTask.class);
 
    /**
     * Must run from the plugin's view, because the app id, the progress form and the close
     * callback all come from it.
     */
    public static void dispatchTask(SimAllEleAccountCheckPlugin listPlugin, AllEleQueryInvoiceBodyDTO request) {
        JobInfo jobInfo = new JobInfo();
        jobInfo.setAppId(listPlugin.getView().getFormShowParameter().getAppId());
        jobInfo.setJobType(JobType.REALTIME);
        jobInfo.setName(ResManager.loadKDString("数电对账定时任务", "AllEleInvoiceBodyQueryTask_10", "imc-sim-formplugin", new Object[0]));
        // A fresh random id makes each dispatch a separate job.
        jobInfo.setId(UUID.randomUUID().toString());
        jobInfo.setTaskClassname(AllEleInvoiceBodyQueryTask.class.getName());
        jobInfo.setRunByUserId(Long.parseLong(RequestContext.get().getUserId()));
        Map<String, Object> params = new HashMap<>();
        // execute reads the request back under this same "request" key.
        params.put("request", request);
        jobInfo.setParams(params);
        JobFormInfo formInfo = new JobFormInfo(jobInfo);
        // When the job form closes, the plugin receives the callback under the action id
        // "dispatchTask".
        formInfo.setCloseCallBack(new CloseCallBack(listPlugin, "dispatchTask"));
        formInfo.setCanBackground(true);
        formInfo.setTimeout(600);
        JobForm.dispatch(formInfo, listPlugin.getView());
    }
 
    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        feedbackProgress(0, ResManager.loadKDString("开始进行数电对账", "AllEleInvoiceBodyQueryTask_5", "imc-sim-formplugin", new Object[0]), null);
        LOGGER.info("AllEleInvoiceBodyQueryTaskStart");
 
        // Serializing to JSON and back rebuilds the stored value as an AllEleQueryInvoiceBodyDTO,
        // whatever type the params map holds.
        AllEleQueryInvoiceBodyDTO request = SerializationUtils.fromJsonString(SerializationUtils.toJsonString(map.get("request")), AllEleQueryInvoiceBodyDTO.class);
        String sellerTaxNo = request.getSellerTaxNo();
        // The lock key is the seller tax number plus a fixed suffix, so runs for the same tax
        // number exclude each other while different tax numbers can run in parallel.
        // Try-with-resources closes the lock on every exit.
        try (DLock lock = DLock.create(sellerTaxNo + "allEleInvoiceBodyQuery", ResManager.loadKDString("数电对账锁", "AllEleInvoiceBodyQueryTask_6", "imc-sim-formplugin", new Object[0]))) {
            // Waits up to 1000 ms for the lock.
            boolean lockFlag = lock.tryLock(1000L);
            // A busy lock is reported as a failed result rather than thrown, so the job ends
            // normally.
            if (!lockFlag) {
                Map<String, Object> result = new HashMap<>();
                result.put("success", Boolean.FALSE);
                result.put("errMsg", String.format(ResManager.loadKDString("税号%s正在对账，请等待本次对账任务完成后再操作。", "AllEleInvoiceBodyQueryTask_3", "imc-sim-formplugin", new Object[0]), sellerTaxNo));
                feedbackCustomdata(result);
                return;
            }
            queryInvoiceBody(request, sellerTaxNo);
        }
    }
 
    /**
     * 分页查询数电对账清单，并将全部结果回传给任务调用方
     *
     * @param request 查询条件
     * @param sellerTaxNo 销方税号
     */
    private void queryInvoiceBody(AllEleQueryInvoiceBodyDTO request, String sellerTaxNo) {
        try {
            request.setRequest_path(AllEleInterfaceTypeEnum.PAGE_QUERY_INVOICE_BODY.getRequestPath());
            // The page size must stay equal to the 50 used below to compute totalPage.
            request.setPageSize(50);
            int pageNo = 1;
            List<AllEleQueryInvoiceBodyResponseDTO> responseLists = new ArrayList<>();
 
            int totalPage = 0;
            do {
                request.setPage(pageNo);
                AllEleResponseListDTO<AllEleQueryInvoiceBodyResponseDTO> response = AllEleServiceHelper.doPostList(sellerTaxNo, request, AllEleQueryInvoiceBodyResponseDTO.class);
                if (!response.getSuccess()) {
                    throw new KDBizException(response.getDescription());
                }
                // The page count is the ceiling of totalElement / 50. For example, 120 rows gives
                // 2 with remainder 20, so 3 pages; 100 rows gives exactly 2.
                int totalElement = response.getTotalElement();
                int i = totalElement % 50;
                totalPage = totalElement / 50;
                if (i > 0) {
                    totalPage++;
                }
                List<AllEleQueryInvoiceBodyResponseDTO> data = response.getData();
                if (null != data) {
                    responseLists.addAll(data);
                }
                String desc = String.format(ResManager.loadKDString("正在下载第%1$s页，共%2$s页", "AllEleInvoiceBodyQueryTask_9", "imc-sim-formplugin", new Object[0]), pageNo, totalPage);
                int progress;
                // With zero rows, progress jumps to 100 and the loop stops after this first call,
                // because pageNo 2 is greater than 0.
                if (totalPage == 0) {
                    progress = 100;
                } else {
                    // For example, page 2 of 3 gives 200 / 3 = 66.
                    progress = pageNo * 100 / totalPage;
                }
                feedbackProgress(progress, desc, new HashMap<>());
            } while (++pageNo <= totalPage);
 
            Map<String, Object> result = new HashMap<>();
            result.put("success", Boolean.TRUE);
            result.put("errMsg", ResManager.loadKDString("查询成功", "AllEleInvoiceBodyQueryTask_8", "imc-sim-formplugin", new Object[0]));
            result.put("responseLists", responseLists);
            feedbackCustomdata(result);
        } catch (Exception e) {
            LOGGER.error("AllEleInvoiceBodyQueryTask" + e.getMessage(), e);
            Map<String, Object> result = new HashMap<>();
            result.put("success", Boolean.FALSE);
            result.put("errMsg", e.getMessage());
            feedbackCustomdata(result);
        }
    }
}
