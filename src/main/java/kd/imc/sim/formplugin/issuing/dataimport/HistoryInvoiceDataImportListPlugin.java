/*
 * Handles the list-page actions for history invoice import records: terminating or restarting
 * selected records, opening the import dialog and the auto-task settings dialog, and processing
 * what those dialogs return. Terminate and restart reload each selected record under a per-record
 * distributed lock and rewrite the header and detail statuses. For records whose datatype is "2",
 * each changed detail row is also mirrored into the table t_sim_his_inv_data_imp_st. A closed
 * import dialog creates either file-based import records (hashed and checked for duplicates) or
 * interface-based download tasks by month. A closed settings dialog turns auto tasks of type "3"
 * and "4" for the current org on or off, creating them when they are missing.
 */
package kd.imc.sim.formplugin.issuing.dataimport;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.dlock.DLock;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.imc.bdm.common.enums.EnableStatusEnum;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.bdm.common.util.DateUtils;
import kd.imc.bdm.common.util.RandomString;
import kd.imc.bdm.common.util.ViewUtil;
import kd.imc.bdm.file.util.ErrorType;
import kd.imc.sim.common.utils.CollectionsUtils;
import kd.imc.sim.common.utils.MD5Util;

public class HistoryInvoiceDataImportListPlugin extends AbstractListPlugin {
    private static final Log LOGGER = LogFactory.getLog(HistoryInvoiceDataImportListPlugin.class);

    /**
     * Writes a status and a reason to every row of t_sim_his_inv_data_imp_st linked to one import
     * entry id; rows already at status '4' are left unchanged by the where clause.
     */
    private static final String UPDATE_STATUS_SQL = "update t_sim_his_inv_data_imp_st set fexecutionstatus = ?,ffailreason=? where fimportentryid= ? and fexecutionstatus!='4'";
    /**
     * For terminate and restart, the operation result's bill-number map is keyed by primary key,
     * and each key is processed on its own; the notification shows how many records actually
     * changed, which can be fewer than the number selected.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        String operateKey = args.getOperateKey();
        if ("btn_terminate".equals(operateKey)) {
            int successNum = 0;
            // Records whose lock cannot be taken, or whose status does not qualify, add 0 to
            // successNum. An exception from terminateData stops the loop, so records before it
            // stay terminated and saved.
            Map<Object, String> billNos = args.getOperationResult().getBillNos();
            for (Object primaryKeyValue : billNos.keySet()) {
                successNum += terminateData(primaryKeyValue);
            }
            this.getView().invokeOperation("refresh");
            this.getView().showSuccessNotification( String.format(ResManager.loadKDString("已成功提交终止操作记录数据：%s条", "HistoryInvoiceDataImportListPlugin_8", "imc-sim-formplugin"), successNum));
        }
        else if ("btn_restart".equals(operateKey)) {
            int successNum = 0;
            Map<Object, String> billNos = args.getOperationResult().getBillNos();
            for (Object primaryKeyValue : billNos.keySet()) {
                successNum += restartData(primaryKeyValue);
            }
            this.getView().invokeOperation("refresh");
            this.getView().showSuccessNotification(String.format(ResManager.loadKDString("已成功提交重试操作数据：%s条", "HistoryInvoiceDataImportListPlugin_7", "imc-sim-formplugin"), successNum));
        }
        else if ("btn_add".equals(operateKey)) {
            ViewUtil.openDialog(this, ResManager.loadKDString("历史发票导入", "HistoryInvoiceDataImportListPlugin_13", "imc-sim-formplugin"),
                    null, "sim_his_inv_data_imp_pop", "sim_his_inv_data_imp_pop");
        }
        else if ("btn_autoconfig".equals(operateKey)) {
            // Preloads the settings dialog with the current on/off state of the org's enabled auto
            // tasks; closedCallBack matches its return by the action id
            // "sim_his_inv_data_imp_conf".
            Map<String, Object> autoTaskMap = queryAutoTask();
            ViewUtil.openDialog(this, autoTaskMap, "sim_his_inv_data_imp_conf", "sim_his_inv_data_imp_conf");
            this.getView().updateView();
        }
    }

    /**
     * Returns 1 when the record was reset for another run and 0 otherwise. It uses the same load,
     * status check and save sequence as terminateData, but under a different lock key, so a
     * restart and a terminate on one record do not lock each other out.
     */
    private int restartData(Object primaryKeyValue) {
        int successNum = 0;
        String basePath = HistoryInvoiceDataImportListPlugin.class.getName();
        // The lock key joins the class name and the primary key, so only concurrent restarts of
        // the same record contend; if tryLock does not succeed within the 60_000 timeout, the
        // record is skipped with 0.
        try (DLock lock = DLock.create(basePath + "_restartData_" + primaryKeyValue)) {
            if (!lock.tryLock(60_000)) {
                return 0;
            }

            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(primaryKeyValue, "sim_his_inv_data_import");
            String executionStatus = dynamicObject.getString("executionstatus");
            String dataType = dynamicObject.getString("datatype");
            boolean isSt = "2".equals(dataType);
            // Only a header in status "5" or "3" is restarted; any other header status leaves the
            // record untouched and returns 0.
            if (checkDataStatusFail(executionStatus)) {
                dynamicObject.set("executionstatus", "0");
                DynamicObjectCollection items = dynamicObject.getDynamicObjectCollection("entryentity");
                for (DynamicObject item : items) {
                    String detailStatus = item.getString("detailexecutionstatus");
                    // Detail rows not in "5" or "3" keep their status, so rows that already
                    // finished are not run again.
                    if (checkDataStatusFail(detailStatus)) {
                        String status = "0";
                        String reason = "";
                        item.set("detailexecutionstatus", status);
                        item.set("detailfailreason", null);
                        // The mirror table is written with status "0" and an empty reason through
                        // a direct SQL update before the header is saved, while the entity itself
                        // stores a null reason.
                        if(isSt){
                            updateSyncInvoiceSt(status, reason, item.getPkValue());
                        }
                    }
                }
                successNum++;
                ImcSaveServiceHelper.update(dynamicObject);
            }
        }
        return successNum;
    }

    /**
     * Returns 1 when the record was moved to a terminated status and 0 when the lock was not
     * obtained or the record was already past status "0", "1" or "2".
     */
    private int terminateData(Object primaryKeyValue) {
        int operSuccessNum = 0;
        String basePath = HistoryInvoiceDataImportListPlugin.class.getName();
        try (DLock lock = DLock.create(basePath + "_terminateData_" + primaryKeyValue)) {
            if (!lock.tryLock(60_000)) {
                return 0;
            }

            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(primaryKeyValue, "sim_his_inv_data_import");
            String executionStatus = dynamicObject.getString("executionstatus");
            String dataType = dynamicObject.getString("datatype");
            boolean isSt = "2".equals(dataType);
            // Example: a header in status "1" with successnum 3 becomes "3"; with successnum 0 it
            // becomes "5".
            if (checkDataStatusNotFinish(executionStatus)) {
                //如果为发票同步，通道为乐企通道且状态不为0时直接报错
                String downloadChannel=dynamicObject.getString("downloadchannel");
                // Applies only when datatype is not "2", downloadchannel is "1" and the status is
                // "1" or "2"; the exception leaves this record unchanged and ends the whole batch
                // in afterDoOperation.
                if (!isSt&& "1".equals(downloadChannel)&&!"0".equals(executionStatus)) {
                    throw new KDBizException(ResManager.loadKDString("发票数据同步，乐企通道暂不支持此操作！", "HistoryInvoiceDataImportListPlugin_9", "imc-sim-formplugin"));
                }
                int successNum = dynamicObject.getInt("successnum");
                String execStatus = "5";
                if (successNum > 0) {
                    execStatus = "3";
                }
                dynamicObject.set("executionstatus", execStatus);

                DynamicObjectCollection items = dynamicObject.getDynamicObjectCollection("entryentity");
                for (DynamicObject item : items) {
                    String detailStatus = item.getString("detailexecutionstatus");
                    // Each unfinished detail row gets the same 3/5 choice from its own
                    // detailsuccessnum, together with the A0507 error description as its reason;
                    // rows already finished keep their result.
                    if (checkDataStatusNotFinish(detailStatus)) {
                        int itemSuccessNum = item.getInt("detailsuccessnum");
                        String failStatus = "5";
                        if (itemSuccessNum > 0) {
                            failStatus = "3";
                        }
                        String failReason = ErrorType.USER_ERROR_A0507.getDescription();
                        item.set("detailexecutionstatus", failStatus);
                        item.set("detailfailreason", failReason);
                        // Keeps the mirror rows in step with the detail rows for datatype "2";
                        // this runs before ImcSaveServiceHelper.update, so the SQL change is made
                        // even if that save later fails.
                        if(isSt){
                            updateSyncInvoiceSt(failStatus, failReason, item.getPkValue());
                        }
                    }
                }
                operSuccessNum++;
                ImcSaveServiceHelper.update(dynamicObject);
            }
        }
        return operSuccessNum;
    }

    /**
     * Runs UPDATE_STATUS_SQL on the "taxc" route, with the detail row's primary key as
     * fimportentryid.
     */
    private void updateSyncInvoiceSt(String executionStatus, String failReason, Object entryKey) {
        DB.update(DBRoute.of("taxc"), UPDATE_STATUS_SQL, new Object[]{executionStatus, failReason, entryKey});
    }

    /**
     * True only for "0", "1" or "2"; a null or any other value gives false.
     */
    private boolean checkDataStatusNotFinish(String executionStatus) {
        if (!"0".equals(executionStatus)
                && !"1".equals(executionStatus)
                && !"2".equals(executionStatus)) {
            return Boolean.FALSE;
        }
        return Boolean.TRUE;
    }

    /**
     * True only for "5" or "3"; a null gives false.
     */
    private boolean checkDataStatusFail(String executionStatus) {
        if (!"5".equals(executionStatus)
                && !"3".equals(executionStatus)) {
            return Boolean.FALSE;
        }
        return Boolean.TRUE;
    }

    /**
     * Both dialogs return a map; a null map (for example, a dialog closed without returning data)
     * returns at once without refreshing the list.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        String actionId = event.getActionId();
        Map<String, Object> returnMap = (Map<String, Object>) event.getReturnData();
        if (returnMap == null) {
            return;
        }
        if ("sim_his_inv_data_imp_pop".equals(actionId)) {
            DynamicObject returnData = (DynamicObject) returnMap.get("paramData");
            if (returnData == null) {
                throw new KDBizException(ResManager.loadKDString("请求数据不能为空，请检查", "HistoryInvoiceDataImportListPlugin_0", "imc-sim-formplugin"));
            }
            returnData.getString("datatype");
            String importMethod = returnData.getString("importmethod");
            // Import method "2" means the file upload path; every other value, null included, goes
            // to the interface download path.
            if ("2".equals(importMethod)) {
                saveInvoiceFileData(returnMap);
            } else {
                saveInvoiceInterFaceData(returnMap);
            }
            this.getView().showSuccessNotification(ResManager.loadKDString("操作成功", "HistoryInvoiceDataImportListPlugin_12", "imc-sim-formplugin"));
        } else if ("sim_his_inv_data_imp_conf".equals(actionId)) {
            saveAutoTask(returnMap);
        }
        this.getView().invokeOperation("refresh");
    }

    /**
     * Reads the dialog's parameters and passes them on as one batch, together with the list of
     * months produced by checkInvoiceDate.
     */
    private void saveInvoiceInterFaceData(Map<String, Object> returnMap) {
        DynamicObject paramData = (DynamicObject) returnMap.get("paramData");
        String downloadChannel = paramData.getString("downloadchannel");
        //开票日期可传年份（如2023,2024）或月份（yyyy-MM）
        String invoiceDate = paramData.getString("invoicedate");
        List<String> dateRangeList = checkInvoiceDate(invoiceDate);
        String invoiceType = paramData.getString("invoicetype");
        DynamicObjectCollection epInfos = paramData.getDynamicObjectCollection("epinfo");
        String issueAccount = paramData.getString("issueaccount");
        // For download channel "1" the issuing account is dropped and passed as null.
        if ("1".equals(downloadChannel)) {
            issueAccount = null;
        }
        String dataType = paramData.getString("datatype");
        HistoryInvoiceDataImportService.saveHistoryImportTaskData(epInfos, dataType, invoiceType, downloadChannel, issueAccount, dateRangeList);
    }

    /**
     * Empty input and input that yields no months both raise the same "select invoice date" error;
     * for example, a year later than the current one produces no months.
     */
    private List<String> checkInvoiceDate(String invoiceDate) {
        if (StringUtils.isEmpty(invoiceDate)) {
            throw new KDBizException(ResManager.loadKDString("请选择开票日期", "HistoryInvoiceDataImportListPlugin_6", "imc-sim-formplugin"));
        }
        List<String> dateRangeList = getMonthsByYears(invoiceDate);
        if (dateRangeList.isEmpty()) {
            throw new KDBizException(ResManager.loadKDString("请选择开票日期", "HistoryInvoiceDataImportListPlugin_6", "imc-sim-formplugin"));
        }
        return dateRangeList;
    }

    /**
     * Only the first attachment is hashed and checked for duplicates, but saveData uploads every
     * attachment in the list onto the new record.
     */
    private void saveInvoiceFileData(Map<String, Object> returnMap) {
        List<Map<String, Object>> attachmentDataList = (List<Map<String, Object>>) returnMap.get("attachmentpanel");
        if (attachmentDataList == null || attachmentDataList.isEmpty()) {
            throw new KDBizException(ResManager.loadKDString("文件不能为空，请等待文件上传完成再操作", "HistoryInvoiceDataImportListPlugin_1", "imc-sim-formplugin"));
        }
        Map<String, Object> attachmentDataMap = attachmentDataList.get(0);
        String fileHash = getFileHashByUrl((String) attachmentDataMap.get("url"));
        DynamicObject paramData = (DynamicObject) returnMap.get("paramData");
        //存在重复数据直接报错返回
        checkFileRecordIsExist(paramData, fileHash);
        // The index 0 access depends on checkFileRecordIsExist having run first, because it throws
        // when epinfo is null or empty.
        DynamicObjectCollection epInfos = paramData.getDynamicObjectCollection("epinfo");
        DynamicObject epInfo = epInfos.get(0).getDynamicObject("fbasedataId");
        DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("sim_his_inv_data_import");

        String dataType = paramData.getString("datatype");
        String invoiceType = paramData.getString("invoicetype");
        String importMethod = paramData.getString("importmethod");

        // setBaseData fills the new header from the dialog values and the first seller; the file
        // hash is stored so that later uploads of the same file can be found by
        // checkFileRecordIsExist.
        HistoryInvoiceDataImportService.setBaseData(dynamicObject,dataType,invoiceType,importMethod,epInfo);
        dynamicObject.set("filehash", fileHash);
        saveData(dynamicObject, attachmentDataList);
    }

    /**
     * The record is saved first because its primary key is needed to attach files to it. Any
     * failure from that point on is logged and shown as a notification rather than thrown, and the
     * record is updated to status "5".
     */
    private void saveData(DynamicObject dynamicObject, List<Map<String, Object>> attachmentDataList) {
        try {
            ImcSaveServiceHelper.save(dynamicObject);
            if (attachmentDataList != null && !attachmentDataList.isEmpty()) {
                for (Map<String, Object> data : attachmentDataList) {
                    // Each temporary upload url is moved to file storage under this record, and
                    // the map's url is replaced with the stored path before the whole list is
                    // bound to the attachmentpanel field.
                    String filePath = AttachmentServiceHelper.saveTempToFileService(data.get("url").toString(), "sim", "sim_his_inv_data_import", dynamicObject.getPkValue(), data.get("name").toString());
                    data.put("url", filePath);
                }
                AttachmentServiceHelper.upload("sim_his_inv_data_import", dynamicObject.getPkValue(), "attachmentpanel", attachmentDataList);
            }
            this.getView().showSuccessNotification(ResManager.loadKDString("保存成功", "HistoryInvoiceDataImportListPlugin_2", "imc-sim-formplugin"));
        } catch (Throwable e) {
            LOGGER.error("历史数据导入保存出错：", e);
            dynamicObject.set("executionstatus", "5");
            ImcSaveServiceHelper.update(dynamicObject);
            this.getView().showErrorNotification(e.getMessage());
        }
    }

    /**
     * Throws when the first selected seller already has a file import (method "2") with the same
     * content hash whose status is "0" or "2"; the message names the seller's tax number and the
     * existing bill number.
     */
    private void checkFileRecordIsExist(DynamicObject popData, String fileHash) {
        DynamicObjectCollection epInfos = popData.getDynamicObjectCollection("epinfo");
        if (epInfos == null || epInfos.isEmpty()) {
            throw new KDBizException(ResManager.loadKDString("请选择一条销方信息用于做数据关联", "HistoryInvoiceDataImportListPlugin_3", "imc-sim-formplugin"));
        }
        DynamicObject epInfo = epInfos.get(0).getDynamicObject("fbasedataId");
        QFilter filter = new QFilter("epinfo", "=", epInfo.getPkValue());
        filter.and(new QFilter("importmethod", "=", "2"));
        filter.and(new QFilter("filehash", "=", fileHash));
        // Other statuses, such as a finished or failed import, do not block uploading the same
        // file again.
        filter.and(new QFilter("executionstatus", "=", "0").or(new QFilter("executionstatus", "=", "2")));
        String queryField = "id,billno";
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("sim_his_inv_data_import",
                queryField,
                filter.toArray());
        if (dynamicObject != null) {
            String taxNo = epInfo.getString("number");
            String billNo = dynamicObject.getString("billno");
            throw new KDBizException(String.format(ResManager.loadKDString("当前税号%1$s已经上传了相同的文件，下载批次号%2$s，请检查", "HistoryInvoiceDataImportListPlugin_4", "imc-sim-formplugin"), taxNo, billNo));
        }
    }

    /**
     * 获取文件hash，计算文件hash值
     */
    private String getFileHashByUrl(String url) {
        // Reads the whole temporary file into memory in 1024-byte chunks and returns the MD5 hex
        // of its bytes, so identical content gives the same hash whatever the file name. Any
        // failure, including a missing cache entry, becomes one generic "re-upload" business error
        // and the original cause is not kept.
        TempFileCache tempFileCache = CacheFactory.getCommonCacheFactory().getTempFileCache();
        try (InputStream inputStream = tempFileCache.getInputStream(url);
             ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        ) {
            byte[] data = new byte[1024];
            int nRead;
            while ((nRead = inputStream.read(data, 0, data.length)) != -1) {
                buffer.write(data, 0, nRead);
            }
            buffer.flush();
            return MD5Util.md5Hex(buffer.toByteArray());
        } catch (Exception e) {
            throw new KDBizException(ResManager.loadKDString("读取文件信息出错，请重新上传", "HistoryInvoiceDataImportListPlugin_5", "imc-sim-formplugin"));
        }
    }

    /**
     * 传入年份（如2023,2024），输出各年份截至当前月份的每个月（yyyy-MM）；传入月份（yyyy-MM）时只取该月
     */
    private List<String> getMonthsByYears(String years) {
        // Blank entries in the parsed list are skipped, and the months of all entries are joined
        // in input order, so a repeated year gives repeated months.
        List<String> yearArrList = CollectionsUtils.getListFromStr(years);
        List<String> invoiceDateList = new ArrayList<>(8);
        for (String invoiceDataStr : yearArrList) {
            if (StringUtils.isNotEmpty(invoiceDataStr)) {
                List<String> months = getMonthsByYear(invoiceDataStr);
                invoiceDateList.addAll(months);
            }
        }
        return invoiceDateList;
    }

    private List<String> getMonthsByYear(String year) {
        //长度为7即yyyy-MM格式，只取当月
        if (year.length() == 7) {
            List<String> list = new ArrayList<>(1);
            list.add(year);
            return list;
        }
        // Any value that is not 7 characters long is treated as a year. Months are compared with
        // the first day of the current month, so a past year yields all 12 "yyyy-MM" values, the
        // current year yields January up to the current month, and a non-numeric value throws
        // NumberFormatException from parseInt.
        LocalDate now = LocalDate.now().withDayOfMonth(1);
        return IntStream.rangeClosed(1, 12)
                .mapToObj(month -> LocalDate.of(Integer.parseInt(year), month, 1))
                .filter(date -> !date.isAfter(now))
                .map(date -> date.format(DateTimeFormatter.ofPattern("yyyy-MM")))
                .collect(Collectors.toList());
    }

    /**
     * Each flag is true when at least one enabled task of that type exists; type "3" sets
     * invoicedata and type "4" sets invoicestatus.
     */
    private Map<String, Object> queryAutoTask() {
        boolean invoiceData = Boolean.FALSE;
        boolean invoiceStatus = Boolean.FALSE;
        Map<String, Object> map = new HashMap<>();
        DynamicObject[] dynamicObjects = queryAutoTaskData(Boolean.TRUE);
        if (dynamicObjects != null && dynamicObjects.length > 0) {
            for (DynamicObject dynamicObject : dynamicObjects) {
                String type = dynamicObject.getString("type");
                if ("3".equals(type)) {
                    invoiceData = Boolean.TRUE;
                } else if ("4".equals(type)) {
                    invoiceStatus = Boolean.TRUE;
                }
            }
        }
        map.put("invoicedata", invoiceData);
        map.put("invoicestatus", invoiceStatus);
        return map;
    }

    /**
     * Always limited to datatype "2" and the current request org; the enable filter is added only
     * when queryEnable is true, so saveAutoTask also sees disabled tasks.
     */
    private DynamicObject[] queryAutoTaskData(boolean queryEnable) {
        QFilter qFilter = new QFilter("datatype", "=", "2");
        if (queryEnable) {
            qFilter.and(new QFilter("enable", "=", EnableStatusEnum.ENABLE.getStatus()));
        }
        qFilter.and(new QFilter("org", "=", RequestContext.get().getOrgId()));
        return BusinessDataServiceHelper.load("bdm_auto_task",
                "id,type,enable",
                qFilter.toArray());
    }

    /**
     * Existing tasks are updated only when their stored enable value differs from the requested
     * "1" or "0". A new task is created only for a type that was switched on and has no task at
     * all, so switching off a missing type creates nothing.
     */
    public void saveAutoTask(Map<String, Object> returnMap) {
        Boolean invoiceDataFlag = (Boolean) returnMap.get("invoicedata");
        Boolean invoiceStatusFlag = (Boolean) returnMap.get("invoicestatus");
        String invoiceDataStr = invoiceDataFlag ? "1" : "0";
        String invoiceStatusStr = invoiceStatusFlag ? "1" : "0";
        DynamicObject[] dynamicObjects = queryAutoTaskData(Boolean.FALSE);
        boolean invoiceDataExist = Boolean.FALSE;
        boolean invoiceStatusExist = Boolean.FALSE;
        if (dynamicObjects != null && dynamicObjects.length > 0) {
            List<DynamicObject> updateList = new ArrayList<>(dynamicObjects.length);
            for (DynamicObject dynamicObject : dynamicObjects) {
                String type = dynamicObject.getString("type");
                String enable = dynamicObject.getString("enable");
                if ("3".equals(type)) {
                    invoiceDataExist = Boolean.TRUE;
                    //开关不一致才重新保存
                    if (!invoiceDataStr.equals(enable)) {
                        dynamicObject.set("enable", invoiceDataStr);
                        updateList.add(dynamicObject);
                    }
                } else if ("4".equals(type)) {
                    invoiceStatusExist = Boolean.TRUE;
                    if (!invoiceStatusStr.equals(enable)) {
                        dynamicObject.set("enable", invoiceStatusStr);
                        updateList.add(dynamicObject);
                    }
                }
            }
            // The updates are saved before any new tasks are created, so they stay even if the
            // later save operation fails.
            if (!updateList.isEmpty()) {
                ImcSaveServiceHelper.update(updateList);
            }
        }
        // At most two tasks can be created, one for type "3" (invoicedata) and one for type "4"
        // (invoicestatus).
        List<DynamicObject> saveList = new ArrayList<>(2);
        if (invoiceDataFlag && !invoiceDataExist) {
            saveList.add(getAutoTaskDynamicObject(Boolean.TRUE.booleanValue()));
        }
        if (invoiceStatusFlag && !invoiceStatusExist) {
            saveList.add(getAutoTaskDynamicObject(Boolean.FALSE.booleanValue()));
        }
        if (!saveList.isEmpty()) {
            DynamicObject[] saveArray = saveList.toArray(new DynamicObject[0]);
            OperationResult operationResult = OperationServiceHelper.executeOperate("save", "bdm_auto_task", saveArray, OperateOption.create());
            List<ValidateResult> validateErrors = operationResult.getValidateResult().getValidateErrors();
            // On failure only the first error message of the first validation result is shown, and
            // the success notification is skipped.
            if (!operationResult.isSuccess()) {
                this.getView().showErrorNotification(validateErrors.get(0).getAllErrorInfo().get(0).getMessage());
                return;
            }
        }
        this.getView().showSuccessNotification(ResManager.loadKDString("操作成功", "HistoryInvoiceDataImportListPlugin_12", "imc-sim-formplugin"));
    }

    /**
     * true builds the type "3" download task and false builds the type "4" status-update task;
     * both are enabled on creation and carry the same invoice-type list and time period "0".
     */
    private DynamicObject getAutoTaskDynamicObject(boolean isInvoiceData) {
        // The number joins "imcTask", the current time to the second and 5 random characters, so
        // two tasks created in the same second still get different numbers.
        String number = "imcTask" + DateUtils.format(new Date(), "yyyyMMddHHmmss") + "_" + RandomString.nextString(5, true, false);
        String name;
        if (isInvoiceData) {
            name = ResManager.loadKDString("自动下载发票任务", "HistoryInvoiceDataImportListPlugin_10", "imc-sim-formplugin");
        } else {
            name = ResManager.loadKDString("自动更新发票用途状态任务", "HistoryInvoiceDataImportListPlugin_11", "imc-sim-formplugin");
        }
        String type = "3";
        if (!isInvoiceData) {
            type = "4";
        }
        DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("bdm_auto_task");
        dynamicObject.set("name", name);
        dynamicObject.set("number", number);
        dynamicObject.set("datatype", "2");
        dynamicObject.set("type", type);
        dynamicObject.set("timeperiod", "0");
        dynamicObject.set("invoicetype", ",026,028,007,004,10xdp,08xdp,");
        dynamicObject.set("enable", EnableStatusEnum.ENABLE.getStatus());
        dynamicObject.set("creator", RequestContext.get().getCurrUserId());
        String desc;
        if (isInvoiceData) {
            desc = ResManager.loadKDString("支持自动下载发票数据，如需使用乐企更新，请确认已开通乐企的归集能力。默认每月五号下载", "HistoryInvoiceDataImportListPlugin_14"
                    , "imc-sim-formplugin");

        } else {
            desc = ResManager.loadKDString("支持自动更新发票用途状态，如需使用乐企更新，请确认已开通乐企的归集能力。默认每月五号下载", "HistoryInvoiceDataImportListPlugin_15"
                    , "imc-sim-formplugin");

        }
        dynamicObject.set("description", desc);
        dynamicObject.set("ctrlstrategy", "7");
        // The current request org is loaded as a bdm_org object and set as the creating, using,
        // source and owning org alike, which matches the org filter in queryAutoTaskData.
        DynamicObject org = BusinessDataServiceHelper.loadSingle(RequestContext.get().getOrgId(), "bdm_org");
        dynamicObject.set("createorg", org);
        dynamicObject.set("useorg", org);
        dynamicObject.set("srccreateorg", org);
        dynamicObject.set("org", org);
        dynamicObject.set("status", "C");
        return dynamicObject;
    }

}
