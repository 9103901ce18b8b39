/*
 * Runs as a scheduled task that works through pending records of the sim_his_inv_data_import form,
 * either by parsing an attached spreadsheet or by calling external channels. execute walks pending
 * headers in batches under one global distributed lock, and execData takes a per-bill lock, marks
 * the header "2" and branches on the import method. On the interface path, invoice-data rows
 * request a month of invoices either through SyncDevInvoiceTask.rpaBatchCodeSync or through an
 * asynchronous rim FpzsService task. Status rows first copy that month's invoices into the staging
 * form sim_his_inv_data_imp_st one day at a time, then query each staged invoice and write the
 * result onto sim_vatinvoice. Entry changes saved through updateEntry or syncInvoiceData go
 * through updateData, which recomputes header totals and status and refuses to write once the
 * stored header is "5".
 */
package kd.imc.sim.formplugin.issuing.task;

import com.alibaba.fastjson.JSONObject;

import java.io.InputStream;
import java.time.LocalDateTime;
import java.time.YearMonth;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.dlock.DLock;
import kd.bos.exception.KDException;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.imc.bdm.common.constant.InvoiceType;
import kd.imc.bdm.common.constant.allele.AllEleInterfaceTypeEnum;
import kd.imc.bdm.common.dto.allele.AllEleRedApplyQueryRequestDTO;
import kd.imc.bdm.common.dto.allele.AllEleRedApplyQueryResponseDTO;
import kd.imc.bdm.common.dto.allele.AllEleResponseDTO;
import kd.imc.bdm.common.helper.AllEleServiceHelper;
import kd.imc.bdm.common.helper.EnterpriseHelper;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.bdm.common.message.exception.MsgException;
import kd.imc.bdm.file.fpy.enums.SpecialTypeEnum;
import kd.imc.bdm.file.util.ErrorType;
import kd.imc.bdm.lqpt.model.request.collect.InvoiceStatusQueryRequest;
import kd.imc.bdm.lqpt.service.collect.InvoiceCollectionService;
import kd.imc.sim.common.dto.syncinvoice.SyncQueryInvoiceDTO;
import kd.imc.sim.common.utils.CollectionsUtils;
import kd.imc.sim.common.utils.DateUtils;
import kd.imc.sim.formplugin.invoicebatch.TaxInvoiceImportUtil;
import kd.imc.sim.formplugin.issuing.control.InvoiceSyncControl;
import kd.imc.sim.schedule.syncinvoice.SyncDevInvoiceTask;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;

/**
 * 历史发票数据导入定时任务(接口|文件)
 */
public class SimHisInvDataImportTask extends AbstractTask {

    private static final Log logger = LogFactory.getLog(SimHisInvDataImportTask.class);

    /**
     * 任务锁名称前缀
     */
    private static final String TASK_NAME_PRE = "SimHisInvDataImportTask_";

    /**
     * Lock name shared by every file-import run, so only one spreadsheet is parsed at a time among
     * holders of this lock, independent of the per-bill lock.
     */
    private static final String TASK_NAME_FILE = TASK_NAME_PRE + "FILE";

    /**
     * 发票查询字段
     */
    private static final String INVOICE_FIELDS
            = "invoicecode,invoiceno,invoicetype,salertaxno,buyertaxno,specialtype,issuetime";

    /**
     * 分页查询大小
     */
    private static final int PAGE_SIZE = 200;

    /**
     * String.format fills the two %s slots with the status code and the entry primary key; the
     * count covers every staging row of that entry, whatever its bill number.
     */
    private static final String QUERY_STATUS_SUCCESS_SQL
            = "select count(1) as count from t_sim_his_inv_data_imp_st where fexecutionstatus = '%s' and fimportentryid = %s";

    /**
     * 查询待执行的数据
     *
     * @param requestContext
     * @param map
     * @throws KDException
     */
    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        // One global lock keeps overlapping schedule runs from walking the same pending headers;
        // try-with-resources releases it when the run ends.
        try (DLock lock = DLock.create(TASK_NAME_PRE + "lock")) {
            // Waits at most one second; a run that finds the lock held logs and exits, leaving
            // pending headers for the next run.
            if (!lock.tryLock(1000)) {
                logger.info("定时任务->历史发票数据导入，处理结束。未获取到锁");
                return;
            }
            // Cursor over header ids; getData only returns ids above it.
            long currentId = 0L;
            DynamicObject[] dataArr;
            // Every returned id exceeds currentId, so the cursor rises on each pass and the loop
            // ends even when headers stay in status "2" after processing; such headers are
            // selected again on a later run, when the cursor restarts at zero.
            while (!ArrayUtils.isEmpty(dataArr = getData(currentId))) {
                logger.info("定时任务->历史发票数据导入,检测到存在,开始处理。");
                for (DynamicObject data : dataArr) {
                    long id = data.getLong("id");
                    // The largest id is tracked rather than the last one because getData orders by
                    // createtime, not by id.
                    if (id > currentId) {
                        currentId = id;
                    }
                    execData(data);
                }
            }
            logger.info("定时任务->历史发票数据导入，处理结束。");
        }
    }

    /**
     * 根据类型执行
     *
     * @param data
     */
    private void execData(DynamicObject data) {
        // The batch holds only ids, so the full header with its entry rows is loaded before any
        // field is read.
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(data.getPkValue(),
                "sim_his_inv_data_import");
        String billNo = dynamicObject.getString("billno");
        // Per-bill lock keyed by billno: a header already being worked on elsewhere is waited on
        // for up to ten minutes and then skipped with no status change.
        try (DLock lock = DLock.create(TASK_NAME_PRE + billNo)) {
            if (!lock.tryLock(10 * 60 * 1000)) {
                return;
            }
            // 设置处理中
            dynamicObject.set("executionstatus", "2");
            // Saved before branching so the header reads "2" while work runs; getData also selects
            // "2", so a header interrupted after this point is retried on a later run.
            ImcSaveServiceHelper.update(dynamicObject);

            logger.info("定时任务->历史发票数据导入,开始任务:{}", billNo);
            String importMethod = dynamicObject.getString("importmethod");
            // 文件
            if ("2".equals(importMethod)) {
                execInvoiceFileData(dynamicObject);
                // 接口
            } else {
                saveInvoiceInterFaceData(dynamicObject);
            }

            logger.info("定时任务->历史发票数据导入,结束任务:{}", billNo);
        }
    }

    /**
     * 查询状态或同步发票数据
     *
     * @param dynamicObject
     */
    private void saveInvoiceInterFaceData(DynamicObject dynamicObject) {
        String issueAccount = dynamicObject.getString("issueaccount");
        DynamicObject epInfo = dynamicObject.getDynamicObject("epinfo");
        long orgId = epInfo.getLong("org.id");
        String taxNo = epInfo.getString("number");
        DynamicObjectCollection entryEntity = dynamicObject.getDynamicObjectCollection("entryentity");
        // With no entry rows nothing is saved, so the header keeps the "2" set by execData and is
        // selected again on later runs.
        if (null == entryEntity || entryEntity.isEmpty()) {
            return;
        }
        // Rows are processed in order; a false result from a sync method stops the loop, leaving
        // later rows for a future run.
        for (int i = 0; i < entryEntity.size(); i++) {
            DynamicObject item = entryEntity.get(i);
            String executionStatus = item.getString("detailexecutionstatus");
            // datatype is read from the header, so every row of one header takes the same branch:
            // "1" syncs invoice data, any other value syncs invoice status.
            String dataType = dynamicObject.getString("datatype");
            boolean isInvoiceData = "1".equals(dataType);
            // A fresh row is moved to "2" for invoice data or "1" for status and saved before the
            // sync; updateData counts both codes as unfinished.
            if ("0".equals(executionStatus)) {
                // 根据类型设置状态:发票数据更新为处理中；发票状态更新数据已完成
                String status = isInvoiceData ? "2" : "1";
                item.set("detailexecutionstatus", status);
                entryEntity.set(i, item);
                dynamicObject.set("entryentity", entryEntity);
                // 更新为处理中
                ImcSaveServiceHelper.update(dynamicObject);
                // 已经处理成功或失败的则跳过
            } else if ("4".equals(executionStatus)
                    || "5".equals(executionStatus)) {
                // Rows already at "4" or "5" are never retried here; rows at "1", "2" or "3" fall
                // through and are synced again.
                continue;
            }
            boolean syncSuccess;
            // 如果为发票数据则进行发票数据同步
            if (isInvoiceData) {
                syncSuccess = syncInvoiceData(dynamicObject, entryEntity, taxNo, orgId, issueAccount, i);
                // 否则进行发票状态同步
            } else {
                syncSuccess = syncInvoiceStatus(dynamicObject, entryEntity, taxNo, orgId, issueAccount, i);
            }
            // Every false result comes from updateData finding the stored header at "5"; the
            // remaining rows are left untouched.
            if (!syncSuccess) {
                break;
            }
        }
    }

    /**
     * 查询发票状态，查询条目中的全部发票，并更新中间表数据为处理中
     *
     * @param dynamicObject
     * @param entryEntity
     * @param taxNo
     * @param orgId
     * @param account
     * @param index
     * @return
     */
    private boolean syncInvoiceStatus(DynamicObject dynamicObject, DynamicObjectCollection entryEntity,
                                      String taxNo, long orgId, String account, int index) {
        // The row month, in the yyyy-MM shape YearMonth.parse expects, is expanded below into a
        // whole month; a value in another shape makes the parse throw.
        DynamicObject item = entryEntity.get(index);
        String invoiceDateMonth = item.getString("detailinvoicedate");
        String invoiceTypeStr = item.getString("detailinvoicetype");
        List<String> invoiceTypeList = CollectionsUtils.getListFromStr(invoiceTypeStr);
        YearMonth yearMonth = YearMonth.parse(invoiceDateMonth);
        // Start is midnight on day one and end is 23:59:59 on the last day; the loop steps one day
        // at a time, so a 30-day month issues 30 daily queries.
        LocalDateTime startDateTime = yearMonth.atDay(1).atStartOfDay();
        LocalDateTime endDateTime = yearMonth.atEndOfMonth().atTime(23, 59, 59);
        int totalNum = 0;
        // 查询全部的发票，将数据插入到中间表
        for (; !startDateTime.isAfter(endDateTime); startDateTime = startDateTime.plusDays(1)) {
            QFilter qFilter = getInvoiceDataQFilter(invoiceTypeList, taxNo, startDateTime);
            // totalNum is passed into each day's call and returned increased, so after the loop it
            // holds every matching invoice of the month, including ones skipped because they were
            // already staged.
            totalNum = syncInvoiceDataToSt(dynamicObject, item, index, qFilter, totalNum, orgId, account);
        }
        // Marks the row "2" before the status queries start; false means the stored header is "5"
        // and the row is left as it is.
        boolean updateFlag = updateEntry(dynamicObject, index, "detailexecutionstatus", "2");
        // 更新失败直接退出
        if (!updateFlag) {
            return false;
        }
        // 读取中间表，查询发票状态，并更新中间表状态、主表成功数（待处理、失败不更新）
        int successNum = syncInvoiceDataFromSt(dynamicObject, item, index);

        // 判断各个状态，待处理（查询中间表全部成功则为已处理）、失败和已完成。二次判断中间表成功数
        String execStatus = "3";
        // Final row status from the counts: total 10 with success 0 gives "5", total 10 with
        // success 10 gives "4", total 10 with success 7 keeps "3", and total 0 gives "4" because 0
        // equals 0.
        if (totalNum != 0 && successNum == 0) {
            execStatus = "5";
        } else if (totalNum == successNum) {
            execStatus = "4";
        }
        // 更新分录最终状态
        return updateEntry(dynamicObject, index, "detailexecutionstatus", execStatus);
    }

    /**
     * 读取中间表数据，查询发票状态，并更新中间表状态
     *
     * @param importData
     * @param item
     * @param index
     * @return
     */
    private int syncInvoiceDataFromSt(DynamicObject importData, DynamicObject item, int index) {
        // Staging rows are matched by the header billno and this entry's primary key.
        String batchNo = importData.getString("billno");
        Object entryKey = item.getPkValue();
        // The filter keeps only rows still at "0", so each row processed below drops out of the
        // result set.
        QFilter qFilter = getInvoiceStQFilter(batchNo, entryKey);
        int successNum = 0;
        // 循环处理
        while (true) {
            // Always loads the first 200 matching ids with no offset: each row handled below is
            // rewritten to "4" or "5" and leaves the filter, so the next load returns the next
            // unprocessed rows and an empty load ends the loop.
            DynamicObject[] dataArr = BusinessDataServiceHelper.load("sim_his_inv_data_imp_st", "id",
                    qFilter.toArray(), "id", PAGE_SIZE);
            if (null == dataArr || dataArr.length == 0) {
                break;
            }
            // 循环处理
            for (DynamicObject dataPri : dataArr) {
                // Each staged row is reloaded in full because the paged load fetched only ids.
                DynamicObject data = BusinessDataServiceHelper.loadSingle(dataPri.getPkValue(),
                        "sim_his_inv_data_imp_st");
                String downloadChannel = data.getString("downloadchannel");
                // Channel "2" goes to queryRedInfoPreRpa and any other value to
                // queryRedInfoPreLeqi; each returns 1 on success and 0 otherwise, so successNum
                // counts successes of this pass.
                if ("2".equals(downloadChannel)) {
                    // 查询阿米巴结果
                    successNum += queryRedInfoPreRpa(data);
                } else {
                    // 查询乐企
                    successNum += queryRedInfoPreLeqi(data);
                }
            }
            // 更新成功
            boolean updateFlag = updateEntry(importData, index, "detailsuccessnum", successNum);
            // 失败则直接退出
            if (!updateFlag) {
                // A refused save (stored header "5") stops further pages, leaving the remaining
                // staged rows at "0".
                break;
            }
        }

        // 以中间表统计的成功数为准
        int totalSuccessNum = getSyncInvoiceStSuccessNum(entryKey);
        // successNum covers only rows handled in this pass, while the SQL count also includes rows
        // that succeeded in earlier runs, so the stored count is corrected to the database total,
        // which is also returned.
        if (totalSuccessNum != successNum) {
            updateEntry(importData, index, "detailsuccessnum", totalSuccessNum);
        }
        return totalSuccessNum;
    }

    /**
     * 根据中间表数据状态，判断执行成功的数量
     *
     * @param entryKey
     * @return
     */
    private int getSyncInvoiceStSuccessNum(Object entryKey) {
        // "4" is the success code that both query methods write on staging rows.
        String executionStatus = "4";
        String sql = String.format(QUERY_STATUS_SUCCESS_SQL, executionStatus, entryKey);
        int count = 0;
        // Runs on the taxc database route; the DataSet is closed by try-with-resources.
        try (DataSet ds = DB.queryDataSet("getSyncInvoiceStSuccessNum", new DBRoute("taxc"), sql)) {
            if (ds != null) {
                // count(1) yields a single row; its long value is narrowed to int.
                count = ds.next().getLong("count").intValue();
            }
        }
        return count;
    }

    /**
     * 请求阿米巴查询红字信息
     *
     * @param data
     * @return
     */
    private int queryRedInfoPreRpa(DynamicObject data) {
        // 0 or 1, returned to the caller as this row's share of the success count.
        int success = 0;
        String failMsg = null;
        try {
            String applicant = data.getString("keylabel");
            String sellerTaxNo = data.getString("salertaxno");
            String buyerTaxNo = data.getString("buyertaxno");
            // keylabel "1" sends the request under the seller tax number and any other value under
            // the buyer tax number; syncInvoiceDataToSt writes "2" for agricultural purchase
            // invoices, with the two numbers swapped.
            String taxNo = "1".equalsIgnoreCase(applicant)
                    ? sellerTaxNo
                    : buyerTaxNo;
            AllEleRedApplyQueryRequestDTO dto = new AllEleRedApplyQueryRequestDTO();
            dto.setRequest_path(AllEleInterfaceTypeEnum.QUERY_INVOICE_RED_PRE.getRequestPath());
            dto.setAccount(data.getString("issueaccount"));
            dto.setSalerTaxNo(sellerTaxNo);
            dto.setBuyerTaxNo(buyerTaxNo);
            dto.setKeyLabel(applicant);
            dto.setOriginalInvoiceCode(data.getString("invoicecode"));
            dto.setOriginalInvoiceNo(data.getString("invoiceno"));
            String invoiceType = data.getString("invoicetype");
            // 转换为处理后的类型代码
            dto.setOriginalInvoiceType(InvoiceType.getBaseCodeByInvoiceTypeCode(invoiceType));
            dto.setOriginalInvoiceDate(data.getString("invoicedate"));
            dto.setHistorySync(true);
            AllEleResponseDTO<AllEleRedApplyQueryResponseDTO> response =
                    AllEleServiceHelper.doPost(taxNo, dto, AllEleRedApplyQueryResponseDTO.class);
            // Success needs a successful response, non-null data and an existing sim_vatinvoice
            // row for the staged invoiceid; only then are the three status fields copied and
            // saved.
            if (response.getSuccess()) {
                AllEleRedApplyQueryResponseDTO responseData = response.getData();
                if (responseData != null) {
                    Object invoiceId = data.get("invoiceid");
                    DynamicObject invoiceData = BusinessDataServiceHelper.loadSingle(invoiceId,
                            "sim_vatinvoice");
                    if (invoiceData != null) {
                        invoiceData.set("valueaddedtaxuses",
                                responseData.getValueAddedTaxUses());
                        invoiceData.set("creditingstatus",
                                responseData.getCreditingStatus());
                        invoiceData.set("excisetaxpurposes",
                                responseData.getExciseTaxPurposes());
                        ImcSaveServiceHelper.update(invoiceData);
                        success = 1;
                        // Even on success the response description is kept as the row's reason.
                        failMsg = response.getDescription();
                    }
                }
                // A successful response without data, or without the invoice row, is recorded as a
                // failure with the A0160 description.
                if (success == 0) {
                    failMsg = String.format(
                            ResManager.loadKDString("查询失败：%s", "SimHisInvDataImportTask_2", "imc-sim-formplugin"),
                            ErrorType.USER_ERROR_A0160.getDescription());
                }
            } else {
                failMsg = String.format(
                        ResManager.loadKDString("查询失败：%s", "SimHisInvDataImportTask_2", "imc-sim-formplugin"),
                        response.getDescription());
            }
        } catch (Exception e) {
            // Any exception in the block, including one thrown by the invoice save, ends as a
            // failure carrying the exception message.
            failMsg = String.format(
                    ResManager.loadKDString("查询失败：%s", "SimHisInvDataImportTask_2", "imc-sim-formplugin"),
                    e.getMessage());
        }
        // 成功和失败
        String executionStatus = success == 1
                ? "4"
                : "5";
        // Every path through the method reaches here with "4" or "5", which is what lets
        // syncInvoiceDataFromSt page without an offset.
        data.set("executionstatus", executionStatus);
        data.set("failreason", failMsg);
        ImcSaveServiceHelper.update(data);
        return success;
    }

    /**
     * 请求乐企查询红字信息
     *
     * @param data
     * @return
     */
    private int queryRedInfoPreLeqi(DynamicObject data) {
        int success = 0;
        String failMsg = null;
        try {
            String applicant = data.getString("keylabel");
            String sellerTaxNo = data.getString("salertaxno");
            String buyerTaxNo = data.getString("buyertaxno");
            // Same tax-number choice by keylabel as in queryRedInfoPreRpa.
            String taxNo = "1".equalsIgnoreCase(applicant) ? sellerTaxNo : buyerTaxNo;
            if (!EnterpriseHelper.isLqptChannel(taxNo)) {
                failMsg = ResManager.loadKDString("当前税号暂不支持乐企通道查询入账状态。", "SimHisInvDataImportTask_3", "imc-sim-formplugin");
            }
            String invoiceType = data.getString("invoicetype");
            // 乐企日期需要是yyyyMMdd格式
            String invoiceDate = data.getString("invoicedate");
            // Values longer than eight characters are cut to yyyyMMdd: a value shaped yyyy-MM-dd
            // HH:mm:ss loses its dashes and keeps its first eight characters; null or shorter
            // values pass through unchanged.
            if (invoiceDate != null && invoiceDate.length() > 8) {
                invoiceDate = invoiceDate.replace("-", "");
                invoiceDate = invoiceDate.substring(0, 8);
            }
            InvoiceStatusQueryRequest request = new InvoiceStatusQueryRequest();
            // 纳税人识别号
            request.setNsrsbh(taxNo);
            request.setFpdm(data.getString("invoicecode"));
            request.setFphm(data.getString("invoiceno"));
            request.setFplx(InvoiceType.getRimLqptCodeByTypeCode(invoiceType));
            request.setKprq(invoiceDate);
            // The request is round-tripped through fastjson into a JSONObject so the extra
            // api_type key can be added before sending.
            JSONObject json = JSONObject.parseObject(JSONObject.toJSONString(request));
            json.put("api_type", "FPZTXXCX");
            JSONObject responseJson = new InvoiceCollectionService().send(json);
            String description = responseJson.getString("description");
            // Success is judged by errcode equal to the SUCCESS code of the sim ErrorType, while
            // the failure text comes from the bdm ErrorType.
            if (kd.imc.sim.common.constant.ErrorType.SUCCESS.getErrcode().equals(responseJson.getString("errcode"))) {
                JSONObject resultData = responseJson.getJSONObject("data");
                if (resultData != null) {
                    Object invoiceId = data.get("invoiceid");
                    DynamicObject invoiceData = BusinessDataServiceHelper.loadSingle(invoiceId,
                            "sim_vatinvoice");
                    if (invoiceData != null) {
                        // 查询值修改为平台模型
                        String vatStatus = resultData.getString("fpyt");
                        // Maps returned codes to the values stored on sim_vatinvoice: fpyt "0"
                        // becomes "03"; rzzt "01" becomes "00" and "02" becomes "01"; any other
                        // value of either is stored as returned.
                        if ("0".equals(vatStatus)) {
                            vatStatus = "03";
                        }
                        String accountingStatus = resultData.getString("rzzt");
                        if ("01".equals(accountingStatus)) {
                            accountingStatus = "00";
                        } else if ("02".equals(accountingStatus)) {
                            accountingStatus = "01";
                        }
                        // 这个属性在查出来的值中可能为空，空需要转成发票数据对应的值
                        String ctStatus = resultData.getString("xfsyt");
                        // An empty or missing xfsyt is stored as "00".
                        if (StringUtils.isEmpty(ctStatus)) {
                            ctStatus = "00";
                        }
                        invoiceData.set("valueaddedtaxuses", vatStatus);
                        invoiceData.set("creditingstatus", accountingStatus);
                        invoiceData.set("excisetaxpurposes", ctStatus);
                        ImcSaveServiceHelper.update(invoiceData);
                        success = 1;
                        failMsg = description;
                    }
                }
                if (success == 0) {
                    failMsg = String.format(
                            ResManager.loadKDString("查询失败：%s", "SimHisInvDataImportTask_2", "imc-sim-formplugin"),
                            ErrorType.USER_ERROR_A0160.getDescription());
                }
            } else {
                failMsg = String.format(
                        ResManager.loadKDString("查询失败：%s", "SimHisInvDataImportTask_2", "imc-sim-formplugin"),
                        description);
            }
        } catch (Exception e) {
            failMsg = String.format(
                    ResManager.loadKDString("查询失败：%s", "SimHisInvDataImportTask_2", "imc-sim-formplugin"),
                    e.getMessage());
        }
        // 执行结果状态,成功、失败
        String executionStatus = success == 1
                ? "4"
                : "5";
        // As in queryRedInfoPreRpa, the staging row ends at "4" or "5" with its reason saved.
        data.set("executionstatus", executionStatus);
        data.set("failreason", failMsg);
        ImcSaveServiceHelper.update(data);
        return success;
    }

    /**
     * 中间表查询条件
     *
     * @param batchNo
     * @param entryKey
     * @return
     */
    private QFilter getInvoiceStQFilter(String batchNo, Object entryKey) {
        QFilter qFilter = new QFilter("billno", "=", batchNo);
        qFilter.and("importentryid", "=", entryKey);
        // Only pending rows ("0") are selected, which is what the offset-free paging in
        // syncInvoiceDataFromSt depends on.
        qFilter.and("executionstatus", "=", "0");
        return qFilter;
    }

    /**
     * 批量同步发票
     *
     * @param importData
     * @param item
     * @param entryIndex
     * @param qFilter
     * @param totalNum
     * @param orgId
     * @param account
     * @return
     */
    private int syncInvoiceDataToSt(DynamicObject importData, DynamicObject item, int entryIndex, QFilter qFilter,
                                    int totalNum, long orgId, String account) {
        // Every staged row takes the header billno and downloadchannel, so the later query step
        // routes by the header's channel.
        String batchNo = importData.getString("billno");
        String downloadChannel = importData.getString("downloadchannel");
        Object entryKey = item.getPkValue();
        // Offset paging is used here because the sim_vatinvoice filter is not affected by anything
        // this loop writes.
        int pageIndex = 0;
        // 每页200条
        while (true) {
            // Loads only INVOICE_FIELDS, in pages of 200 ordered by issuetime.
            DynamicObject[] dataArr = BusinessDataServiceHelper.load("sim_vatinvoice",
                    INVOICE_FIELDS, qFilter.toArray(), "issuetime", pageIndex, PAGE_SIZE);
            if (null == dataArr || dataArr.length == 0) {
                break;
            }
            // Counts every invoice found, staged or skipped: two full pages and a page of 37 add
            // 437 to totalNum.
            totalNum += dataArr.length;
            List<DynamicObject> invoiceStatusDataList = new ArrayList<>(dataArr.length);
            for (DynamicObject invoiceData : dataArr) {
                Object invoiceId = invoiceData.getPkValue();
                // 根据发票查询是否已经执行过任务
                DynamicObject dynamicObject = queryInvoiceSdByInvoiceId(invoiceId, entryKey);
                if (null == dynamicObject) {
                    dynamicObject = BusinessDataServiceHelper.newDynamicObject("sim_his_inv_data_imp_st");
                } else {
                    // 未执行或成功则不处理
                    String currentExecutionStatus = dynamicObject.getString("executionstatus");
                    // Rows still pending ("0") or already successful ("4") are left alone; a row
                    // in any other status, such as "5", is reused and reset to "0" below so it is
                    // queried again.
                    if ("0".equals(currentExecutionStatus)
                            || "4".equals(currentExecutionStatus)) {
                        continue;
                    }
                }
                dynamicObject.set("billno", batchNo);
                dynamicObject.set("org", orgId);
                dynamicObject.set("downloadchannel", downloadChannel);
                dynamicObject.set("invoicecode", invoiceData.getString("invoicecode"));
                dynamicObject.set("invoiceno", invoiceData.getString("invoiceno"));
                String invoiceType = invoiceData.getString("invoicetype");
                dynamicObject.set("invoicetype", invoiceType);
                Date issueTime = invoiceData.getDate("issuetime");
                if (issueTime != null) {
                    String issueTimeStr = DateUtils.formatDate(issueTime, DateUtils.FORMATTER_TIME);
                    dynamicObject.set("invoicedate", issueTimeStr);
                }
                // By default keylabel is "1", the seller field holds the invoice seller and the
                // buyer field stays null.
                String specialTypeStr = invoiceData.getString("specialtype");
                SpecialTypeEnum specialType = SpecialTypeEnum.getSpecialTypeByValue(specialTypeStr);
                String keyLabel = "1";
                String buyerTaxNo = null;
                String sellerTaxNo = invoiceData.getString("salertaxno");
                // 农产品发票买卖方互换
                if (SpecialTypeEnum.PURCHASE_OF_AGRICULTURAL_PRODUCTS == specialType
                        || SpecialTypeEnum.PURCHASE_OF_AGRICULTURAL_PRODUCTS_02 == specialType) {
                    // For the two agricultural purchase special types keylabel becomes "2" and the
                    // tax numbers are stored swapped, so the query side, which uses the buyer
                    // field for keylabel "2", sends the invoice's own seller number.
                    keyLabel = "2";
                    buyerTaxNo = invoiceData.getString("salertaxno");
                    sellerTaxNo = invoiceData.getString("buyertaxno");
                }
                // 专票类型取购买方税号
                if (specialInvoiceType(invoiceType)) {
                    // For the three special invoice types the buyer field takes the invoice buyer,
                    // which overrides the swapped value when an invoice is both an agricultural
                    // purchase and a special type.
                    buyerTaxNo = invoiceData.getString("buyertaxno");
                }
                dynamicObject.set("issueaccount", account);
                dynamicObject.set("salertaxno", sellerTaxNo);
                dynamicObject.set("buyertaxno", buyerTaxNo);
                dynamicObject.set("keylabel", keyLabel);
                dynamicObject.set("importentryid", entryKey);
                dynamicObject.set("invoiceid", invoiceId);
                // Every row written here is pending, whether newly created or reused.
                dynamicObject.set("executionstatus", "0");
                invoiceStatusDataList.add(dynamicObject);
            }
            // 每次查询一次导入的数量
            boolean updateFlag = updateEntry(importData, entryIndex, "detailtotalnum", totalNum);
            // 失败直接退出
            if (!updateFlag) {
                // The running total is saved before this page's staging rows; a refused save
                // (stored header "5") exits without saving the page.
                break;
            }
            // 批量新增
            ImcSaveServiceHelper.save(invoiceStatusDataList);
            // The next page is requested only after the current page's rows are saved.
            pageIndex++;
        }
        // Returns the caller's total plus every invoice found for this day.
        return totalNum;
    }

    /**
     * 根据发票信息ID查询中间表数据
     *
     * @param invoiceId
     * @param entryKey
     * @return
     */
    private DynamicObject queryInvoiceSdByInvoiceId(Object invoiceId, Object entryKey) {
        // Matches only importentryid and invoiceid, not billno.
        QFilter qFilterC = new QFilter("importentryid", "=", entryKey);
        qFilterC.and(new QFilter("invoiceid", "=", invoiceId));
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("sim_his_inv_data_imp_st",
                "id", qFilterC.toArray());
        // The first lookup loads only the id; a found row is reloaded in full so its status can be
        // read and its fields rewritten.
        if (null != dynamicObject) {
            dynamicObject = BusinessDataServiceHelper.loadSingle(dynamicObject.getPkValue(),
                    "sim_his_inv_data_imp_st");
        }
        return dynamicObject;
    }

    /**
     * 更新分录信息
     *
     * @param dynamicObject
     * @param index
     * @param key
     * @param value
     */
    private boolean updateEntry(DynamicObject dynamicObject, int index, String key, Object value) {
        // Works on the in-memory header: the value is set on the row at index, the collection is
        // put back, and the whole header goes through updateData, which also recomputes header
        // totals and status.
        DynamicObjectCollection entryEntity = dynamicObject.getDynamicObjectCollection("entryentity");
        DynamicObject item = entryEntity.get(index);
        item.set(key, value);
        entryEntity.set(index, item);
        dynamicObject.set("entryentity", entryEntity);
        return updateData(dynamicObject);
    }

    /**
     * 是否为特定发票类型
     *
     * @param invoiceType
     * @return
     */
    private boolean specialInvoiceType(String invoiceType) {
        // True only for the type codes of InvoiceType.PAPER_SPECIAL_INVOICE, ALL_E_SPECIAL and
        // ELECTRICAL_SPECIAL_INVOICE.
        return InvoiceType.PAPER_SPECIAL_INVOICE.getTypeCode().equals(invoiceType) ||
                InvoiceType.ALL_E_SPECIAL.getTypeCode().equals(invoiceType) ||
                InvoiceType.ELECTRICAL_SPECIAL_INVOICE.getTypeCode().equals(invoiceType);
    }

    /**
     * 读取发票数据条件
     *
     * @param invoiceTypeList
     * @param taxNo
     * @param start
     * @return
     */
    private QFilter getInvoiceDataQFilter(List<String> invoiceTypeList, String taxNo, LocalDateTime start) {
        // Selects invoices of the entry's types issued with the enterprise tax number as seller,
        // with issuetype "0" and invoicestatus "0".
        QFilter qFilter = new QFilter("invoicetype", "in", invoiceTypeList);
        qFilter.and("salertaxno", "=", taxNo);
        qFilter.and("issuetype", "=", "0");
        qFilter.and("invoicestatus", "=", "0");
        // start arrives at midnight, so the window runs from 00:00:00 to 23:59:59 of that one day.
        LocalDateTime end = start.withHour(23).withMinute(59).withSecond(59);
        qFilter.and("issuetime", ">=", start);
        qFilter.and("issuetime", "<=", end);
        return qFilter;
    }

    /**
     * 同步发票数据，阿米巴直接同步，乐企先申请同步任务再查询任务结果
     *
     * @param dynamicObject
     * @param entryEntity
     * @param taxNo
     * @param orgId
     * @param account
     * @param index
     */
    private boolean syncInvoiceData(DynamicObject dynamicObject, DynamicObjectCollection entryEntity,
                                    String taxNo, long orgId, String account, int index) {
        DynamicObject item = entryEntity.get(index);
        String invoiceDate = item.getString("detailinvoicedate");
        // The row month becomes first-day and last-day strings formatted with
        // DateUtils.FORMATTER_DATE.
        YearMonth yearMonth = YearMonth.parse(invoiceDate);
        String startDate = yearMonth.atDay(1).format(DateUtils.FORMATTER_DATE);
        String endDate = yearMonth.atEndOfMonth().format(DateUtils.FORMATTER_DATE);
        String invoiceType = item.getString("detailinvoicetype");
        SyncQueryInvoiceDTO dto = new SyncQueryInvoiceDTO();
        // 开票日期
        dto.setStartDate(startDate);
        dto.setEndDate(endDate);
        dto.setTaxNo(taxNo);
        dto.setOrgId(orgId);
        dto.setAccount(account);
        // Stays false unless a result map is read or the no-data message is caught; false marks
        // the row "5" below.
        boolean successFlag = Boolean.FALSE;
        try {
            String downloadChannel = dynamicObject.getString("downloadchannel");
            Map<String, Integer> resultMap;
            // 阿米巴
            if ("2".equals(downloadChannel)) {
                // Channel "2" converts the type code through InvoiceSyncControl and hands the
                // whole month to SyncDevInvoiceTask.rpaBatchCodeSync, which returns the counts
                // directly.
                dto.setInvoiceType(InvoiceSyncControl.transAllEleTypeFromTypeCode(invoiceType));
                resultMap = SyncDevInvoiceTask.rpaBatchCodeSync(dto, taxNo, true);
                // 发票同步查询
            } else {
                // Other channels run an asynchronous task through the rim FpzsService: the first
                // run applies and stores the batch number in detailtaskno, and later runs only
                // query it.
                dto.setInvoiceType(InvoiceType.getBaseCodeByInvoiceTypeCode(invoiceType));
                String detailTaskNo = item.getString("detailtaskno");
                // 申请同步任务号生成
                if (StringUtils.isEmpty(detailTaskNo)) {
                    // An empty batch number is not stored, so a later run applies again.
                    detailTaskNo = syncInvoiceDataFromLeqiApply(dto);
                    // 为空不生成，下次再生成
                    if (StringUtils.isNotEmpty(detailTaskNo)) {
                        // The task number is saved before querying so a rerun reuses it instead of
                        // applying a second time.
                        boolean updateFlag = updateEntry(dynamicObject, index, "detailtaskno", detailTaskNo);
                        if (!updateFlag) {
                            return Boolean.FALSE;
                        }
                    }
                }
                // 查询
                resultMap = syncInvoiceDataFromLeqiQuery(detailTaskNo);
                // null means the task is still running: the row keeps its status and counts,
                // nothing is saved, and true lets the caller go on to the next row; a later run
                // queries again.
                if (resultMap == null) {
                    //正在处理
                    return Boolean.TRUE;
                }
            }
            // Counts come from TOTAL_NUM and SUCCESS_NUM, and the row is marked "4" even when the
            // success count is below the total.
            Integer totalNum = resultMap.get("TOTAL_NUM");
            Integer successNum = resultMap.get("SUCCESS_NUM");
            item.set("detailtotalnum", totalNum);
            item.set("detailsuccessnum", successNum);
            item.set("detailexecutionstatus", "4");
            item.set("detailfailreason", kd.imc.sim.common.constant.ErrorType.SUCCESS.getDescription());
            successFlag = Boolean.TRUE;
        } catch (MsgException msgException) {
            logger.error("SimHisInvDataImportTask msgException", msgException);
            // Only an error message equal to the localized no-data text counts as an empty,
            // successful month with zero counts; any other MsgException leaves successFlag false.
            if (ResManager.loadKDString("未查询到同步的发票数据", "SimHisInvDataImportTask_5", "imc-sim-formplugin")
                    .equals(msgException.getErrorMsg())) {
                item.set("detailtotalnum", 0);
                item.set("detailsuccessnum", 0);
                item.set("detailexecutionstatus", "4");
                successFlag = Boolean.TRUE;
            }
            // The exception message is kept as the row reason in both cases.
            item.set("detailfailreason", msgException.getErrorMsg());
        } catch (Exception e) {
            // Any other exception records a reason carrying the current trace id; the stack trace
            // goes only to the log.
            logger.error("SimHisInvDataImportTask exception", e);
            item.set("detailfailreason",
                    String.format(ResManager.loadKDString("内部处理异常，traceid为[%s]",
                            "SimHisInvDataImportTask_0", "imc-sim-formplugin"), RequestContext.get().getTraceId())
            );
        }
        if (!successFlag) {
            // 设置失败状态
            item.set("detailexecutionstatus", "5");
        }
        // The row is written back and the whole header saved through updateData, whose result is
        // returned so the caller's row loop stops once the stored header is "5".
        entryEntity.set(index, item);
        dynamicObject.set("entryentity", entryEntity);
        return updateData(dynamicObject);
    }

    /**
     * 申请乐企同步任务，返回任务号
     *
     * @param body
     * @return
     */
    private String syncInvoiceDataFromLeqiApply(SyncQueryInvoiceDTO body) {
        // A tax number for which EnterpriseHelper.isInputLqptChannel is false fails at once with a
        // MsgException, which the caller records as a failed row.
        if (!EnterpriseHelper.isInputLqptChannel(body.getTaxNo())) {
            throw new MsgException(ResManager.loadKDString("当前税号暂不支持乐企通道查询发票状态。", "SimHisInvDataImportTask_4",
                    "imc-sim-formplugin"));
        }
        // dataType 2 with the first and last day of the month asks the service for a download
        // task.
        Map<String, Object> param = new HashMap<>(5);
        param.put("invoiceType", body.getInvoiceType());
        param.put("taxNo", body.getTaxNo());
        param.put("orgId", body.getOrgId());
        // 申请同步
        param.put("dataType", 2);
        param.put("firstDate", body.getStartDate());
        param.put("endDate", body.getEndDate());
        // Remote call to FpzsService.outInvoiceApply in the imc rim app; the response is read as a
        // map with errcode, description and data.
        Map<String, Object> applyResponse = (Map<String, Object>) DispatchServiceHelper.invokeBizService("imc", "rim", "FpzsService",
                "outInvoiceApply", new Object[]{param});
        logger.info("申请乐企发票数据同步任务，请求参数：{},返回参数：{}", param, applyResponse);
        // A null response, missing data or a non-success errcode each throws a MsgException whose
        // message the caller saves as the row reason.
        if (applyResponse == null || applyResponse.get("data") == null) {
            throw new MsgException(ResManager.loadKDString("申请同步任务返回结果为空", "SimHisInvDataImportTask_1", "imc-sim-formplugin"));
        }
        String errCode = (String) applyResponse.get("errcode");
        if (!kd.imc.sim.common.constant.ErrorType.SUCCESS.getErrcode().equals(errCode)) {
            throw new MsgException((String) applyResponse.get("description"));
        }
        // The task number is the batchNo value of data; null or empty is treated by the caller as
        // not yet generated.
        Map<String, String> data = (Map) applyResponse.get("data");
        return data.get("batchNo");
    }

    /**
     * 查询乐企同步任务状态
     * 返回Map(TOTAL_NUM:申请数,SUCCESS_NUM:成功数)
     * 返回空表示处理中
     *
     * @param taskNo
     * @return
     */
    private Map<String, Integer> syncInvoiceDataFromLeqiQuery(String taskNo) {
        Map<String, Object> param = new HashMap<>(1);
        param.put("batchNo", taskNo);
        // Same response checks as in the apply call.
        Map<String, Object> queryResponse = (Map<String, Object>) DispatchServiceHelper.invokeBizService("imc", "rim", "FpzsService",
                "outInvoiceDownloadResult", new Object[]{param});
        logger.info("获取乐企发票数据同步任务结果，请求参数：{},返回参数：{}", param, queryResponse);
        if (queryResponse == null || queryResponse.get("data") == null) {
            throw new MsgException(ResManager.loadKDString("申请同步任务返回结果为空", "SimHisInvDataImportTask_1", "imc-sim-formplugin"));
        }
        String errCode = (String) queryResponse.get("errcode");
        if (!kd.imc.sim.common.constant.ErrorType.SUCCESS.getErrcode().equals(errCode)) {
            throw new MsgException((String) queryResponse.get("description"));
        }
        Map<String, Object> data = (Map) queryResponse.get("data");
        // success为完成，fail为失败，其他为正在处理
        String status = String.valueOf(data.get("status"));
        if ("success".equals(status)) {
            Map<String, Integer> resultMap = new HashMap<>(2);
            // Counts must arrive as numeric strings: "120" and "118" give TOTAL_NUM 120 and
            // SUCCESS_NUM 118; a non-string value fails the cast and a non-numeric string fails
            // the parse, and the caller's general catch then marks the row "5".
            resultMap.put("TOTAL_NUM", Integer.parseInt((String) data.get("totalNum")));
            resultMap.put("SUCCESS_NUM", Integer.parseInt((String) data.get("successNum")));
            return resultMap;
        } else if ("fail".equals(status)) {
            throw new MsgException((String) data.get("description"));
        } else {
            return null;
        }
    }

    /**
     * 更新数据
     *
     * @param dynamicObject
     */
    private boolean updateData(DynamicObject dynamicObject) {
        // The stored header is reloaded so the check uses the persisted status rather than the
        // in-memory copy being changed.
        DynamicObject dynamicObjectDB = BusinessDataServiceHelper.loadSingle(dynamicObject.getPkValue(),
                dynamicObject.getDynamicObjectType());
        String exectionStatus = dynamicObjectDB.getString("executionstatus");
        // Once the stored header is "5" nothing more is written, and false tells callers to stop.
        if ("5".equals(exectionStatus)) {
            return false;
        }
        int totalNum = 0;
        int successNum = 0;
        boolean allSuccess = Boolean.TRUE;
        boolean allFinish = Boolean.TRUE;
        // Totals and status are rebuilt from every entry row on each call, so they follow the row
        // values just set.
        DynamicObjectCollection entryEntity = dynamicObject.getDynamicObjectCollection("entryentity");
        for (DynamicObject item : entryEntity) {
            // Codes "0", "1" and "2" count as unfinished; every other code counts as finished.
            String executionStatus = item.getString("detailexecutionstatus");
            // 判断是否全部处理，如存在【未执行、处理中和待处理】则为false
            if ("0".equals(executionStatus)
                    || "2".equals(executionStatus)
                    || "1".equals(executionStatus)) {
                allFinish = Boolean.FALSE;
            }
            // 判断是否为成功，如不存在【成功】则为false
            if (!allSuccess || !"4".equals(executionStatus)) {
                // allSuccess stays true only while every row is "4"; once false it never turns
                // true again.
                allSuccess = Boolean.FALSE;
            }
            totalNum += item.getInt("detailtotalnum");
            successNum += item.getInt("detailsuccessnum");
        }
        dynamicObject.set("totalnum", totalNum);
        dynamicObject.set("successnum", successNum);
        // Rows "4","4" give "4"; rows "4","5" with 3 successes give "3"; rows "5","5" with 0
        // successes give "5"; any row still "2" gives "2". An empty entry collection leaves
        // allSuccess true and yields "4".
        if (allSuccess) {
            dynamicObject.set("executionstatus", "4");
        } else if (allFinish) {
            if (successNum == 0) {
                dynamicObject.set("executionstatus", "5");
            } else {
                dynamicObject.set("executionstatus", "3");
            }
        } else {
            // Only "2" keeps the header selectable by getData; "3", "4" and "5" remove it from
            // later runs.
            dynamicObject.set("executionstatus", "2");
        }
        ImcSaveServiceHelper.update(dynamicObject);
        return true;
    }

    /**
     * 文件导入
     *
     * @param dynamicObject
     */
    private void execInvoiceFileData(DynamicObject dynamicObject) {
        // Waits up to ten minutes for the file lock; on timeout it returns without saving, so the
        // header stays "2" and a later run retries it.
        try (DLock lock = DLock.create(TASK_NAME_FILE)) {
            if (!lock.tryLock(10 * 60 * 1000)) {
                return;
            }
            // Only the first attachment of attachmentpanel is read; any others are ignored.
            List<Map<String, Object>> attachments = AttachmentServiceHelper.getAttachments(
                    "sim_his_inv_data_import", dynamicObject.getPkValue(),
                    "attachmentpanel");
            // Result code for execResult: starts at 1, meaning failure, and stays there when there
            // is no attachment or any exception is thrown.
            int status = 1;
            long start = System.currentTimeMillis();
            // 获取文件服务对象
            if (null != attachments && !attachments.isEmpty()) {
                try {
                    String url = (String) attachments.get(0).get("relativeUrl");
                    String name = (String) attachments.get(0).get("name");
                    logger.info("定时任务->历史发票数据导入,处理文件任务，URL:{}", url);
                    TaxInvoiceImportUtil invoiceImportUtil = new TaxInvoiceImportUtil();
                    FileService service = FileServiceFactory.getAttachmentFileService();
                    // The stream and workbook are closed by try-with-resources; WorkbookFactory
                    // detects the spreadsheet format from the content.
                    try (InputStream inputStream = service.getInputStream(url);
                         Workbook workbook = WorkbookFactory.create(inputStream);) {
                        long readEnd = System.currentTimeMillis();
                        logger.info("定时任务->历史发票数据导入,读取文件结束，耗时:{}", readEnd - start);
                        // parseTaxFile returns the success count; the total and the invoice types
                        // are read from the same util instance afterwards, so it must run first.
                        int successNum = invoiceImportUtil.parseTaxFile(null, workbook, name);
                        logger.info("定时任务->历史发票数据导入,解析文件结束，耗时:{}", System.currentTimeMillis() - readEnd);
                        int totalNum = invoiceImportUtil.getTotal();
                        Set<String> invoiceTypeSet = invoiceImportUtil.getInvoiceTypeSet();
                        dynamicObject.set("successnum", successNum);
                        dynamicObject.set("totalnum", totalNum);
                        // The distinct invoice types found are stored comma-joined on the header.
                        if (null != invoiceTypeSet && !invoiceTypeSet.isEmpty()) {
                            String invoiceTypeStr = StringUtils.join(invoiceTypeSet, ',');
                            dynamicObject.set("invoicetype", invoiceTypeStr);
                        }
                        // 根据上传结果设置状态
                        if (totalNum != 0 && successNum == totalNum) {
                            // Total 50 with 50 successes gives 3 (success); total 50 with 40
                            // successes gives 2 (partial); total 0 stays 1, as does a success
                            // count above the total.
                            status = 3;
                        } else if (totalNum > successNum) {
                            status = 2;
                        }
                    } catch (Exception readEx) {
                        logger.error("定时任务->历史发票数据导入,文件处理失败", readEx);
                    }
                } catch (Exception fileEx) {
                    // 解析失败
                    logger.error("定时任务->历史发票数据导入,文件处理失败", fileEx);
                }
            }
            // Reached on every path once the lock is held, so a header that got this far leaves
            // status "2" through execResult.
            logger.info("定时任务->历史发票数据导入,处理文件任务，处理结果:{}，总耗时:{}", status, System.currentTimeMillis() - start);
            // 更新结果到数据
            execResult(dynamicObject, status);
        }
    }

    /**
     * 根据处理结果更新状态，1-失败，2-部分成功，其他-成功
     *
     * @param dynamicObject
     * @param status
     */
    private void execResult(DynamicObject dynamicObject, int status) {
        // 1 maps to "5", 2 to "3", and any other code, including 3, to "4".
        String execStatus = "4";
        if (status == 1) {
            execStatus = "5";
        } else if (status == 2) {
            execStatus = "3";
        }
        // Only the status is set here; any counts the caller already set on the header are saved
        // with it.
        dynamicObject.set("executionstatus", execStatus);
        ImcSaveServiceHelper.update(dynamicObject);
    }

    /**
     * 查询待执行数据
     *
     * @param pkValue
     * @return
     */
    private DynamicObject[] getData(long pkValue) {
        // 0-未执行；2-处理中
        QFilter filter = new QFilter("executionstatus", "=", "0")
                .or(new QFilter("executionstatus", "=", "2"));
        // Selects headers at "0" or "2" with id above the cursor, at most 10 per call ordered by
        // createtime, loading only ids.
        QFilter qFilter = new QFilter("id", ">", pkValue);
        qFilter.and(filter);
        return BusinessDataServiceHelper.load("sim_his_inv_data_import", "id",
                qFilter.toArray(), "createtime", 10);
    }
}
