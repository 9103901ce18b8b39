/*
 * Runs a background job that pulls issued invoices from a tax device or an online service and
 * merges them into the sim_vatinvoice entity. dispatchDevTask queues this class as a realtime job
 * with the query DTO under "request". execute then takes a distributed lock per tax number and
 * equipment type, and batchSync picks one of four fetch routines by equipment type. Each routine
 * looks up every returned invoice by code and number, updating matches and building new records
 * for the rest, then hands both lists to InvoiceSyncControl.afterCommonBatchSync. The outcome goes
 * back to the form as custom data with success, errMsg and invoiceCount.
 */
package kd.imc.sim.schedule.syncinvoice;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.base.Strings;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dlock.DLock;
import kd.bos.exception.KDException;
import kd.bos.form.CloseCallBack;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.schedule.form.JobForm;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.constant.EquipmentType;
import kd.imc.bdm.common.constant.allele.AllEleInterfaceTypeEnum;
import kd.imc.bdm.common.dto.allele.AllEleQueryFullInvoicesDTO;
import kd.imc.bdm.common.dto.allele.AllEleResponseListDTO;
import kd.imc.bdm.common.dto.allele.AllEleSearchOptDTO;
import kd.imc.bdm.common.enums.IssueStatusEnum;
import kd.imc.bdm.common.helper.AllEleServiceHelper;
import kd.imc.bdm.common.helper.ComponentServiceHelper;
import kd.imc.bdm.common.helper.EquipmentHelper;
import kd.imc.bdm.common.message.constant.ErrorType;
import kd.imc.bdm.common.message.exception.MsgException;
import kd.imc.bdm.common.message.model.MsgResponse;
import kd.imc.bdm.common.util.DateUtils;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.bdm.common.util.PropertieUtil;
import kd.imc.sim.common.dto.allele.AllEleFullInvoiceResponseDTO;
import kd.imc.sim.common.dto.syncinvoice.SyncQueryInvoiceDTO;
import kd.imc.sim.common.helper.BwServerInvoiceHelper;
import kd.imc.sim.common.helper.LyServerInvoiceHelper;
import kd.imc.sim.common.service.IssueInvoiceService;
import kd.imc.sim.formplugin.issuing.InvoiceSyncPlugin;
import kd.imc.sim.formplugin.issuing.control.InvoiceSyncControl;
import kd.imc.sim.formplugin.issuing.control.InvoiceSyncResponseControl;

import org.apache.commons.collections.CollectionUtils;

public class SyncDevInvoiceTask extends AbstractTask {

    /**
     * Shared logger; the request and response JSON of every sync is logged at info level, so logs
     * can grow with page counts.
     */
    private static Log LOGGER = LogFactory.getLog(SyncDevInvoiceTask.class);

    /**
     * Key in the map returned by rpaBatchCodeSync holding the total the service reported;
     * batchSync reads only SUCCESS_NUM_KEY.
     */
    public static final String TOTAL_NUM_KEY = "TOTAL_NUM";
    public static final String SUCCESS_NUM_KEY = "SUCCESS_NUM";

    /**
     * Builds and dispatches the realtime job that later calls execute. The query DTO is stored
     * under "request", which is the key execute reads back. The job runs as the current request
     * user and may run in the background with a 600 timeout. When the job form closes, the form
     * plugin receives a callback named "dispatchDevTaskCall".
     */
    public static void dispatchDevTask(InvoiceSyncPlugin formPlugin, SyncQueryInvoiceDTO requestBody) {
        LOGGER.info("销项全票池-发票查询-同步税盘发票...");
        JobInfo jobInfo = new JobInfo();
        jobInfo.setAppId(formPlugin.getView().getFormShowParameter().getAppId());
        jobInfo.setJobType(JobType.REALTIME);
        jobInfo.setName(ResManager.loadKDString("同步发票定时任务", "SyncDevInvoiceTask_0", "imc-sim-formplugin"));
        jobInfo.setId(UUID.randomUUID().toString());
        jobInfo.setTaskClassname(SyncDevInvoiceTask.class.getName());
        jobInfo.setRunByUserId(Long.parseLong(RequestContext.get().getUserId()));
        Map<String, Object> params = new HashMap<>();
        params.put("request", requestBody);
        jobInfo.setParams(params);
        JobFormInfo formInfo = new JobFormInfo(jobInfo);
        formInfo.setCloseCallBack(new CloseCallBack(formPlugin, "dispatchDevTaskCall"));
        formInfo.setCanBackground(true);
        formInfo.setTimeout(600);
        formInfo.setClickClassName("kd.imc.sim.schedule.syncinvoice.SyncInvoiceTaskClick");
        JobForm.dispatch(formInfo, formPlugin.getView());
    }

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        feedbackProgress(0, ResManager.loadKDString("同步发票信息", "SyncDevInvoiceTask_1", "imc-sim-formplugin"), null);
        LOGGER.info("DevInvoiceQueryTaskStart...");
        // The stored parameter is converted to JSON and back, so the DTO is rebuilt whatever
        // concrete form the job parameters hold it in.
        SyncQueryInvoiceDTO body = SerializationUtils.fromJsonString(SerializationUtils.toJsonString(map.get("request")), SyncQueryInvoiceDTO.class);
        // 获取锁
        String lockKey = body.getTaxNo() + body.getEquipmentType();
        // Try-with-resources closes the lock on every exit, including when batchSync throws. For
        // example, tax number T1 with equipment type 8 gives the key "T18". Two jobs with the same
        // key cannot sync at once.
        try (DLock lock = DLock.create(lockKey, "sync_invoice_lock")) {
            // If the lock is not won within the tryLock wait, nothing is synced and only a "busy,
            // retry later" failure is reported for the tax number.
            if (lock.tryLock(1000)) {
                batchSync(body);
            } else {
                Map<String, Object> result = new HashMap<>();
                result.put("success", false);
                result.put("errMsg", String.format(ResManager.loadKDString("税号%s正在同步发票，请稍后重试。", "SyncDevInvoiceTask_28", "imc-sim-formplugin"), body.getTaxNo()));
                feedbackCustomdata(result);
            }
        }
    }

    /**
     * Parses the date strings as yyyy-MM-dd and routes to one fetch routine. Every failure is
     * turned into a success=false result instead of propagating. MsgException keeps its own
     * message; any other exception is logged and reported with a generic message.
     */
    private void batchSync(SyncQueryInvoiceDTO body) {
        String equipmentNo = body.getEquipmentNo();
        String terminalNo = body.getTerminalNo();
        String invoiceType = body.getInvoiceType();
        String equipmentType = body.getEquipmentType();
        Date startDate = DateUtils.stringToDate(body.getStartDate(), "yyyy-MM-dd");
        Date endDate = DateUtils.stringToDate(body.getEndDate(), "yyyy-MM-dd");
        String taxNo = body.getTaxNo();
        Long orgId = body.getOrgId();
        Map<String, Object> result = new HashMap<>();
        LOGGER.info("批量同步的参数为-batchSync：{}", JSON.toJSONString(body));
        int invoiceCount = 0;
        try {
            // Branch order matters: the literal type "8" is tested before the Ly and component
            // checks. That path uses only the start date and sends the tax number instead of an
            // end date.
            if ("8".equals(equipmentType)) {
                invoiceCount = bwBatchCodeSync(equipmentNo, equipmentType, terminalNo, invoiceType, startDate, taxNo, orgId);
            } else if (EquipmentType.isLyServer(equipmentType)) {
                invoiceCount = lyBatchCodeSync(equipmentNo, equipmentType, terminalNo, invoiceType, startDate, endDate, orgId);
            } else if (EquipmentHelper.isComponentDevice(equipmentType)) {
                invoiceCount = batchCodeSync(equipmentNo, equipmentType, terminalNo, invoiceType, startDate, endDate, orgId);
            } else if ("199".equals(equipmentType)) {
                Map<String, Integer> resultMap = rpaBatchCodeSync(body, taxNo, false);
                invoiceCount = resultMap.get(SUCCESS_NUM_KEY);
            }
        } catch (MsgException e) {
            result.put("success", false);
            result.put("errMsg", e.getErrorMsg());
            feedbackCustomdata(result);
            LOGGER.error("发票同步抛出异常1", e);
            return;
        } catch (Exception e) {
            result.put("success", false);
            result.put("errMsg", ResManager.loadKDString("发票批量同步处理异常", "SyncDevInvoiceTask_11", "imc-sim-formplugin"));
            LOGGER.error("发票批量同步失败2", e);
            feedbackCustomdata(result);
            return;
        }
        result.put("success", true);
        result.put("errMsg", ResManager.loadKDString("发票同步成功", "SyncDevInvoiceTask_13", "imc-sim-formplugin"));
        result.put("invoiceCount", invoiceCount);
        feedbackCustomdata(result);
    }

    /**
     * Pages through the all-electronic invoice query, 50 per page, and saves each page before
     * requesting the next. Returns TOTAL_NUM_KEY, the service's first non-zero total, and
     * SUCCESS_NUM_KEY, the count of invoices created or updated. A non-success errcode, or an
     * empty first page, throws MsgException. Invoices already saved from earlier pages stay saved.
     */
    public static Map<String, Integer> rpaBatchCodeSync(SyncQueryInvoiceDTO body, String sellerTaxNo, boolean historySync) {
        Map<String, Integer> resultMap = new HashMap<>(2);

        AllEleQueryFullInvoicesDTO request = new AllEleQueryFullInvoicesDTO();
        request.setHistorySync(historySync);
        AllEleSearchOptDTO searchOpt = new AllEleSearchOptDTO();
        searchOpt.setPageSize(50);
        searchOpt.setDataType(2);
        boolean fullInvoice = false;
        // A 20-character number with type "-1" is treated as a fully digital invoice number even
        // though no type was chosen.
        if ("-1".equals(body.getInvoiceType()) && body.getInvoiceNo() != null && body.getInvoiceNo().length() == 20) {
            fullInvoice = true;
        }
        // The && binds tighter than ||. So the number goes into the QD field when either the
        // 20-character rule matched, or the type is all-electronic and a number was given.
        // Otherwise the code and number are sent as a pair.
        if (fullInvoice || InvoiceUtils.isAllEInvoice(body.getInvoiceType()) && StringUtils.isNotEmpty(body.getInvoiceNo())) {
            searchOpt.setInvoiceCode("");
            searchOpt.setQdInvoiceNo(body.getInvoiceNo());
        } else {
            searchOpt.setInvoiceCode(body.getInvoiceCode());
            searchOpt.setInvoiceNo(body.getInvoiceNo());
        }
        if (StringUtils.isNotEmpty(body.getAccount())) {
            request.setAccount(body.getAccount());
        }
        searchOpt.setStartTime(body.getStartDate());
        searchOpt.setEndTime(body.getEndDate());
        String invoiceType = body.getInvoiceType();
        // An empty type or "-1" means all types and is sent as an empty string. Any other value is
        // mapped through transAllEleType.
        if (StringUtils.isEmpty(invoiceType) || StringUtils.equals(invoiceType, "-1")) {
            invoiceType = "";
        } else {
            invoiceType = InvoiceSyncControl.transAllEleType(invoiceType);
        }
        searchOpt.setInvoiceType(invoiceType);
        request.setRequest_path(AllEleInterfaceTypeEnum.PAGE_QUERY_FULL_INVOICE_BODY.getRequestPath());
        // 分页查询结果
        int pageNo = 1;
        int invoiceCount = 0;
        int totalPage;
        // Holds code plus number across all pages, so an invoice repeated on a later page is
        // skipped and not counted twice.
        Set<String> invoiceReplaySet = new HashSet<>();
        int totalNum = 0;
        do {
            searchOpt.setPageNo(pageNo);
            request.setSearchOpt(searchOpt);
            LOGGER.info("rpaBatchCodeSync参数为：{}-pageNo为：{}", JSON.toJSONString(request), pageNo);
            AllEleResponseListDTO<AllEleFullInvoiceResponseDTO> response = AllEleServiceHelper.doPostList(sellerTaxNo, request, AllEleFullInvoiceResponseDTO.class);
            if (!StringUtils.equals(response.getErrcode(), ErrorType.SUCCESS.getCode())) {
                throw new MsgException(response.getDescription());
            }
            int totalElement = response.getTotalElement();
            // The total is taken once, from the first response that reports a non-zero count.
            // Later pages do not change it.
            if (totalNum == 0) {
                totalNum = totalElement;
            }
            // Ceiling division by the page size. For example, 120 results give 120 / 50 = 2 with
            // remainder 20, so totalPage becomes 3. totalPage is recomputed on every page from
            // that page's total.
            int lastElement = totalElement % 50;
            totalPage = totalElement / 50;
            totalPage = lastElement > 0 ? totalPage + 1 : totalPage;
            List<AllEleFullInvoiceResponseDTO> data = response.getData();
            // An empty first page means nothing matched and aborts the sync. An empty later page
            // is skipped. The continue still reaches the loop condition, so paging ends once
            // pageNo passes totalPage.
            if (CollectionUtils.isEmpty(data)) {
                if (pageNo == 1) {
                    throw new MsgException(ResManager.loadKDString("未查询到同步的发票数据", "SyncDevInvoiceTask_19", "imc-sim-formplugin"));
                }
                pageNo++;
                continue;
            }
            List<DynamicObject> newInvoiceList = new ArrayList<>();
            List<DynamicObject> updateList = new ArrayList<>();
            data.forEach(responseDTO -> {
                String invoiceCode = StringUtils.trimToEmpty(responseDTO.getInvoiceCode());
                String invoiceNo = StringUtils.trimToEmpty(responseDTO.getInvoiceNo());
                QFilter filter = new QFilter("invoicecode", "=", invoiceCode);
                filter.and("invoiceno", "=", invoiceNo);
                // The duplicate check comes before the database lookup, so repeated rows cost no
                // query.
                if (!invoiceReplaySet.add(invoiceCode + invoiceNo)) {
                    LOGGER.info("存在重复的发票数据：发票代码-{}， 发票号码-{}", invoiceCode, invoiceNo);
                    return;
                }
                DynamicObject invoiceObj = BusinessDataServiceHelper.loadSingle("sim_vatinvoice", PropertieUtil.getAllPropertiesSplitByComma("sim_vatinvoice", true), filter.toArray());
                if (invoiceObj != null) {
                    // The e-tax number is only filled in when the stored record lacks one; an
                    // existing value is never overwritten.
                    if (StringUtils.isNotEmpty(responseDTO.getEtaxInvoiceNo()) && StringUtils.isEmpty(invoiceObj.getString("alletaxinvoiceno"))) {
                        invoiceObj.set("alletaxinvoiceno", responseDTO.getEtaxInvoiceNo());
                    }
                    // An all-electronic invoice already stored with status "3" keeps that status.
                    // Every other match takes the status mapped from the response.
                    if (!(InvoiceUtils.isAllEInvoice(invoiceObj.getString("invoicetype")) && "3".equals(invoiceObj.getString("invoicestatus")))) {
                        String invoiceStatus = InvoiceSyncControl.transInvoiceStatus(responseDTO.getInvoiceStatus());
                        invoiceObj.set("invoicestatus", invoiceStatus);
                    }
                    Date issueTime = invoiceObj.getDate("issuetime");
                    Date issueTimeNew = DateUtils.handleDate(responseDTO.getInvoiceDate());
                    // The issue time is replaced only when the stored one is missing or midnight
                    // and the new one carries a real time of day. A known time is kept.
                    if (DateUtils.isNullOrStartOfDay(issueTime) && !DateUtils.isNullOrStartOfDay(issueTimeNew)) {
                        invoiceObj.set("issuetime", issueTimeNew);
                    }
                    // Status "3" may come from the record itself or from the update just made. In
                    // either case the blue invoice's remaining red amount is recalculated.
                    if (StringUtils.equals(invoiceObj.getString("invoicestatus"), "3")) {
                        IssueInvoiceService.setBlueInvoiceRemainRedAmount(invoiceObj);
                    }
                    LOGGER.info("更新数电票数据...");
                    updateList.add(invoiceObj);
                } else {
                    // A new record is built from the response and stamped with a batch bill
                    // number, a random order number, issue source "12", the organisation and OFD
                    // status "0".
                    invoiceObj = InvoiceSyncControl.transRpaObj(body.getOrgId(), responseDTO);
                    invoiceObj.set("billno", "300_" + kd.imc.bdm.common.util.UUID.getBatchNumber() + "_0001");
                    invoiceObj.set("orderno", kd.imc.bdm.common.util.UUID.randomUUID());
                    invoiceObj.set("issuesource", "12");
                    invoiceObj.set("orgid", body.getOrgId());
                    invoiceObj.set("ofdstatus", "0");
                    IssueInvoiceService.updateDiscountInfo(invoiceObj);
                    newInvoiceList.add(invoiceObj);
                }
                // Applied to created and updated records alike, after the branch, so both lists
                // carry the OK issue status and refreshed base invoice type.
                invoiceObj.set("issuestatus", IssueStatusEnum.ok.getCode());
                IssueInvoiceService.updateBaseInvoiceType(invoiceObj);
            });
            pageNo++;
            // Persists this page only. The count adds both lists, so an updated invoice counts as
            // one success just like a created one.
            InvoiceSyncControl.afterCommonBatchSync(newInvoiceList, updateList);
            invoiceCount = invoiceCount + newInvoiceList.size() + updateList.size();
        } while (pageNo <= totalPage);
        resultMap.put(TOTAL_NUM_KEY, totalNum);
        resultMap.put(SUCCESS_NUM_KEY, invoiceCount);
        return resultMap;
    }

    /**
     * Pulls invoices from a component device in pages of syncNum. It gathers every page in memory
     * and saves them all once at the end, so a failure on any page saves nothing. It returns the
     * number of invoices created plus updated.
     */
    public int batchCodeSync(String equipmentNo, String equipmentType, String terminalNo, String invoiceType, Date startDate, Date endDate, Long orgId) throws InterruptedException {
        List<DynamicObject> newInvoiceList = new ArrayList<>();
        List<DynamicObject> updateList = new ArrayList<>();
        // ymxh is the page index sent to the device. A value of -1 marks that the last page was
        // requested and ends the loop.
        int ymxh = 0;
        int syncNum = 10;
        while (ymxh >= 0) {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("czlx", "38");
            jsonObject.put("hxbzdh", StringUtils.isEmpty(terminalNo) ? "" : terminalNo);
            JSONObject dataObject = new JSONObject();
            if (!Strings.isNullOrEmpty(invoiceType)) {
                // On the first pass "-1" is sent as an empty kpzl, which asks the device for all
                // types.
                if ("-1".equals(invoiceType)) {
                    invoiceType = "";
                }
                dataObject.put("kpzl", invoiceType);
            }
            dataObject.put("kssj", DateUtils.format(startDate, "yyyyMMdd"));
            dataObject.put("jzsj", DateUtils.format(endDate, "yyyyMMdd"));
            dataObject.put("mysl", String.valueOf(syncNum));
            dataObject.put("ymxh", ymxh + "");
            jsonObject.put("sjd", dataObject);
            if (LOGGER.isInfoEnabled()) {
                LOGGER.info("批量同步发票请求：" + jsonObject);
            }
            JSONObject responseJson = doBatchSyncHttpRequest(equipmentNo, jsonObject);
            String errCode = responseJson.getString("errcode");
            String description = responseJson.getString("description");
            if (LOGGER.isInfoEnabled()) {
                LOGGER.info("发票税盘同步 responseJson: " + responseJson);
            }
            if (!ErrorType.SUCCESS.getCode().equals(errCode)) {
                throw new MsgException(String.format(ResManager.loadKDString("发票同步失败：%s", "SyncDevInvoiceTask_29", "imc-sim-formplugin"), description));
            }
            JSONObject resultObj = responseJson.getJSONObject("sjd");
            // zjsl is the total the device reports for the whole range. Zero or less aborts the
            // sync, and more than 5000 aborts with a request to narrow the dates.
            int number = resultObj.getInteger("zjsl");
            if (number <= 0) {
                throw new MsgException(ResManager.loadKDString("未查询到同步的发票数据", "SyncDevInvoiceTask_19", "imc-sim-formplugin"));
            } else if (number > 5000) {
                throw new MsgException(ResManager.loadKDString("单次同步发票总数大于5000，请调整批量同步时间减少单次同步数量！", "SyncDevInvoiceTask_20", "imc-sim-formplugin"));
            }
            // Decides whether another page is needed. For example, with a total of 25 and a page
            // size of 10: index 0 leaves 15, so the index goes to 1; index 1 leaves 5, so it goes
            // to 2; index 2 gives 25 − 30 ≤ 0, so it becomes -1. That makes three requests in all.
            if (number - ((ymxh + 1) * syncNum) > 0) {
                ymxh++;
            } else {
                ymxh = -1;
            }
            JSONArray fpjh = resultObj.getJSONArray("fpjh");
            if (LOGGER.isInfoEnabled()) {
                LOGGER.info(String.format("发票税盘同步 第%s次同步发票数量：%s", ymxh, fpjh.size()));
            }
            for (int i = 0; i < fpjh.size(); i++) {
                JSONObject fpObj = fpjh.getJSONObject(i);
                // The lookup is first by invoice code and number. If that misses and the device
                // returns an order number (ddh), a second lookup by order number can still find
                // the record.
                DynamicObject invoiceObj = getInvoiceObj(fpObj.getString("fpdm"), fpObj.getString("fphm"));
                boolean invoiceExist = false;
                if (invoiceObj == null) {
                    LOGGER.info("发票税盘同步，发票不存在，" + fpObj.getString("ddh"));
                    if (!StringUtils.isEmpty(fpObj.getString("ddh"))) {
                        QFilter filter2 = new QFilter("orderno", "=", fpObj.getString("ddh"));
                        invoiceObj = BusinessDataServiceHelper.loadSingle("sim_vatinvoice", PropertieUtil.getAllPropertiesSplitByComma("sim_vatinvoice"), filter2.toArray());
                        if (invoiceObj != null) {
                            LOGGER.info("发票税盘同步，通过流水号查询，发票已存在 " + fpObj.getString("ddh"));
                            invoiceExist = true;
                        } else {
                            LOGGER.info("发票税盘同步，通过流水号查询，发票不存在 " + fpObj.getString("ddh"));
                        }
                    }
                } else {
                    invoiceExist = true;
                }
                if (invoiceExist) {
                    InvoiceSyncControl.invoiceExist(fpObj, invoiceObj);
                    updateList.add(invoiceObj);
                } else {
                    // Only records not found by either lookup are created. Each one gets a fresh
                    // random order number and the device, organisation and bill-number fields from
                    // setInvoiceObj.
                    invoiceObj = InvoiceSyncControl.transObj(fpObj);
                    invoiceObj.set("orderno", kd.imc.bdm.common.util.UUID.randomUUID());
                    setInvoiceObj(equipmentType, equipmentNo, orgId, invoiceObj);
                    IssueInvoiceService.updateDiscountInfo(invoiceObj);
                    newInvoiceList.add(invoiceObj);
                }
                invoiceObj.set("issuestatus", IssueStatusEnum.ok.getCode());
                InvoiceSyncControl.updateOriginInvoiceCodeByRemark(invoiceObj);
                IssueInvoiceService.updateBaseInvoiceType(invoiceObj);
            }
        }
        InvoiceSyncControl.afterCommonBatchSync(newInvoiceList, updateList);
        return newInvoiceList.size() + updateList.size();
    }

    /**
     * Loads the single sim_vatinvoice record matching an invoice code and number, with all
     * properties, or null when none matches.
     */
    private DynamicObject getInvoiceObj(String invoiceCode, String invoiceNo) {
        if (LOGGER.isInfoEnabled()) {
            LOGGER.info(String.format("发票税盘同步：%s - %s", invoiceCode, invoiceNo));
        }
        QFilter filter = new QFilter("invoicecode", "=", invoiceCode);
        filter.and("invoiceno", "=", invoiceNo);
        return BusinessDataServiceHelper.loadSingle("sim_vatinvoice", PropertieUtil.getAllPropertiesSplitByComma("sim_vatinvoice"), filter.toArray());
    }

    /**
     * Fetches invoices for one device in a single request, with no paging. The invoice type must
     * be specific, as createResultJson enforces. The start date is sent as issuetime. A
     * non-success response or an empty result throws MsgException. Matches are updated through
     * invoiceExistBw; the rest are built with transBwObj and saved together at the end.
     */
    private int bwBatchCodeSync(String equipmentNo, String equipmentType, String terminalNo, String invoiceType, Date startDate, String salerTaxNo, Long orgId) {
        List<DynamicObject> newInvoiceList = new ArrayList<>();
        List<DynamicObject> updateList = new ArrayList<>();
        JSONObject invoiceJson = createResultJson(terminalNo, invoiceType);
        invoiceJson.put("issuetime", startDate);
        invoiceJson.put("salertaxno", salerTaxNo);
        invoiceJson.put("jqbh", equipmentNo);
        MsgResponse msgResponse = BwServerInvoiceHelper.getInvoice(invoiceJson);
        if (!ErrorType.SUCCESS.getCode().equals(msgResponse.getErrorCode())) {
            LOGGER.error(msgResponse.getErrorMsg());
            throw new MsgException(msgResponse.getErrorMsg());
        }
        JSONArray invoiceArr = JSONObject.parseArray(msgResponse.getRespData());
        int number = invoiceArr.size();
        if (number <= 0) {
            throw new MsgException(ResManager.loadKDString("未查询到同步的发票数据", "SyncDevInvoiceTask_19", "imc-sim-formplugin"));
        }
        for (int i = 0; i < invoiceArr.size(); i++) {
            JSONObject resultObj = invoiceArr.getJSONObject(i);
            DynamicObject invoiceObj = getInvoiceObj(resultObj.getString("fpdm"), resultObj.getString("fphm"));
            if (null != invoiceObj) {
                InvoiceSyncControl.invoiceExistBw(resultObj, invoiceObj);
                updateList.add(invoiceObj);
            } else {
                invoiceObj = InvoiceSyncControl.transBwObj(invoiceType, resultObj);
                IssueInvoiceService.updateDiscountInfo(invoiceObj);
                setInvoiceObj(equipmentType, equipmentNo, orgId, invoiceObj);
                newInvoiceList.add(invoiceObj);
            }
            invoiceObj.set("issuestatus", IssueStatusEnum.ok.getCode());
            IssueInvoiceService.updateBaseInvoiceType(invoiceObj);
            InvoiceSyncControl.updateOriginInvoiceCodeByRemark(invoiceObj);
        }
        InvoiceSyncControl.afterCommonBatchSync(newInvoiceList, updateList);
        return newInvoiceList.size() + updateList.size();
    }

    /**
     * Stamps a newly built invoice with the equipment type as its issue source and the device
     * number. It also sets a batch-based bill number "300_<batch>_0001", the organisation and OFD
     * status "0". It is only called for records that did not already exist.
     */
    private void setInvoiceObj(String equipmentType, String equipmentNo, Long orgId, DynamicObject invoiceObj) {
        invoiceObj.set("issuesource", equipmentType);
        invoiceObj.set("jqbh", equipmentNo);
        invoiceObj.set("billno", "300_" + kd.imc.bdm.common.util.UUID.getBatchNumber() + "_0001");
        invoiceObj.set("orgid", orgId);
        invoiceObj.set("ofdstatus", "0");
    }

    /**
     * Posts to the URL resolved for the device. When errcode is "0001" or "0002" it sleeps 3000 ms
     * and posts the same request again. This repeats for as long as one of those codes comes back,
     * and an interrupt during the sleep propagates to the caller.
     */
    private JSONObject doBatchSyncHttpRequest(String equipmentNo, JSONObject requestJson) throws InterruptedException {
        String url = ComponentServiceHelper.getComponentRequestUrl(equipmentNo);
        JSONObject responseJson = ComponentServiceHelper.doPost(url, JSONObject.toJSONString(requestJson));
        String errCode = responseJson.getString("errcode");
        // 返回0001或0002时等待后重新请求
        if ("0001".equals(errCode) || "0002".equals(errCode)) {
            Thread.sleep(3000);
            responseJson = doBatchSyncHttpRequest(equipmentNo, requestJson);
        }
        return responseJson;
    }

    /**
     * Starts the request for the Bw and Ly routines with the terminal number. Any blank or "-1"
     * invoice type is rejected with MsgException, because these device types cannot sync all types
     * at once. A valid type is converted through transType.
     */
    private JSONObject createResultJson(String terminalNo, String invoiceType) {
        JSONObject invoiceJson = new JSONObject();
        invoiceJson.put("terminalno", terminalNo);
        if (StringUtils.isBlank(invoiceType) || "-1".equals(invoiceType)) {
            throw new MsgException(ResManager.loadKDString("该盘类型需要指定发票种类进行同步", "SyncDevInvoiceTask_26", "imc-sim-formplugin"));
        } else {
            invoiceJson.put("invoicetype", InvoiceSyncControl.transType(invoiceType));
        }
        return invoiceJson;
    }

    /**
     * Fetches invoices for one device in a single request covering the start and end dates. Unlike
     * the Bw routine, a null response is handled: it is reported as a request failure, not
     * dereferenced. Existing and new invoices are mapped through InvoiceSyncResponseControl and
     * saved together at the end.
     */
    public int lyBatchCodeSync(String equipmentNo, String equipmentType, String terminalNo, String invoiceType, Date startDate, Date endDate, long orgId) {
        List<DynamicObject> newInvoiceList = new ArrayList<>();
        List<DynamicObject> updateList = new ArrayList<>();
        JSONObject invoiceJson = createResultJson(terminalNo, invoiceType);
        invoiceJson.put("startDate", startDate);
        invoiceJson.put("endDate", endDate);
        invoiceJson.put("jqbh", equipmentNo);
        MsgResponse msgResponse = LyServerInvoiceHelper.getInvoice(invoiceJson);
        if (null == msgResponse || !ErrorType.SUCCESS.getCode().equals(msgResponse.getErrorCode())) {
            String errMsg = String.format(ResManager.loadKDString("发票同步失败：%s", "SyncDevInvoiceTask_29", "imc-sim-formplugin"), null == msgResponse ? ResManager.loadKDString("请求失败", "SyncDevInvoiceTask_27", "imc-sim-formplugin") : msgResponse.getErrorMsg());
            LOGGER.error(errMsg);
            throw new MsgException(errMsg);
        }
        JSONArray invoiceArr = JSONObject.parseArray(msgResponse.getRespData());
        int number = invoiceArr.size();
        if (number <= 0) {
            throw new MsgException(ResManager.loadKDString("未查询到同步的发票数据", "SyncDevInvoiceTask_19", "imc-sim-formplugin"));
        }
        for (int i = 0; i < invoiceArr.size(); i++) {
            JSONObject resultObj = invoiceArr.getJSONObject(i);
            // This response uses the keys invoicecode and invoiceno, not fpdm and fphm as in the
            // other device routines.
            DynamicObject invoiceObj = getInvoiceObj(resultObj.getString("invoicecode"), resultObj.getString("invoiceno"));
            if (null != invoiceObj) {
                InvoiceSyncResponseControl.invoiceExist(resultObj, invoiceObj);
                updateList.add(invoiceObj);
            } else {
                invoiceObj = InvoiceSyncResponseControl.transObj(resultObj);
                setInvoiceObj(equipmentType, equipmentNo, orgId, invoiceObj);
                // New records from this source get their remaining red amount set straight away,
                // before the discount information is filled in.
                IssueInvoiceService.setBlueInvoiceRemainRedAmount(invoiceObj);
                IssueInvoiceService.updateDiscountInfo(invoiceObj);
                newInvoiceList.add(invoiceObj);
            }
            invoiceObj.set("issuestatus", IssueStatusEnum.ok.getCode());
            IssueInvoiceService.updateBaseInvoiceType(invoiceObj);
            // Every record, new or updated, gets the OK issue status, the refreshed base type and
            // an origin invoice code taken from its remark before the batch is saved.
            InvoiceSyncControl.updateOriginInvoiceCodeByRemark(invoiceObj);
        }
        InvoiceSyncControl.afterCommonBatchSync(newInvoiceList, updateList);
        return newInvoiceList.size() + updateList.size();
    }
}
