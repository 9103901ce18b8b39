/*
 * Downloads red confirmation bills for scheduled tasks of type "1" and hands them to
 * RedConfirmBillHelper.download. handleTask works out the organizations to process and, for each
 * one, builds one query request per configured counterpart tax number, or a single request with no
 * counterpart filter when none is configured. Each request covers the span from the task's start
 * time to now. downloadRedConfirmBill then pages through the query results and passes them on in
 * batches. An exception for one organization is logged, and the loop moves on to the next
 * organization.
 */
package kd.imc.sim.schedule.service.impl;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.imc.bdm.common.constant.allele.AllEleInterfaceTypeEnum;
import kd.imc.bdm.common.dto.allele.AllEleResponseListDTO;
import kd.imc.bdm.common.helper.AllEleAuthHelper;
import kd.imc.bdm.common.helper.AllEleServiceHelper;
import kd.imc.bdm.common.helper.EnterpriseHelper;
import kd.imc.bdm.common.model.SaleInfo;
import kd.imc.bdm.common.util.DateUtils;
import kd.imc.bdm.common.util.ImcConfigUtil;
import kd.imc.bdm.common.util.TaxUtils;
import kd.imc.sim.common.dto.allele.redconfirm.AllEleRedConfirmDownLoadRequestDTO;
import kd.imc.sim.common.dto.allele.redconfirm.AllEleRedConfirmDownLoadResponseDTO;
import kd.imc.sim.common.dto.allele.redconfirm.AllEleRedConfirmItemDownLoadRequestDTO;
import kd.imc.sim.formplugin.redconfirm.helper.RedConfirmBillHelper;
import kd.imc.sim.schedule.service.AbstractRedConfirmBillHandle;

/**
 * 红字确认方式一：更新数据
 *
 */
public class RedConfirmBillUpdateImpl extends AbstractRedConfirmBillHandle {
    private static Log LOGGER = LogFactory.getLog(RedConfirmBillUpdateImpl.class);

    // 仅处理类型为1（更新数据）的任务
    @Override
    public boolean supportTask(DynamicObject autoTaskObj) {
        return "1".equals(autoTaskObj.getString("type"));
    }

    /**
     * The end time `now` is taken once before the loop, so every organization and tax number is
     * queried with the same end date.
     */
    @Override
    public void handleTask(DynamicObject autoTaskObj) {
        String timePeriod = autoTaskObj.getString("timeperiod");
        //开始时间
        Date timeStart = getStartTime(timePeriod);

        //纳税人识别号
        String taskNos = autoTaskObj.getString("taxnos");
        // A value such as "A,,B," splits into empty entries, and the filter on the next line drops
        // them. That leaves ["A","B"], so a blank setting gives an empty array and one unfiltered
        // request.
        String[] taxNoArray = taskNos.split(",");
        taxNoArray = Arrays.stream(taxNoArray).filter(StringUtils::isNotBlank).collect(Collectors.toList()).toArray(new String[0]);

        List<Long> orgPks = getUsedOrgs(autoTaskObj);
        LOGGER.info("UpdateRedConfirmControlStrategyOrgs" + JSONObject.toJSONString(orgPks));
        // Org ids pass through a HashSet before filtering, so an organization listed twice is
        // queried only once.
        HashSet<Long> orgSet = getLongs(orgPks);
        orgPks = filterAllEleOrgs(orgSet, autoTaskObj);
        LOGGER.info("UpdateRedConfirmOrgs:" + JSONObject.toJSONString(orgPks));
        Date now = new Date();
        for (Long orgPk : orgPks) {
            SaleInfo saleInfo = TaxUtils.getSaleInfoByOrg(orgPk);
            // The try covers the whole tax number loop. An exception on one tax number therefore
            // skips the remaining tax numbers for this organization, but not the other
            // organizations.
            try {
                if (taxNoArray.length == 0) {
                    AllEleRedConfirmDownLoadRequestDTO request = getAllEleRedConfirmDownLoadRequestDTO(autoTaskObj, timeStart, now, orgPk,
                            saleInfo, null);
                    downloadRedConfirmBill(request, saleInfo);
                } else {
                    for (String taxNo : taxNoArray) {
                        AllEleRedConfirmDownLoadRequestDTO request = getAllEleRedConfirmDownLoadRequestDTO(autoTaskObj, timeStart, now, orgPk,
                                saleInfo, taxNo);
                        downloadRedConfirmBill(request, saleInfo);
                    }
                }
            } catch (Exception e) {
                LOGGER.error("RedConfirmBillUpdateImplError:" + e.getMessage(), e);
            }
        }
    }

    /**
     * 获取红字确认请求参数
     */
    private AllEleRedConfirmDownLoadRequestDTO getAllEleRedConfirmDownLoadRequestDTO(DynamicObject autoTaskObj, Date timeStart, Date now, Long orgPk, SaleInfo saleInfo, String taxNo) {
        // The account is looked up by the seller's tax number, not by the counterpart tax number.
        String account = AllEleAuthHelper.getEleAccount(saleInfo.getSaleTaxNo(), true);
        AllEleRedConfirmDownLoadRequestDTO request = new AllEleRedConfirmDownLoadRequestDTO();
        request.setAccount(account);
        request.setIdentity(autoTaskObj.getString("appliertype"));
        request.setStartDate(DateUtils.format(timeStart));
        request.setEndDate(DateUtils.format(now));
        request.setOrgId(orgPk);
        // The counterpart name is always cleared, so the only counterpart filter is taxNo. When
        // taxNo is null, the query is not narrowed to any counterpart.
        request.setUpdateHead(true);
        request.setOtherSideTaxNo(taxNo);
        request.setOtherSideName(null);
        return request;
    }

    /**
     * Queries one page at a time with a page size of 50. The Lq channel and the generic service
     * both return the same response list type.
     */
    private void downloadRedConfirmBill(AllEleRedConfirmDownLoadRequestDTO request, SaleInfo saleInfo) {
        // 设置请求元素
        request.setRequest_path(AllEleInterfaceTypeEnum.RED_CONFIRM_BILL_QUERY.getRequestPath());
        request.setPageSize(50);
        boolean isLqpt = EnterpriseHelper.isLqptChannel(saleInfo.getSaleTaxNo());
        //设置获取明细请求路径
        AllEleRedConfirmItemDownLoadRequestDTO itemRequest = new AllEleRedConfirmItemDownLoadRequestDTO();
        itemRequest.setRequest_path(AllEleInterfaceTypeEnum.RED_CONFIRM_BILL_DETAIL_QUERY.getRequestPath());
        int pageNo = 1;
        int totalPage;
        List<AllEleRedConfirmDownLoadResponseDTO> responseLists = new ArrayList<>();
        RedConfirmBillHelper updateRedConfirmService = new RedConfirmBillHelper();
        do {
            request.setPage(pageNo);
            AllEleResponseListDTO<AllEleRedConfirmDownLoadResponseDTO> response;
            if (isLqpt) {
                response = RedConfirmBillHelper.downloadRedConfirmHeadFromLq(request, saleInfo);
            } else {
                response = AllEleServiceHelper.doPostList(saleInfo.getSaleTaxNo(),
                        request, AllEleRedConfirmDownLoadResponseDTO.class);
            }
            // A failed first page ends the download with nothing passed on; a failed later page
            // does not return here.
            if (!response.getSuccess() && pageNo == 1) {
                return;
            }
            // This is ceiling division. For example, 120 elements gives (120 + 49) / 50 = 3 pages.
            // The value is recomputed from each response, so the loop follows the latest reported
            // total.
            totalPage = (response.getTotalElement() + 50 - 1) / 50;
            List<AllEleRedConfirmDownLoadResponseDTO> responseList = response.getData();
            addTempLog(responseList);
            // An empty page stops paging even if totalPage says more pages remain.
            if (CollectionUtils.isEmpty(responseList)) {
                break;
            }
            responseLists.addAll(response.getData());
            // Results are passed on once 500 or more have built up, which is ten full pages. The
            // buffer is then cleared, so each record goes to download once.
            if (responseLists.size() >= 2 * 250) {
                updateRedConfirmService.download(request, responseLists);
                responseLists.clear();
            }
        } while (++pageNo <= totalPage);
        // Passes on the final partial batch, or everything when fewer than 500 records arrived.
        if (!responseLists.isEmpty()) {
            updateRedConfirmService.download(request, responseLists);
        }
    }

    private void addTempLog(List<AllEleRedConfirmDownLoadResponseDTO> responseList) {
        // Logging is enabled only when the config value is exactly "1"; any other value, including
        // none, skips it.
        if (!"1".equals(ImcConfigUtil.getValue("RedConfirmBillUpdateImpl", "addTempLog"))) {
            return;
        }
        ArrayList<AllEleRedConfirmDownLoadResponseDTO> logList = new ArrayList<>();
        for (AllEleRedConfirmDownLoadResponseDTO dto : responseList) {
            logList.add(dto);
            // Records are logged in small groups rather than one large JSON string; any remainder
            // is logged after the loop.
            if (logList.size() > 10) {
                addTempLoggs(logList);
                logList.clear();
            }

        }
        if (logList.size() > 0) {
            addTempLoggs(logList);
        }
    }

    private void addTempLoggs(ArrayList<AllEleRedConfirmDownLoadResponseDTO> logList) {
        LOGGER.info(String.format("Temp10Logs:%s", JSONObject.toJSONString(logList)));
    }
}
