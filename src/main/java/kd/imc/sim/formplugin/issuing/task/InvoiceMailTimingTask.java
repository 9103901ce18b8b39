/*
 * Emails buyers the stored files of invoices whose mail-timing records are still unsent, as a
 * scheduled task. execute loads pending records from the last 31 days and groupbyRule groups their
 * invoices by seller, buyer email and any configured rule fields. For each group, downAndSendEmial
 * builds an ordered task list: query missing file URLs, download each invoice's files into
 * size-capped batch folders under a temporary directory, then zip, upload and mail every batch and
 * mark it sent. The download steps share one PushProcessDTO, which holds the zip limit, the
 * current and last batch numbers, the running size, the used batches, the batch-to-invoice map and
 * the recorded errors. The send step is skipped when errors were recorded, and the batch folders
 * and zips are deleted at the end in every case.
 */
package kd.imc.sim.formplugin.issuing.task;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.constant.FileType;
import kd.imc.bdm.common.constant.table.MailSettingConstant;
import kd.imc.bdm.common.dto.InvoicePushTaskDTO;
import kd.imc.bdm.common.dto.PushProcessDTO;
import kd.imc.bdm.common.enums.PushStatusEnum;
import kd.imc.bdm.common.helper.DeviceHelper;
import kd.imc.bdm.common.helper.DownLoadCenterHelper;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.bdm.common.helper.MailSettingHelper;
import kd.imc.bdm.common.helper.SystemParameterHelper;
import kd.imc.bdm.common.message.constant.ErrorType;
import kd.imc.bdm.common.message.exception.MsgException;
import kd.imc.bdm.common.message.model.MsgResponse;
import kd.imc.bdm.common.service.AwsFpyService;
import kd.imc.bdm.common.util.DateUtils;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.HttpUtil;
import kd.imc.bdm.common.util.ImcConfigUtil;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.bdm.common.util.PropertieUtil;
import kd.imc.bdm.common.util.SendMsgEmailService;
import kd.imc.bdm.common.util.UUID;
import kd.imc.bdm.common.util.ZipUtils;
import kd.imc.sim.common.helper.InvoiceMailTimingHelper;
import kd.imc.sim.formplugin.issuing.control.InvoiceQueryControl;

import org.apache.commons.io.FileUtils;

public class InvoiceMailTimingTask extends AbstractTask {
    private static Log LOGGER = LogFactory.getLog(InvoiceMailTimingTask.class);
    private static String OFD = "ofd";
    private static String PDF = "pdf";
    private static String XML = "xml";
    /**
     * Relative path, so batch folders and zips are created under the process working directory:
     * one subfolder per batch number and a sibling zip named after it.
     */
    private static String BASE_TEMP_DIRECTORY = "imcsimpushinvoice";
    /**
     * Appended to the upload service base URL in uploadFile, followed by the access token and the
     * encryption query parameter.
     */
    private static String UPLOAD_ZIP_URL = "/doc/api/file/upload";

    /**
     * The window runs from the start of the day 31 days back to the end of yesterday, so records
     * created today wait for a later run. Only records with pushstatus 0 are taken, and
     * markMailTimingSendSuccess sets sent records to 1 so they are not picked again.
     */
    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        LOGGER.info("invoiceMailTimingTask start");
        Date startDate = DateUtils.getDayStart(DateUtils.addDay(new Date(), -31));
        Date endDate = DateUtils.getDayEnd(DateUtils.addDay(new Date(), -1));

        QFilter qFilter = (new QFilter("createtime", ">=", startDate)).and("createtime", "<=", endDate).and("pushstatus", "=", "0");
        String selectProperties = PropertieUtil.getAllPropertiesSplitByComma(InvoiceMailTimingHelper.tabId, false);
        // 1.只查询 一个月以内未发送的
        DynamicObject[] mailtimings = BusinessDataServiceHelper.load(InvoiceMailTimingHelper.tabId, selectProperties, qFilter.toArray(), "createtime desc");
        // No pending records means nothing is grouped, sent or cleaned up.
        if (null == mailtimings || 0 == mailtimings.length) {
            return;
        }

        Map<String, DynamicObject[]> invoiceGroupMap = this.groupbyRule(mailtimings);

        this.batchSendEmail(invoiceGroupMap);

        LOGGER.info("invoiceMailTimingTask end");
    }

    /**
     * 根据邮件算则中的分组规则，将要推送的邮件分组
     *
     * @param mailtimings
     */
    private Map<String, DynamicObject[]> groupbyRule(DynamicObject[] mailtimings) {
        // Each pending record's invoice is loaded from sim_vatinvoice by invoiceid and grouped
        // under a key built from its values for the rule fields. Seller tax number and buyer email
        // always start the field set, so a group never mixes buyer mailboxes or sellers.
        Map<String, List<DynamicObject>> mailsGroupMap = new HashMap<>(8);
        // 唯一邮箱规则默认加上
        Set<String> keys = new HashSet<>();
        keys.add("salertaxno");
        keys.add("buyeremail");
        for (DynamicObject mail : mailtimings) {
            // mailsendgrouprule is a comma list of invoice field names. Blank pieces, such as
            // those left by a trailing comma, are skipped, and duplicates collapse in the set.
            String[] ruleInMail = mail.getString("mailsendgrouprule").split(",");
            for (String rule : ruleInMail) {
                if (StringUtils.isBlank(rule)) {
                    continue;
                }
                keys.add(rule);
            }
            //组成分组的key
            String uniqKey = "";
            DynamicObject invoice = BusinessDataServiceHelper.loadSingle(mail.getLong("invoiceid"), "sim_vatinvoice");
            // Values are joined with an underscore in HashSet iteration order, so seller A1 and
            // buyer b@x give A1_b@x or b@x_A1. Fields the invoice lacks are skipped with a log
            // line. While the key is still blank, the next value replaces it instead of being
            // appended.
            for (String key : keys) {
                if (!DynamicObjectUtil.checkDynamicObjectHasField(invoice, key)) {
                    LOGGER.info(invoice.getDataEntityType().getName() + "is not has field" + key);
                    continue;
                }
                if (StringUtils.isBlank(uniqKey)) {
                    uniqKey = invoice.getString(key);
                    continue;
                }
                uniqKey = uniqKey + "_" + invoice.getString(key);
            }
            List<DynamicObject> invoiceList;
            if (mailsGroupMap.containsKey(uniqKey)) {
                invoiceList = mailsGroupMap.get(uniqKey);
            } else {
                invoiceList = new ArrayList<>(1);
            }
            invoiceList.add(invoice);
            mailsGroupMap.put(uniqKey, invoiceList);
        }
        // Copies each list into an array; within a group, invoices keep the createtime-descending
        // order in which their records were loaded.
        Map<String, DynamicObject[]> invoiceGroupMaps = new HashMap<>(mailsGroupMap.size());
        for (Map.Entry<String, List<DynamicObject>> entry : mailsGroupMap.entrySet()) {
            DynamicObject[] invoiceArray = new DynamicObject[entry.getValue().size()];
            for (int i = 0; i < entry.getValue().size(); i++) {
                invoiceArray[i] = entry.getValue().get(i);
            }
            invoiceGroupMaps.put(entry.getKey(), invoiceArray);
        }
        return invoiceGroupMaps;
    }

    /**
     * 单独发送邮件
     *
     * @param invoiceGroupMap
     */
    private void batchSendEmail(Map<String, DynamicObject[]> invoiceGroupMap) {
        // Each group is an independent send: a failure inside one group is logged in
        // downAndSendEmial and does not stop the other groups.
        for (Map.Entry<String, DynamicObject[]> entry : invoiceGroupMap.entrySet()) {
            DynamicObject[] invoices = entry.getValue();
            if (null == invoices || invoices.length == 0) {
                continue;
            }
            // buyeremail is part of every grouping key, so the first invoice's address stands for
            // the whole group. It may hold several addresses separated by semicolons, which
            // sendEmail splits.
            String mail = invoices[0].getString("buyeremail");
            this.downAndSendEmial(invoices, mail);
        }
    }

    /**
     * 下载发票
     *
     * @param invoices 发票列表
     * @param email    要发送的邮箱
     */
    private void downAndSendEmial(DynamicObject[] invoices, String email) {
        // Tasks run strictly in list order: type 1 URL queries first, then one type 2 download per
        // invoice, then a single type 3 zip-and-send, so URLs exist before downloads and files are
        // on disk before zipping.
        List<InvoicePushTaskDTO> task = new ArrayList<>();
        // One batch number is shared by all of this group's query tasks.
        String queryOrderNo = UUID.getBatchNumber();
        Map<Object, DynamicObject> invoicePkMap = new HashMap<>();

        // 查询下载的发票
        this.addQueryUrlTask(task, queryOrderNo, invoices);

        //需要下载的发票
        this.addDownloadTask(task, invoices, email, invoicePkMap);

        Map<Object, DynamicObject> needUpdateInvoicesMap = new HashMap<>();
        // Holds the per-group download state that the download and send tasks read and change in
        // turn.
        PushProcessDTO pushProcess = new PushProcessDTO();
        try {
            // Must run before any task so that resetBatchNoAndSize compares against the configured
            // limit rather than an unset one.
            this.getZipFileLimit(invoicePkMap, pushProcess);
            //开始执行详细任务
            for (int i = 0; i < task.size(); i++) {
                InvoicePushTaskDTO o = task.get(i);
                // Each task gets a fresh candidate batch number, which only becomes the current
                // batch if resetBatchNoAndSize finds the running size would pass the limit. The
                // first candidate also seeds the last used batch, so the first files have a
                // folder.
                String orderNo = UUID.randomUUID();
                pushProcess.setTempBatchNo(orderNo);
                if (StringUtils.isBlank(pushProcess.getLastUsedBatchNo())) {
                    pushProcess.setLastUsedBatchNo(orderNo);
                }
                this.excutePushTask(needUpdateInvoicesMap, o, invoicePkMap, pushProcess);
            }
        } catch (MsgException e) {
            LOGGER.error("invoiceMailTimingTask" + e.getMessage(), e);
        } catch (Exception e) {
            LOGGER.error("invoiceMailTimingTask" + e.getMessage(), e);
        }
        //发送完成之后，更新发票的下载地址
        if (needUpdateInvoicesMap.size() > 0) {
            ArrayList<DynamicObject> list = new ArrayList<>(needUpdateInvoicesMap.values());
            ImcSaveServiceHelper.update(list);
        }
        //删除根目录以及子目录下的文件
        this.deleteFileAndDirectory(pushProcess);
    }

    /**
     * 添加发票下载链接任务
     *
     * @param totalTask
     * @param orderNo
     * @param invoices
     */
    private void addQueryUrlTask(List<InvoicePushTaskDTO> totalTask, String orderNo, DynamicObject[] invoices) {
        // Only all-electronic invoice types get a query task, and only for file kinds still
        // missing: blank xmlfileurl, ofdstatus and pdffileurl map to xml, ofd and pdf. Example:
        // with pdffileurl filled and ofdstatus blank, the task parameter is xml,ofd.
        for (DynamicObject invoice : invoices) {
            List<String> fileTypeStr = new ArrayList<>(1);
            if (InvoiceUtils.isAllEInvoice(invoice.getString("invoicetype"))) {
                if (StringUtils.isBlank(invoice.get("xmlfileurl"))) {
                    fileTypeStr.add(XML);
                }
                if (StringUtils.isBlank(invoice.get("ofdstatus"))) {
                    fileTypeStr.add(OFD);
                }
                if (StringUtils.isBlank(invoice.get("pdffileurl"))) {
                    fileTypeStr.add(PDF);
                }
            }
            if (CollectionUtils.isEmpty(fileTypeStr)) {
                continue;
            }
            Object invoicePk = invoice.getPkValue();
            // The key is normalised to Long; queryUrl then looks it up in invoicePkMap, which is
            // keyed by getPkValue.
            invoicePk = Long.parseLong(String.valueOf(invoicePk));
            InvoicePushTaskDTO task = new InvoicePushTaskDTO("1", String.join(",", fileTypeStr), invoicePk, orderNo);
            totalTask.add(task);
        }
    }

    /**
     * 添加发票文件下载，添加 压缩发送邮箱任务
     *
     * @param totalTask
     * @param invoices
     * @param email
     */
    private void addDownloadTask(List<InvoicePushTaskDTO> totalTask, DynamicObject[] invoices, String email, Map<Object, DynamicObject> invoicePkMap) {
        int size = invoices.length;
        // key:orderNo ; value:invoidPk
        Map<String, List<Object>> orderNoInvoicePkMap = new HashMap<>();
        for (int i = 0; i < size; i++) {
            Object needDownloadInvoicePk = invoices[i].getPkValue();
            // invoicePkMap is the lookup every later task uses to reach the invoice object, so
            // URLs written by queryUrl are the ones downloadFile reads.
            invoicePkMap.put(invoices[i].getPkValue(), invoices[i]);
            InvoicePushTaskDTO task = new InvoicePushTaskDTO("2", null, needDownloadInvoicePk, null);
            totalTask.add(task);
        }
        // The send task carries the recipient; zipFileAndSend reads the batch-to-invoice map from
        // pushProcess, which addOrderNoMap fills during downloads.
        InvoicePushTaskDTO sendTask = new InvoicePushTaskDTO("3", null, null, null);
        sendTask.setEmail(email);
        sendTask.setOrderNoInovicePkListMap(orderNoInvoicePkMap);
        totalTask.add(sendTask);
    }

    /**
     * 获取zip文件大小限制
     *
     * @param invoicePkMap
     * @param pushProcess
     */
    private void getZipFileLimit(Map<Object, DynamicObject> invoicePkMap, PushProcessDTO pushProcess) {
        //获取邮箱配置中的附件大小
        DynamicObject emailObject = null;
        // The loop stops after its first pass, so only the first map entry decides the mail
        // setting, and its org supplies the size parameter.
        long org = 0L;
        int i = 0;
        for (Map.Entry<Object, DynamicObject> entry : invoicePkMap.entrySet()) {
            i++;
            DynamicObject invoice = entry.getValue();
            org = invoice.getDynamicObject("orgid").getLong("id");
            try {
                String mailSettingPk = SendMsgEmailService.matchMailSettingByInvoice(invoice);
                // No matching setting, or an exception while loading it, leaves emailObject null,
                // which falls to the 30 MB default below.
                if (null == mailSettingPk) {
                    break;
                }
                emailObject = BusinessDataServiceHelper.loadSingle(Long.parseLong(mailSettingPk), "bdm_mail");
            } catch (Exception e) {
                LOGGER.info(e.getMessage(), e);
            }
            //一个发票就可以了，逻辑都是一样的
            if (i == 1) {
                break;
            }
        }
        if (null == emailObject) {
            LOGGER.info("noEmailConfig");
            pushProcess.setZipFileLimit(30 * 1024 * 1024);
            return;
        }
        // With attachment sending on, the limit is mail_attachement_size in megabytes, accepted
        // only from 1 to 10. For example, 5 gives 5 * 1024 * 1024 = 5242880 bytes, while 0 or 15
        // fall to the 10 MB cap. Otherwise 30 MB applies.
        if (emailObject.getBoolean("attachementsend")) {
            int size = (Integer) SystemParameterHelper.getInvsmParameterValue(org, "mail_attachement_size");
            if (size <= 10 && size > 0) {
                pushProcess.setZipFileLimit(size * 1024 * 1024);
            } else {
                pushProcess.setZipFileLimit(10 * 1024 * 1024);
            }
            LOGGER.info("attachementsend");
            pushProcess.setSendAttachement(true);
        } else {
            LOGGER.info("noEmailConfigattachementsend");
            pushProcess.setZipFileLimit(30 * 1024 * 1024);
        }
    }

    /**
     * Dispatches by task type: 1 queries missing URLs, 2 downloads one invoice's files, 3 zips and
     * mails all batches. When pushProcess reports errors, the send is skipped entirely, so nothing
     * is marked sent and the group's records stay pending for a later run.
     */
    private void excutePushTask(Map<Object, DynamicObject> needUpdateInvoicesMap, InvoicePushTaskDTO task, Map<Object, DynamicObject> invoicePkMap, PushProcessDTO pushProcess) {
        String taskType = task.getTaskType();
        switch (taskType) {
            case "1":
                this.queryUrl(needUpdateInvoicesMap, task, invoicePkMap, pushProcess);
                break;
            case "2":
                this.downloadFile(task, invoicePkMap, pushProcess);
                break;
            case "3":
                if (pushProcess.getErrorCount() > 0) {
                    return;
                }
                this.zipFileAndSend(task, pushProcess, invoicePkMap);
                break;
            default:
                break;
        }
    }

    /**
     * 查询下载发票的url
     *
     * @param needUpdateInvoicesMap
     * @param task                  任务
     * @param invoicePkMap          要执行发票的数据
     * @param pushProcess
     */
    private void queryUrl(Map<Object, DynamicObject> needUpdateInvoicesMap, InvoicePushTaskDTO task, Map<Object, DynamicObject> invoicePkMap, PushProcessDTO pushProcess) {
        // Taking the invoice from invoicePkMap means the URL set here is the one the following
        // download task reads.
        Object invoicePk = task.getInvoicePk();
        DynamicObject invoice = invoicePkMap.get(invoicePk);

        // 查下载地址
        String fileTypeStr = task.getTaskParam();
        String[] array = fileTypeStr.split(",");
        for (String s : array) {
            // A type named file is treated as ofd, which stores its URL in fileurl through
            // getFieldKey.
            if ("file".equals(s)) {
                s = "ofd";
            }
            int fileType = this.getFileType(s);
            // Unknown type names map to 0 and are skipped without a query.
            if (0 != fileType) {
                String fieldKey = getFieldKey(s);
                String url = null;
                try {
                    url = InvoiceQueryControl.queryUrl(invoice, fileType);
                } catch (KDBizException e) {
                    // Only a "not found" error is tolerated: the invoice number is recorded for
                    // that type and the field is set to null. Any other business error propagates
                    // and stops the group's remaining tasks.
                    if (!String.valueOf(e.getMessage()).contains("未查询到")) {
                        throw e;
                    }
                    pushProcess.addNoUrlInvoiceNo(s, invoice.getString("invoiceno"));
                }
                invoice.set(fieldKey, url);
            }
        }

        // 无论是下载成功还是没有查询到发票，都更新发票状态，防止每次都要下载
        invoice.set("ofdstatus", "1");
        // Collected here and saved in one update after all tasks, in downAndSendEmial.
        needUpdateInvoicesMap.put(invoice.getPkValue(), invoice);
    }

    /**
     * Maps a type name, ignoring case, to the code passed to InvoiceQueryControl.queryUrl: xml 3,
     * pdf 2, ofd 1, anything else 0.
     */
    private int getFileType(String s) {
        if ("xml".equalsIgnoreCase(s)) {
            // 下载xml
            return 3;
        } else if ("pdf".equalsIgnoreCase(s)) {
            //  下载pdf
            return 2;
        } else if ("ofd".equalsIgnoreCase(s)) {
            //  下载ofd
            return 1;
        }
        return 0;
    }

    /**
     * Field holding the URL for a type: xml and pdf have their own fields, and every other name,
     * ofd included, uses fileurl.
     */
    private String getFieldKey(String s) {
        if ("xml".equalsIgnoreCase(s)) {
            // 下载xml
            return "xmlfileurl";
        } else if ("pdf".equalsIgnoreCase(s)) {
            //  下载pdf
            return "pdffileurl";
        }
        return "fileurl";
    }

    /**
     * 删除已经发送的文件
     *
     * @param pushProcess
     */
    private void deleteFileAndDirectory(PushProcessDTO pushProcess) {
        // Only batches marked used are removed. Folders are emptied first because File.delete
        // cannot remove a non-empty directory. Each batch has its own try, so one failed delete
        // does not leave the rest behind.
        Set<String> usedBatchNo = pushProcess.getUsedBatchNo();
        String[] orderNoArray = usedBatchNo.toArray(new String[0]);
        for (String orderNo : orderNoArray) {
            try {
                File file = new File(BASE_TEMP_DIRECTORY + File.separator + orderNo);
                if (file.exists() && file.isDirectory()) {
                    FileUtils.cleanDirectory(file);
                    if (file.exists()) {
                        boolean delete = file.delete();
                        LOGGER.info(String.format("目录:%s删除%s", orderNo, delete));
                    }
                }
                File zipFile = new File(BASE_TEMP_DIRECTORY + File.separator + orderNo + ".zip");
                if (zipFile.exists()) {
                    boolean delete = zipFile.delete();
                    LOGGER.info(String.format("压缩包:%s删除成功,%s", orderNo, delete));
                }
            } catch (Exception e) {
                LOGGER.error(e.getMessage(), e);
            }
        }
    }

    /**
     * For every used batch, the folder is zipped, the zip uploaded, its link or attachment mailed
     * to the group's address, and that batch's invoices and mail records marked sent. A failure
     * throws and ends the loop, so batches already mailed stay marked while later ones remain
     * pending.
     */
    private void zipFileAndSend(InvoicePushTaskDTO task, PushProcessDTO pushProcess, Map<Object, DynamicObject> invoicePkMap) {
        String[] orderNos = pushProcess.getUsedBatchNo().toArray(new String[0]);
        for (String orderNo : orderNos) {
            try {
                ZipUtils.fileToZip(new File(BASE_TEMP_DIRECTORY + File.separator + orderNo), BASE_TEMP_DIRECTORY + File.separator + orderNo + ".zip");
            } catch (Exception e) {
                LOGGER.error(e.getMessage(), e);
                throw new KDBizException(ResManager.loadKDString("压缩发票文件失败", "PushInvoiceTask_13", "imc-sim-formplugin"));
            }
            // The zip is looked up on disk because fileToZip is given only a target path.
            File zipFile = new File(BASE_TEMP_DIRECTORY + File.separator + orderNo + ".zip");
            if (!zipFile.exists()) {
                throw new KDBizException(ResManager.loadKDString("未找到下载的zip文件", "PushInvoiceTask_14", "imc-sim-formplugin"));
            }
            String uploadZipFileUrl = this.uploadFile(zipFile);
            String email = task.getEmail();
            LOGGER.info("email:" + email);

            // 发票列表附件
            Map<String, Set<Object>> orderMap = pushProcess.getOrderNoInovicePkListMap();
            // The invoices filed in this batch by addOrderNoMap; they make up the invoice table in
            // the mail body.
            Set<Object> invoicePks = orderMap.get(orderNo);
            ArrayList<DynamicObject> invoiceList = new ArrayList<>();
            for (Object invoicePk : invoicePks) {
                DynamicObject invoice = invoicePkMap.get(invoicePk);
                invoiceList.add(invoice);
            }
            this.sendEmail(uploadZipFileUrl, email, invoiceList, pushProcess.isSendAttachement());
            // Marking happens per batch, right after that batch is sent.
            this.markInvoicesSendSuccess(invoiceList);
            this.markMailTimingSendSuccess(invoiceList);
        }
    }

    /**
     * 将发送成功的发票标记为已发送(自动发送邮箱成功)
     *
     * @param invoiceList
     */
    private void markInvoicesSendSuccess(ArrayList<DynamicObject> invoiceList) {
        // Sets each invoice's own push status to the success code and saves the whole list in one
        // update.
        for (DynamicObject invoice : invoiceList) {
            invoice.set("pushstatus", PushStatusEnum.success.getCode());
        }
        ImcSaveServiceHelper.update(invoiceList);
    }

    /**
     * Reloads every mail-timing record pointing at each invoice, whatever its status, and sets
     * pushstatus to 1 so execute's filter on 0 skips them. An invoice with several records gets
     * all of them marked.
     */
    private void markMailTimingSendSuccess(ArrayList<DynamicObject> invoiceList) {
        List<DynamicObject> mailTimingList = new ArrayList<>();
        for (DynamicObject invoice : invoiceList) {
            QFilter qFilter = new QFilter("invoiceid", "=", invoice.getPkValue());
            DynamicObject[] mailTimings = BusinessDataServiceHelper.load(InvoiceMailTimingHelper.tabId, "id,pushstatus", qFilter.toArray());
            for (DynamicObject mailTiming : mailTimings) {
                mailTiming.set("pushstatus", "1");
                mailTimingList.add(mailTiming);
            }
        }
        ImcSaveServiceHelper.update(mailTimingList);
    }

    public void sendEmail(String uploadZipFileUrl, String emails, ArrayList<DynamicObject> dynamicObjects, boolean isSendAttachement) {
        // Each semicolon-separated address gets its own send with the same content; an exception
        // on one address stops the remaining ones.
        String[] emailArray = emails.split(";");
        // The first invoice decides the mail setting and fills the title and body placeholders,
        // while the table lists every invoice passed in.
        DynamicObject invoice = dynamicObjects.get(0);
        String emailPk = SendMsgEmailService.matchMailSettingByInvoice(invoice);
        if (StringUtils.isBlank(emailPk)) {
            throw new KDBizException("未找到匹配的邮箱设置");
        }
        DynamicObject emailObject = BusinessDataServiceHelper.loadSingle(Long.parseLong(emailPk), "bdm_mail");
        // 1.匹配管理员邮箱 2.匹配租户自定义邮箱
        String sendOption = emailObject.getString("sendinvoiceoption");
        boolean isSelfEmail = sendOption.equals(MailSettingConstant.SendInvoiceOption.CUSTOM_MAIL.getValue());
        // 1.默认模板 2.自定义样式
        String template = emailObject.getString("mailtempoption");
        boolean isCustomStyle = template.equals(MailSettingConstant.MailTempOption.CUSTOM_STYLE.getValue());
        // 邮件正文
        String emailBody = emailObject.getString("multimailbody_tag");
        // 邮件标题
        String multiTitle = emailObject.getString("multimailtitle");
        String multiFields = emailObject.getString("multifields");
        if (StringUtils.isBlank(multiFields)) {
            multiFields = String.join(",", "buyername", "totalamount", "invoicecode", "invoiceno", "issuetime");
        }
        // There are three paths. A custom sender with custom style and both body and title set
        // uses the template. A custom sender with default style builds default content. Everything
        // else goes through SendMsgEmailService.sendEmailZip, including custom style with a blank
        // body or title.
        for (String s : emailArray) {
            try {
                if (isSelfEmail && StringUtils.isNotBlank(emailBody) && StringUtils.isNotBlank(multiTitle) && isCustomStyle) {
                    String invoiceList = "[发票列表]";
                    String invoiceListTemp = MailSettingHelper.generateContentTable(multiFields, dynamicObjects, MailSettingHelper.selectMap);
                    // The invoice-list placeholder becomes a table of the fields in multiFields,
                    // which defaults to buyer name, amount, code, number and issue time.
                    emailBody = MailSettingHelper.replacceKey2Value(emailBody, invoiceList, invoiceListTemp);
                    LOGGER.info("emailBody:" + emailBody);
                    // The link placeholder is stored HTML-escaped in the template, so it is
                    // matched with &amp; rather than a bare ampersand.
                    emailBody = MailSettingHelper.replacceKey2Value(emailBody, "[&amp;zip文件下载地址&amp;]", uploadZipFileUrl);
                    String emailContent = MailSettingHelper.replacePlaceholder(emailBody, invoice, Boolean.FALSE);
                    LOGGER.info("emailBody:" + emailContent);

                    String emailTitle = MailSettingHelper.replacePlaceholder(multiTitle, invoice, Boolean.TRUE);
                    if (StringUtils.isBlank(emailTitle)) {
                        // Fallback title when placeholder replacement leaves it blank.
                        emailTitle = "【示例票据平台】您申请的发票数据已送达";
                    }

                    this.sendCustomEmail(uploadZipFileUrl, isSendAttachement, emailObject, emailContent, s, emailTitle);
                } else if (isSelfEmail && !isCustomStyle) {
                    emailBody = MailSettingHelper.generateDefaultContent(dynamicObjects);
                    emailBody = MailSettingHelper.replacceKey2Value(emailBody, "[&amp;zip文件下载地址&amp;]", uploadZipFileUrl);

                    String emailTitle = "【示例票据平台】您申请的发票数据已送达";
                    this.sendCustomEmail(uploadZipFileUrl, isSendAttachement, emailObject, emailBody, s, emailTitle);
                } else {
                    SendMsgEmailService.sendEmailZip(s, uploadZipFileUrl, dynamicObjects, isSendAttachement);
                }
            } catch (KDBizException e) {
                throw e;
            } catch (Exception e) {
                LOGGER.error(e.getMessage(), e);
                throw new KDBizException(e.getMessage());
            }
        }
    }

    /**
     * With attachments, the uploaded zip URL is attached under a fixed file name; otherwise only
     * the body is sent. Any response code other than success becomes a KDBizException carrying the
     * response's error message.
     */
    private void sendCustomEmail(String uploadZipFileUrl, boolean isSendAttachement, DynamicObject emailObject, String emailBody, String s, String emailTitle) {
        MsgResponse msgResponse;
        if (isSendAttachement) {
            Map<String, String> attachedMap = new HashMap<>();
            attachedMap.put(uploadZipFileUrl, "发票压缩包.zip");
            msgResponse = SendMsgEmailService.sendAttachementEmailBySelf(s, emailTitle, emailBody, attachedMap, emailObject);
        } else {
            msgResponse = SendMsgEmailService.sendEmailBySelf(emailBody, s, emailObject, emailTitle);
        }

        if (!ErrorType.SUCCESS.getCode().equals(msgResponse.getErrorCode())) {
            throw new KDBizException(msgResponse.getErrorMsg());
        }
    }

    /**
     * Uploads the zip to the document service and returns originalUrl from the response's data
     * object; that URL is the link or attachment used in the mail.
     */
    private String uploadFile(File zipFile) {

        Map<String, String> awsConfigMap = ImcConfigUtil.getValue("dim_imc_config_fpy");
        // 只记录配置项名称，不记录密钥等配置值
        LOGGER.info("获取aws配置信息" + SerializationUtils.toJsonString(null == awsConfigMap ? null : awsConfigMap.keySet()));
        // Each credential is read under either of two config key names.
        String clientId = ImcConfigUtil.getValue(awsConfigMap, new String[]{"clientid", "dim_imc_config_fpy_clientid"});
        String clientSecret = ImcConfigUtil.getValue(awsConfigMap, new String[]{"clientsecret", "dim_imc_config_fpy_clientsecret"});

        BufferedInputStream is = null;
        try {
            AwsFpyService awsFpyService = AwsFpyService.newInstance();

            String accessToken = awsFpyService.getAccessToken(clientId, clientSecret);

            // The access token goes in the query string, and GCM is requested as the encryption
            // type.
            String url = awsFpyService.getBaseUrl() + UPLOAD_ZIP_URL + "?access_token=" + accessToken + "&encry_type=GCM";


            String proxy = awsFpyService.getProxy();
            is = new BufferedInputStream(new FileInputStream(zipFile));
            // The uploaded file is named invoice_ followed by the current time in the
            // yyyyMMddHHmmss pattern.
            String dateStr = DateUtils.format(new Date(), "yyyyMMddHHmmss");
            HashMap<String, String> headers = new HashMap<>();
            headers.put("client-platform", "common");
            JSONObject uploadResult = HttpUtil.uploadZipFile(url, proxy, is, "invoice_" + dateStr + ".zip", headers, clientId);
            JSONObject json = uploadResult.getJSONObject("data");
            return json.getString("originalUrl");
        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
            throw new KDBizException(String.format(ResManager.loadKDString("上传发票文件压缩包失败:%s", "PushInvoiceTask_16", "imc-sim-formplugin"), e.getMessage()));
        } finally {
            // The file stream is closed whether or not the upload succeeds; a close error is
            // ignored.
            if (null != is) {
                try {
                    is.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    /**
     * Downloads one invoice's files into the current batch folder, choosing between URL downloads
     * and the issuing service by invoice type.
     */
    private void downloadFile(InvoicePushTaskDTO task, Map<Object, DynamicObject> invoicePkMap, PushProcessDTO pushProcess) {
        Object invoicePk = task.getInvoicePk();
        DynamicObject invoice = invoicePkMap.get(invoicePk);

        String invoiceOrderNo = invoice.getString("orderno");
        String invoiceType = invoice.getString("invoicetype");
        // Electronic invoices fetch pdf first. Only pdf may move to a new batch
        // (recordSizeAndBatchNo), so the ofd and xml that follow land in the same batch as their
        // pdf.
        if (InvoiceUtils.isAllEInvoice(invoiceType)) {
            // 电票
            this.downloadFile(invoice, invoice.getString("pdffileurl"), FileType.PDF.getFileExtension(), pushProcess);
            this.downloadFile(invoice, invoice.getString("fileurl"), FileType.OFD.getFileExtension(), pushProcess);
            this.downloadFile(invoice, invoice.getString("xmlfileurl"), FileType.XML.getFileExtension(), pushProcess);
        } else {
            // Other invoices fetch one layout file from the issuing service by order number. It is
            // stored as ofd when the issuing device is an ofd device, and as pdf otherwise.
            String issueSource = invoice.getString("issuesource");
            JSONArray orderNoJson = DownLoadCenterHelper.getOrderNoJson(invoiceOrderNo);
            String ismcFileType = DeviceHelper.isOfdDevice(issueSource) ? OFD : PDF;
            byte[] bytes;
            int fileSize;
            try {
                // 下载ismc的版式文件
                bytes = reGetFileBytesFromIsmc(orderNoJson, 2);
                fileSize = bytes.length;
                // Under 1000 bytes counts as failed, which covers the empty array returned when
                // both tries fail. The invoice number is recorded as a download error and nothing
                // is written.
                if (fileSize < 1000) {
                    throw new KDBizException(String.format(ResManager.loadKDString("发票：%s下载的文件大小异常", "PushInvoiceTask_17", "imc-sim-formplugin"), invoice.getString("invoiceno")));
                }
            } catch (Exception e) {
                pushProcess.addDownloadErrorInvoiceNo(ismcFileType, invoice.getString("invoiceno"));
                LOGGER.error(e.getMessage(), e);
                return;
            }

            // Chooses the batch and counts the size; the lines after it file the invoice under
            // that batch and mark the batch used.
            this.resetBatchNoAndSize(pushProcess, fileSize);
            this.addOrderNoMap(invoice, pushProcess);
            pushProcess.getUsedBatchNo().add(pushProcess.getCurrentBatchNo());
            pushProcess.setCurrentTotalSize(pushProcess.getCurrentTotalSize() + fileSize);
            String fileFullName;
            if (DeviceHelper.isOfdDevice(issueSource)) {
                // 税控盘ofd
                this.createDirectory(pushProcess.getCurrentBatchNo(), OFD);
                fileFullName = this.getFileFullName(invoice, pushProcess.getCurrentBatchNo(), FileType.OFD.getFileExtension());
            } else {
                // 税控盘pdf
                this.createDirectory(pushProcess.getCurrentBatchNo(), PDF);
                fileFullName = this.getFileFullName(invoice, pushProcess.getCurrentBatchNo(), FileType.PDF.getFileExtension());
            }

            this.write2File(new ByteArrayInputStream(bytes), fileFullName);
        }
    }

    /**
     * Example with a 10 MB limit of 10485760 bytes: a running size of 9000000 plus a 2000000-byte
     * file gives 11000000. That passes the limit, so the batch switches to the task's fresh temp
     * number and the running size resets to 2000000. A 1000000-byte file would instead stay on the
     * last used batch, bringing the total to 10000000.
     */
    private void resetBatchNoAndSize(PushProcessDTO pushProcess, int fileSize) {
        if (pushProcess.getCurrentTotalSize() + fileSize > pushProcess.getZipFileLimit()) {
            pushProcess.setCurrentBatchNo(pushProcess.getTempBatchNo());
            pushProcess.setLastUsedBatchNo(pushProcess.getCurrentBatchNo());
            pushProcess.setCurrentTotalSize(fileSize);
        } else {
            pushProcess.setCurrentBatchNo(pushProcess.getLastUsedBatchNo());
            pushProcess.setCurrentTotalSize(fileSize + pushProcess.getCurrentTotalSize());
        }
    }

    /**
     * Each try uses a new random request id. A result over 1000 bytes is returned at once;
     * otherwise the method waits and retries. After retryTime tries it returns an empty array,
     * which the caller treats as too small. Exceptions from the service are not caught here.
     */
    private byte[] reGetFileBytesFromIsmc(JSONArray orderNoJson, int retryTime) throws Exception {
        for (int i = 0; i < retryTime; i++) {
            String uuid = java.util.UUID.randomUUID().toString();
            InputStream is = DownLoadCenterHelper.getFileFromIsmc(uuid, orderNoJson);
            byte[] bytes = streamToByteArray(is);
            if (null != bytes && bytes.length > 1000) {
                return bytes;
            }
            this.sleep();
        }
        return new byte[0];
    }

    /**
     * Fetches one file of an electronic invoice by URL and writes it into the current batch.
     */
    private void downloadFile(DynamicObject invoice, String ofdUrl, String fileType, PushProcessDTO pushProcess) {
        // A blank URL downloads nothing, but still pins the current batch to the last used one,
        // creates its folders and marks it used, so that batch is zipped even if it holds no
        // files.
        if (StringUtils.isBlank(ofdUrl)) {
            pushProcess.setCurrentBatchNo(pushProcess.getLastUsedBatchNo());
            this.createDirectory(pushProcess.getCurrentBatchNo(), OFD, PDF, XML);
            pushProcess.getUsedBatchNo().add(pushProcess.getCurrentBatchNo());
            return;
        }

        byte[] fileByteArray = reGetFileInputStream(ofdUrl, 2);
        int fileLength;

        if (null == fileByteArray) {
            fileLength = 0;
        } else {
            fileLength = fileByteArray.length;
        }

        // Size checks apply only while the downloadSizeCheck config value is blank: pdf and ofd
        // under 1800 bytes, and any file under 700 bytes, count as failed. Example: a 1500-byte
        // ofd fails, an 800-byte xml passes and a 600-byte xml fails.
        if (StringUtils.isBlank(ImcConfigUtil.getValue("downloadSizeCheck", "downloadSizeCheck"))) {
            LOGGER.info(String.format("%s的文件大小：%s", fileType, fileLength));
            if (!FileType.XML.getFileExtension().equals(fileType) && fileLength < 1800) {
                pushProcess.addDownloadErrorInvoiceNo(fileType, invoice.getString("invoiceno"));
                return;
            }
            if (fileLength < 700) {
                pushProcess.addDownloadErrorInvoiceNo(fileType, invoice.getString("invoiceno"));
                return;
            }
        }

        // Sizes are counted first, so the batch is chosen before the folder and file name are
        // built from it.
        this.recordSizeAndBatchNo(fileType, pushProcess, fileLength);
        this.addOrderNoMap(invoice, pushProcess);
        this.createDirectory(pushProcess.getCurrentBatchNo(), OFD, PDF, XML);
        String fullName = this.getFileFullName(invoice, pushProcess.getCurrentBatchNo(), fileType);
        // zip文件
        if ("xml".equals(fileType)) {
            fullName = fullName.substring(0, fullName.length() - 3) + "zip";
        }
        // Bytes are null only when the size check is off and both tries failed; then no file is
        // written, but the invoice is still filed under the batch.
        if (null != fileByteArray) {
            this.write2File(new ByteArrayInputStream(fileByteArray), fullName);
        }
    }

    /**
     * Only pdf may open a new batch, through resetBatchNoAndSize. Ofd and xml just add to the
     * running size, even if that passes the limit.
     */
    private void recordSizeAndBatchNo(String fileType, PushProcessDTO pushProcess, int fileLength) {
        if (FileType.PDF.getFileExtension().equals(fileType)) {
            this.resetBatchNoAndSize(pushProcess, fileLength);
        } else {
            // ofd、xml加上大小
            pushProcess.setCurrentTotalSize(fileLength + pushProcess.getCurrentTotalSize());
        }
    }

    /**
     * Unlike reGetFileBytesFromIsmc, this returns the last try's result even when it is small or
     * null, leaving the size decision to the caller.
     */
    private byte[] reGetFileInputStream(String ofdUrl, int retryTime) {
        byte[] bytes = null;
        for (int i = 0; i < retryTime; i++) {
            bytes = this.getBytesFromUrl(ofdUrl);
            if (null != bytes && bytes.length > 1000) {
                return bytes;
            }
            this.sleep();
        }
        return bytes;
    }

    /**
     * Fixed 30 ms pause between retries; an interrupt is swallowed and the retry continues.
     */
    private void sleep() {
        try {
            Thread.sleep(30L);
        } catch (InterruptedException ignored) {
        }
    }

    /**
     * Returns null on any failure, so the retry loop tries again instead of aborting.
     */
    private byte[] getBytesFromUrl(String ofdUrl) {
        try {
            InputStream is1 = DownLoadCenterHelper.getInputStream(ofdUrl);
            return streamToByteArray(is1);
        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
            return null;
        }
    }

    /**
     * 将发票记入当前批次号，并标记该批次号已使用
     *
     * @param invoice
     * @param pushProcess
     */
    private void addOrderNoMap(DynamicObject invoice, PushProcessDTO pushProcess) {
        // Maps batch numbers to invoice keys. A set is used, so an invoice whose pdf, ofd and xml
        // all go into one batch appears once in that batch's mail.
        Map<String, Set<Object>> orderNoMap = pushProcess.getOrderNoInovicePkListMap();
        Set<Object> invoicePks = orderNoMap.computeIfAbsent(pushProcess.getCurrentBatchNo(), k -> new HashSet<>());
        invoicePks.add(invoice.getPkValue());
        pushProcess.getUsedBatchNo().add(pushProcess.getCurrentBatchNo());
    }

    /**
     * 将InputStream读取为字节数组，读取后关闭输入流
     *
     * @param is
     * @return
     * @throws Exception
     */
    private static byte[] streamToByteArray(InputStream is) throws Exception {

        // Reads in 1 KB chunks until end of stream; the input is closed in finally whether reading
        // succeeds or fails.
        try (ByteArrayOutputStream bos = new ByteArrayOutputStream()) {
            byte[] b = new byte[1024];
            int len;
            while ((len = is.read(b)) != -1) {
                bos.write(b, 0, len);
            }
            return bos.toByteArray();
        } finally {
            if (null != is) {
                is.close();
            }
        }
    }


    /**
     * 生成发票文件的完整路径，目录不存在时创建
     *
     * @param invoice
     * @param batchNo
     * @param fileType
     * @return
     */
    private String getFileFullName(DynamicObject invoice, String batchNo, String fileType) {
        // Path shape is imcsimpushinvoice/<batch>/<type>/<invoiceno>.<type>, so two files with the
        // same invoice number and type in one batch share a path.
        String baseDirectory = BASE_TEMP_DIRECTORY + File.separator + batchNo + File.separator + fileType;
        File file = new File(baseDirectory);
        if (!file.exists()) {
            boolean isSuccess = file.mkdirs();
            LOGGER.info("" + isSuccess);
        }
        String invoiceNo = invoice.getString("invoiceno");
        String invoiceFileName = invoiceNo + "." + fileType;
        return baseDirectory + File.separator + invoiceFileName;
    }

    /**
     * 讲输入流保存为文件
     *
     * @param input
     * @param fileFullName
     */
    private void write2File(InputStream input, String fileFullName) {
        BufferedInputStream in = null;
        BufferedOutputStream out = null;
        try {
            File file = new File(fileFullName);
            // An existing file is overwritten, since FileOutputStream truncates it on open.
            if (!file.exists()) {
                boolean isSuccess = file.createNewFile();
                LOGGER.info("" + isSuccess);
            }
            in = new BufferedInputStream(input);
            out = new BufferedOutputStream(new FileOutputStream(fileFullName));
            int len;
            byte[] b = new byte[1024];
            while ((len = in.read(b)) != -1) {
                out.write(b, 0, len);
            }
        } catch (Exception e) {
            // Copy failures become KDBizException, which stops the group's task loop. Each stream
            // is closed in its own try, so one close error does not skip the others.
            LOGGER.error(e.getMessage(), e);
            throw new KDBizException(e.getMessage());
        } finally {
            try {
                if (null != in) {
                    in.close();
                }
            } catch (IOException e) {
                LOGGER.error(e.getMessage(), e);
            }
            try {
                if (null != out) {
                    out.close();
                }
            } catch (IOException e) {
                LOGGER.error(e.getMessage(), e);
            }
            try {
                if (null != input) {
                    input.close();
                }
            } catch (IOException e) {
                LOGGER.error(e.getMessage(), e);
            }
        }
    }


    /**
     * 创建批次号文件夹
     *
     * @param orderNo
     */
    private void createDirectory(String orderNo, String... types) {
        // Creates the batch folder and one subfolder per given type, leaving existing folders
        // untouched.
        File file = new File(BASE_TEMP_DIRECTORY + File.separator + orderNo);
        if (!file.exists()) {
            file.mkdirs();
        }
        for (String type : types) {
            File ofdDirectory = new File(BASE_TEMP_DIRECTORY + File.separator + orderNo + File.separator + type);
            if (!ofdDirectory.exists()) {
                ofdDirectory.mkdir();
            }
        }
    }
}
