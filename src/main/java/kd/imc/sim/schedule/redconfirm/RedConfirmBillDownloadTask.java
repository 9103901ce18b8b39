/*
 * Background job that downloads red confirmation bills for one organization's selling tax number
 * and hands them to RedConfirmBillHelper to store. execute converts the job parameters into a
 * request, looks up the sale info and takes a distributed lock per tax number.
 * downloadRedConfirmBill then pages through the bill heads 50 at a time. Whether the tax number is
 * on the Lqpt channel decides if heads and details come through RedConfirmBillHelper or
 * AllEleServiceHelper. Results are collected across all pages, saved in one call, and reported
 * through feedbackCustomdata as a success flag and errMsg.
 */
package kd.imc.sim.schedule.redconfirm;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dlock.DLock;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.imc.bdm.common.constant.allele.AllEleInterfaceTypeEnum;
import kd.imc.bdm.common.dto.allele.AllEleResponseDTO;
import kd.imc.bdm.common.dto.allele.AllEleResponseListDTO;
import kd.imc.bdm.common.helper.AllEleServiceHelper;
import kd.imc.bdm.common.helper.EnterpriseHelper;
import kd.imc.bdm.common.message.constant.ErrorType;
import kd.imc.bdm.common.model.SaleInfo;
import kd.imc.bdm.common.util.TaxUtils;
import kd.imc.bdm.lqpt.model.request.base.redconfirmdownload.RedConfirmDetailRequest;
import kd.imc.bdm.lqpt.model.response.base.redconfirmdownload.RedConfirmDetailResponse;
import kd.imc.sim.common.dto.allele.redconfirm.AllEleRedConfirmDownLoadRequestDTO;
import kd.imc.sim.common.dto.allele.redconfirm.AllEleRedConfirmDownLoadResponseDTO;
import kd.imc.sim.common.dto.allele.redconfirm.AllEleRedConfirmItemDownLoadRequestDTO;
import kd.imc.sim.formplugin.redconfirm.helper.RedConfirmBillHelper;
import kd.imc.sim.schedule.AbstractJobTask;

public class RedConfirmBillDownloadTask extends AbstractJobTask {
    private static Log LOGGER = LogFactory.getLog(RedConfirmBillDownloadTask.class);
    @Override
    public void execute(RequestContext requestContext, Map<String, Object> params) throws KDException {
        feedbackProgress(0, ResManager.loadKDString("开始下载红字确认单", "RedConfirmBillDownloadTask_0", "imc-sim-formplugin", new Object[0]),null);
        // The "request" parameter is serialized to JSON and parsed back so that whatever map or
        // object form it arrives in becomes the typed request DTO.
        AllEleRedConfirmDownLoadRequestDTO request = (AllEleRedConfirmDownLoadRequestDTO)SerializationUtils.fromJsonString(SerializationUtils.toJsonString(params.get("request")), AllEleRedConfirmDownLoadRequestDTO.class);

        SaleInfo saleInfo = TaxUtils.getSaleInfoByOrg(Long.valueOf(request.getOrgId()));
        // The lock key is the tax number plus a fixed suffix, so downloads for the same tax number
        // run one at a time. try-with-resources releases the lock however the download ends.
        try (DLock lock = DLock.create(saleInfo.getSaleTaxNo() + "sim_red_confirm_bill_down", ResManager.loadKDString("红字确认单下载锁", "RedConfirmBillDownloadTask_1", "imc-sim-formplugin", new Object[0]))) {
            // If the lock is not obtained within tryLock(1000), the job reports a failure naming
            // the busy tax number and returns without downloading.
            if(!lock.tryLock(1000)){
                Map<String, Object> resultMap = new HashMap<>();
                resultMap.put("success", false);
                resultMap.put("errMsg", String.format(ResManager.loadKDString("税号%s正在下载红字确认单，请下载完成后再进行操作", "RedConfirmBillDownloadTask_2", "imc-sim-formplugin", new Object[0]), saleInfo.getSaleTaxNo()));
                feedbackCustomdata(resultMap);
                return;
            }
            downloadRedConfirmBill(request, saleInfo);
        }

    }

    private void downloadRedConfirmBill(AllEleRedConfirmDownLoadRequestDTO request, SaleInfo saleInfo) {
        Map<String, Object> resultMap = new HashMap<>();
        request.setRequest_path(AllEleInterfaceTypeEnum.RED_CONFIRM_BILL_QUERY.getRequestPath());
        // The page size of 50 must match the literal 50 used below to compute totalPage and
        // curIndex.
        request.setPageSize(50);
        int currentPage = 1;
        int totalPage = 0;
        boolean isLqpt=EnterpriseHelper.isLqptChannel(saleInfo.getSaleTaxNo());
        AllEleResponseListDTO<AllEleRedConfirmDownLoadResponseDTO> response;
        //拼接请求参数，查询红字确认单明细
        AllEleRedConfirmItemDownLoadRequestDTO itemDownLoad = new AllEleRedConfirmItemDownLoadRequestDTO();
        // A single detail request is reused for every head; the UUID, bill number and seller tax
        // number are overwritten before each detail query.
        itemDownLoad.setRequest_path(AllEleInterfaceTypeEnum.RED_CONFIRM_BILL_DETAIL_QUERY.getRequestPath());
        itemDownLoad.setAccount(request.getAccount());
        List<AllEleRedConfirmDownLoadResponseDTO> responseLists = new ArrayList<>();
        // A do-while is used because totalPage is only known after the first page has been
        // fetched.
        do {
            request.setPage(currentPage);
            if(isLqpt){
                response=RedConfirmBillHelper.downloadRedConfirmHeadFromLq(request,saleInfo);
            }else {
                response=AllEleServiceHelper.doPostList(saleInfo.getSaleTaxNo(),request, AllEleRedConfirmDownLoadResponseDTO.class);
            }

            if (!response.getSuccess()) {
                resultMap.put("success", false);
                resultMap.put("errMsg", response.getDescription());
                feedbackCustomdata(resultMap);
                return;
            }
            // Ceiling division, for example 120 records gives (120 + 49) / 50 = 3 pages.
            totalPage = (response.getTotalElement() + 50 - 1) / 50;
            // Offset of this page's first record, for example page 3 gives 100, used for the
            // overall progress figure.
            int curIndex = (currentPage - 1) * 50;
            List<AllEleRedConfirmDownLoadResponseDTO> responseList = response.getData();
            // An empty page ends the job with a "no bills" failure on any iteration, and bills
            // gathered from earlier pages are not saved.
            if (CollectionUtils.isEmpty(responseList)) {
                resultMap.put("success", false);
                resultMap.put("errMsg", ResManager.loadKDString("当前条件查询无红字确认单", "RedConfirmBillDownloadTask_3", "imc-sim-formplugin", new Object[0]));
                feedbackCustomdata(resultMap);
                return;
            }
            // When updateHead is false, each head triggers its own detail query and the detail,
            // not the head, is kept.
            if (!request.getUpdateHead()) {
                for (int j = 0; j < responseList.size(); j++) {
                    String redConfirmDesc= String.format(ResManager.loadKDString("正在下载第%1$s页第%2$s条，共%3$s页，共%4$s条",
                            "RedConfirmBillDownloadTask_4", "imc-sim-formplugin", new Object[0]), currentPage,j + 1, totalPage,response.getTotalElement());
                    itemDownLoad.setGovRedConfirmBillUuid(responseList.get(j).getGovRedConfirmBillUuid());
                    itemDownLoad.setRedConfirmBillNo(responseList.get(j).getRedConfirmBillNo());
                    itemDownLoad.setSalerTaxNo(responseList.get(j).getSalerTaxNo());
                    AllEleResponseDTO<AllEleRedConfirmDownLoadResponseDTO> detail;
                    if(isLqpt){
                        detail=downloadRedConfirmDetailFromLq(saleInfo.getSaleTaxNo(),itemDownLoad);
                    }else {
                        detail = AllEleServiceHelper.doPost(saleInfo.getSaleTaxNo(),itemDownLoad, AllEleRedConfirmDownLoadResponseDTO.class);
                    }
                    // A null or failed detail is skipped without a progress update, so the final
                    // count covers only the details that were added.
                    if (detail != null && detail.getSuccess()) {
                        AllEleRedConfirmDownLoadResponseDTO detailData = detail.getData();
                        if (detail.getSuccess()) {
                            responseLists.add(detailData);
                        }
                        // Progress counts records before this one, for example page 2, j = 10 and
                        // 120 total gives (50 + 10) * 100 / 120 = 50.
                        int progress = ((curIndex + j) * 100) / response.getTotalElement();
                        feedbackProgress(progress, redConfirmDesc,null);
                    }
                }
            } else {
                // In head-only mode the page's heads are kept as they are and progress is reported
                // per page.
                responseLists.addAll(response.getData());
                // For example page 2 of 3 gives 200 / 3 = 66.
                int progress = (currentPage * 100) / totalPage;
                String redConfirmdesc = String.format(ResManager.loadKDString("正在下载第%1$s页，共%2$s页", "RedConfirmBillDownloadTask_6", "imc-sim-formplugin", new Object[0]), currentPage, totalPage);
                feedbackProgress(progress, redConfirmdesc,null);
            }
            currentPage++;
        } while (currentPage <= totalPage);
        // Success is assumed by default and overwritten only when saving throws a KDBizException.
        resultMap.put("success", true);
        resultMap.put("errMsg", String.format(ResManager.loadKDString("下载成功，成功%s条", "RedConfirmBillDownloadTask_5", "imc-sim-formplugin", new Object[0]), responseLists.size()));
        if (!CollectionUtils.isEmpty(responseLists)) {
            try {
                // All collected bills are saved in one call after paging finishes. Exceptions
                // other than KDBizException are not caught here.
                new RedConfirmBillHelper().download(request, responseLists);
                resultMap.put("errMsg", String.format(ResManager.loadKDString("下载成功，成功%s条", "RedConfirmBillDownloadTask_5", "imc-sim-formplugin", new Object[0]), responseLists.size()));
            } catch (KDBizException e) {
                resultMap.put("success", false);
                resultMap.put("errMsg", e.getMessage());
            }
        }
        feedbackCustomdata(resultMap);
    }

    //获取红字确认单明细
    private AllEleResponseDTO<AllEleRedConfirmDownLoadResponseDTO> downloadRedConfirmDetailFromLq(String taxNo,AllEleRedConfirmItemDownLoadRequestDTO itemDownLoad){
        // Maps the detail request onto the Lqpt detail request: the seller tax number comes from
        // the head, while nsrsbh is the tax number doing the query.
        RedConfirmDetailRequest redConfirmDetailRequest=new RedConfirmDetailRequest();
        redConfirmDetailRequest.setXsfnsrsbh(itemDownLoad.getSalerTaxNo());
        redConfirmDetailRequest.setUuid(itemDownLoad.getGovRedConfirmBillUuid());
        redConfirmDetailRequest.setHzqrdbh(itemDownLoad.getRedConfirmBillNo());
        redConfirmDetailRequest.setNsrsbh(taxNo);
        try {
            RedConfirmDetailResponse redConfirmDetailResponse= RedConfirmBillHelper.queryRedConfirmDetailByLq(redConfirmDetailRequest);
            AllEleRedConfirmDownLoadResponseDTO responseDTO=RedConfirmBillHelper.parseDownloadResponse(redConfirmDetailResponse);
            AllEleResponseDTO<AllEleRedConfirmDownLoadResponseDTO> response=new AllEleResponseDTO<>();
            // Wraps the parsed detail in a response that carries ErrorType.SUCCESS's code, so it
            // has the same shape as the AllEleServiceHelper result.
            response.setErrcode(ErrorType.SUCCESS.getCode());
            response.setData(responseDTO);
            return response;
        }catch (Exception e){
            LOGGER.error(String.format("下载红字确认单失败，红字确认单编号[%s]",itemDownLoad.getRedConfirmBillNo()));
        }
        return null;
    }

}
