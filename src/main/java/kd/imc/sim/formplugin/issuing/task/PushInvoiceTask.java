/*
 * Collects invoice files and sends them to recipients by email as a background job. dispatchTask
 * turns a list of InvoicePushTaskDTO into a JSON "request" job parameter. execute parses that
 * list, loads every invoice it references and runs the tasks in list order, routing each by its
 * task type: "1" resolves file URLs, "2" downloads files into batch directories under a relative
 * temp folder, "3" zips, uploads and emails each batch, and "4" emails one invoice directly. A
 * shared PushProcessDTO carries batch numbers, the running size, error lists and the
 * batch-to-invoice map between steps, and type 3 and 4 tasks are skipped once it reports a nonzero
 * error count. At the end, changed invoices are saved, temp files are deleted and a success flag
 * with a message is returned as custom data.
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
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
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
import kd.imc.bdm.common.util.HttpUtil;
import kd.imc.bdm.common.util.ImcConfigUtil;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.bdm.common.util.PropertieUtil;
import kd.imc.bdm.common.util.SendMsgEmailService;
import kd.imc.bdm.common.util.ZipUtils;
import kd.imc.sim.formplugin.issuing.InvoiceQueryListPlugin;
import kd.imc.sim.formplugin.issuing.control.InvoiceQueryControl;
import kd.imc.sim.untrans.SimFormPluginConstellationUntrans;

import org.apache.commons.io.FileUtils;

/**
 * Class named by dispatchTask for the scheduler, which calls execute with the job params. It keeps
 * no instance state: all per-run state lives in local maps and in the PushProcessDTO passed from
 * method to method.
 */
public class PushInvoiceTask extends AbstractTask implements SimFormPluginConstellationUntrans {

    private static Log logger = LogFactory.getLog(PushInvoiceTask.class);
    /**
     * Names of the per-type subdirectories created inside each batch directory; they also choose
     * the error category for non-all-electronic downloads.
     */
    private static String OFD = "ofd";
    private static String PDF = "pdf";
    private static String XML = "xml";

    /**
     * Relative path, so it resolves against the process working directory. Each batch gets a
     * subdirectory here and a sibling "<batchNo>.zip".
     */
    private static String BASE_TEMP_DIRECTORY = "imcsimpushinvoice";
    /**
     * Appended to the AwsFpyService base URL; uploadFile then adds the token and encryption query
     * parameters.
     */
    private static String UPLOAD_ZIP_URL = "/doc/api/file/upload";


    /**
     * Builds a realtime job that runs as the current user with a 600 timeout and may go to the
     * background. The close callback with action "dispatchTask" hands the result back to the
     * plugin. The whole task list travels as one JSON string, which execute parses back with the
     * same DTO type.
     */
    public static void dispatchTask(InvoiceQueryListPlugin plugin, List<InvoicePushTaskDTO> totalTask) {
        JobInfo jobInfo = new JobInfo();
        jobInfo.setAppId(plugin.getView().getFormShowParameter().getAppId());
        jobInfo.setJobType(JobType.REALTIME);
        jobInfo.setName(ResManager.loadKDString("发票文件推送", "PushInvoiceTask_0", "imc-sim-formplugin"));
        jobInfo.setId(UUID.randomUUID().toString());
        jobInfo.setTaskClassname(PushInvoiceTask.class.getName());
        // The current user id must be a numeric string, otherwise parseLong throws before the job
        // is dispatched.
        jobInfo.setRunByUserId(Long.parseLong(RequestContext.get().getUserId()));
        Map<String, Object> params = new HashMap<>();
        params.put("request", JSONObject.toJSONString(totalTask));
        jobInfo.setParams(params);
        JobFormInfo jobFormInfo = new JobFormInfo(jobInfo);
        jobFormInfo.setCloseCallBack(new CloseCallBack(plugin, "dispatchTask"));
        jobFormInfo.setCanBackground(true);
        jobFormInfo.setTimeout(600);
        JobForm.dispatch(jobFormInfo, plugin.getView());
    }

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        // Returned through feedbackCustomdata with two keys: "success" (Boolean) and "errMsg"
        // (String).
        Map<String, Object> result = new HashMap<>();
        // 初始化修改的发票数据
        Map<Object, DynamicObject> needUpdateInvoicesMap = new HashMap<>();
        // 查询所有需要的发票
        Map<Object, DynamicObject> invoicePkMap = new HashMap<>();
        List<InvoicePushTaskDTO> task = null;
        // 初始化基本环境数据
        PushProcessDTO pushProcess = new PushProcessDTO();
        try {
            feedbackProgress(0, ResManager.loadKDString("开始进行发票推送", "PushInvoiceTask_1", "imc-sim-formplugin"), null);
            logger.info("PushInvoiceTaskStart");
            task = JSONArray.parseArray((String) map.get("request"),
                    InvoicePushTaskDTO.class);
            int totalTask = task.size();
            // Every loaded invoice starts with pushstatus set to failed, so an invoice that no
            // later step marks as success is saved as failed whenever it is saved.
            invoicePkMap = getAllInvoices(task);
            // 获取邮箱和发送配置
            getZipFileLimit(invoicePkMap, pushProcess);
            logger.info("isSendAttachement:" + pushProcess.isSendAttachement());

            for (int i = 0; i < task.size(); i++) {
                InvoicePushTaskDTO pushTask = task.get(i);
                // A fresh batch number is generated per task but kept only as the temp number; it
                // becomes the current batch only when resetBatchNoAndSize has to open a new batch,
                // so a task can open at most one new batch.
                String orderNo = kd.imc.bdm.common.util.UUID.randomUUID();
                pushProcess.setTempBatchNo(orderNo);
                // The first task seeds the last used batch, so the first download goes into that
                // first generated number instead of a blank one.
                if (StringUtils.isBlank(pushProcess.getLastUsedBatchNo())) {
                    pushProcess.setLastUsedBatchNo(orderNo);
                }
                // Any exception thrown by a task leaves the loop, so the remaining tasks do not
                // run; the catches below turn it into the failure result.
                excutePushTask(needUpdateInvoicesMap, pushTask, invoicePkMap, pushProcess);
                // 每完成一个任务反馈一次进度
                int progress = (i + 1) * 100 / totalTask;
                String desc = ResManager.loadKDString("推送中", "PushInvoiceTask_2", "imc-sim-formplugin");
                feedbackProgress(progress, desc, new HashMap<>());
            }
            result.put("success", Boolean.TRUE);
            result.put("errMsg", ResManager.loadKDString("推送成功", "PushInvoiceTask_3", "imc-sim-formplugin"));
        } catch (MsgException e) {
            logger.error("dealPushInvoiceTask" + e.getMessage(), e);
            result.put("success", Boolean.FALSE);
            // MsgException carries its text in getErrorMsg, which is used here instead of
            // getMessage.
            result.put("errMsg", e.getErrorMsg());
        } catch (Exception e) {
            logger.error("dealPushInvoiceTask" + e.getMessage(), e);
            result.put("success", Boolean.FALSE);
            result.put("errMsg", e.getMessage());
        }

        // Recorded missing-URL or download errors override a success result even when no exception
        // was thrown, and replace the message with the per-file-type error listing.
        if (pushProcess.getErrorCount() > 0) {
            String errorMsg = getErrorMsg(pushProcess);
            result.put("success", Boolean.FALSE);
            result.put("errMsg", errorMsg);
        }

        // 保存数据
        if (needUpdateInvoicesMap.size() > 0) {
            // Only invoices that queryUrl put in this map are saved here, and this also runs after
            // a failure, so resolved URLs persist. They are the same objects as in invoicePkMap,
            // so pushstatus changes made by later steps are saved with them.
            ArrayList<DynamicObject> list = new ArrayList<>(needUpdateInvoicesMap.values());
            ImcSaveServiceHelper.update(list);
        }

        // 删除生成的中间产物
        deleteFileAndDirectory(pushProcess);
        feedbackCustomdata(result);
    }

    /**
     * Only the first entry of invoicePkMap is examined: the loop breaks after one pass, or sooner
     * when no mail setting matches. Its org and matched mail setting decide the limit. With no
     * setting, or when attachments are disabled, the limit is 30 MB. When attachments are enabled,
     * it is the org parameter in MB, clamped to 10 MB. Errors while matching or loading are logged
     * and treated as no setting.
     */
    private void getZipFileLimit(Map<Object, DynamicObject> invoicePkMap, PushProcessDTO pushProcess) {
        int i = 0;
        long org = 0 ;
        DynamicObject emailObject = null;
        for (Map.Entry<Object, DynamicObject> entry : invoicePkMap.entrySet()) {
            i++;
            DynamicObject invoice = entry.getValue();
            org = invoice.getDynamicObject("orgid").getLong("id");
            try {
                String mailSettingPk = SendMsgEmailService.matchMailSettingByInvoice(invoice);

                if (null == mailSettingPk) {
                    break;
                }
                emailObject = BusinessDataServiceHelper.loadSingle(Long.parseLong(mailSettingPk), "bdm_mail");
            } catch (Exception e) {
                logger.info(e.getMessage(), e);
            }

            if (i == 1) {
                break;
            }
        }

        // A null emailObject also comes from an empty invoice map, which skips the loop entirely.
        if (null == emailObject) {
            logger.info("noEmailConfig");
            pushProcess.setZipFileLimit(30 * 1024 * 1024);
            return;
        }


        // 邮箱允许发送附件时，按发票所属组织获取附件大小限制
        if (emailObject.getBoolean("attachementsend")) {
            int parameterValue = (int) SystemParameterHelper.getInvsmParameterValue(org, "mail_attachement_size");
            // Values outside 1..10 fall back to 10 MB. For example, 5 gives 5 * 1024 * 1024 =
            // 5242880 bytes, while 0 or 12 give 10485760.
            if (parameterValue > 10 || parameterValue <= 0) {
                pushProcess.setZipFileLimit(10 * 1024 * 1024);
            } else {
                pushProcess.setZipFileLimit(parameterValue * 1024 * 1024);
            }
            logger.info("attachementsend");
            // Only this branch turns on attachments; in both 30 MB branches the DTO keeps whatever
            // default it has.
            pushProcess.setSendAttachement(true);
        } else {
            logger.info("noEmailConfigattachementsend");
            pushProcess.setZipFileLimit(30 * 1024 * 1024);
        }

    }

    /**
     * Builds one line per nonempty error list, in a fixed order: missing ofd, pdf and xml URLs
     * first, then ofd, pdf and xml download failures. The xml download line is the only one added
     * without a trailing line separator.
     */
    private String getErrorMsg(PushProcessDTO pushProcess) {
        StringBuilder tipBuilder = new StringBuilder();
        // 查询不到的
        appendErrorDescription(tipBuilder, pushProcess.getNoOfdPathPks(), FileType.OFD.getFileExtension(), ResManager.loadKDString("未查询到", "PushInvoiceTask_4", "imc-sim-formplugin"), "1", true);
        appendErrorDescription(tipBuilder, pushProcess.getNoPdfPathPks(), FileType.PDF.getFileExtension(), ResManager.loadKDString("未查询到", "PushInvoiceTask_4", "imc-sim-formplugin"), "1", true);
        appendErrorDescription(tipBuilder, pushProcess.getNoXmlPathPks(), FileType.XML.getFileExtension(), ResManager.loadKDString("未查询到", "PushInvoiceTask_4", "imc-sim-formplugin"), "1", true);
        // 下载失败的
        appendErrorDescription(tipBuilder, pushProcess.getOfdDownloadErrorPks(), FileType.OFD.getFileExtension(), ResManager.loadKDString("下载", "PushInvoiceTask_5", "imc-sim-formplugin"), "2", true);
        appendErrorDescription(tipBuilder, pushProcess.getPdfDownloadErrorPks(), FileType.PDF.getFileExtension(), ResManager.loadKDString("下载", "PushInvoiceTask_5", "imc-sim-formplugin"), "2", true);
        appendErrorDescription(tipBuilder, pushProcess.getXmlDownloadErrorPks(), FileType.XML.getFileExtension(), ResManager.loadKDString("下载", "PushInvoiceTask_5", "imc-sim-formplugin"), "2", false);
        return tipBuilder.toString();
    }

    /**
     * Empty lists add nothing. Type "1" uses the "address not found" wording and any other type
     * uses the "file failed" wording, each followed by the list items joined by getInvoiceNos.
     */
    private void appendErrorDescription(StringBuilder tipBuilder, List<Object> noOfdPathPks, String fileFormatName, String description, String errorType, boolean addNewLine) {
        if (noOfdPathPks.size() > 0) {
            if ("1".equalsIgnoreCase(errorType)) {
                tipBuilder.append(description).append(fileFormatName)
                        .append(ResManager.loadKDString("地址的发票号码：", "PushInvoiceTask_6", "imc-sim-formplugin"))
                        .append(getInvoiceNos(noOfdPathPks));
            } else {
                tipBuilder.append(description).append(fileFormatName)
                        .append(ResManager.loadKDString("文件失败的发票号码：", "PushInvoiceTask_7", "imc-sim-formplugin"))
                        .append(getInvoiceNos(noOfdPathPks));
            }
            if (addNewLine) {
                tipBuilder.append(System.lineSeparator());
            }
        }
    }

    /**
     * Joins the items with '、' and drops the final separator, e.g. [A, B] gives "A、B". It needs a
     * nonempty list, which appendErrorDescription ensures by checking the size first.
     */
    private String getInvoiceNos(List<Object> invoiceNos) {
        StringBuilder invoiceNoBuilder = new StringBuilder();
        for (Object invoiceNo : invoiceNos) {
            invoiceNoBuilder.append(invoiceNo).append('、');
        }
        String joined = invoiceNoBuilder.toString();
        return joined.substring(0, joined.length() - 1);
    }

    /**
     * Works on an array copy of the used batch numbers. Each batch sits in its own try, so a
     * failure on one batch is logged and the rest are still removed. Batches that never got files
     * have no directory or zip and are passed over by the exists checks.
     */
    private void deleteFileAndDirectory(PushProcessDTO pushProcess) {
        Set<String> usedBatchNo = pushProcess.getUsedBatchNo();
        String[] orderNoArray = usedBatchNo.toArray(new String[0]);
        for (String orderNo : orderNoArray) {
            try {
                // cleanDirectory empties the directory's contents first, because File.delete only
                // removes an empty directory.
                File file = new File(BASE_TEMP_DIRECTORY + File.separator + orderNo);
                if (file.exists() && file.isDirectory()) {
                    FileUtils.cleanDirectory(file);
                    if (file.exists()) {
                        boolean delete = file.delete();
                        logger.info(String.format("目录:%s删除%s", orderNo, delete));
                    }
                }
                File zipFile = new File(BASE_TEMP_DIRECTORY + File.separator + orderNo + ".zip");
                if (zipFile.exists()) {
                    boolean delete = zipFile.delete();
                    logger.info(String.format("压缩包:%s删除成功,%s", orderNo, delete));
                }
            } catch (Exception e) {
                logger.error(e.getMessage(), e);
            }
        }
    }

    /**
     * Loads all referenced invoices in one query over the distinct non-null pks, with every
     * property of sim_vatinvoice, and keys them by primary key for the later lookups by task.
     */
    private Map<Object, DynamicObject> getAllInvoices(List<InvoicePushTaskDTO> task) {

        Set<Object> invoicePkSet = task.stream().map(InvoicePushTaskDTO::getInvoicePk).filter(Objects::nonNull)
                .collect(Collectors.toSet());

        String fields = PropertieUtil.getAllPropertiesSplitByComma("sim_vatinvoice");

        DynamicObject[] allInvoices =
                BusinessDataServiceHelper.load("sim_vatinvoice", fields, new QFilter("id", "in", invoicePkSet.toArray(new Object[0])).toArray());

        HashMap<Object, DynamicObject> invoicePkMap = new HashMap<>();
        for (DynamicObject invoice : allInvoices) {
            invoice.set("pushstatus", PushStatusEnum.failed.getCode());
            invoicePkMap.put(invoice.getPkValue(), invoice);
        }
        return invoicePkMap;
    }

    /**
     * Dispatches on the task type string. A null type makes the switch throw NullPointerException,
     * which execute catches as a general failure. Unknown types do nothing.
     */
    private void excutePushTask(Map<Object, DynamicObject> needUpdateInvoicesMap, InvoicePushTaskDTO task, Map<Object, DynamicObject> invoicePkMap, PushProcessDTO pushProcess) {

        String taskType = task.getTaskType();
        switch (taskType) {
            case "1":
                queryUrl(needUpdateInvoicesMap, task, invoicePkMap, pushProcess);
                break;
            case "2":
                downloadFile(task, invoicePkMap, pushProcess);
                break;
            case "3":
                // 如果part1报错，则部分文件未下载到
                if (pushProcess.getErrorCount() > 0) {
                    return;
                }
                zipFileAndSend(task, pushProcess, invoicePkMap);
                break;
            case "4":
                // 如果part1报错 或者part2报错，则文件未下载到或者net错误，则只更新查询到url的数据，不发送邮件
                if (pushProcess.getErrorCount() > 0) {
                    return;
                }
                // 全部成功，则发送邮件
                // 保存数据
                if (needUpdateInvoicesMap.size() > 0) {
                    ArrayList<DynamicObject> list = new ArrayList<>(needUpdateInvoicesMap.values());
                    ImcSaveServiceHelper.update(list);
                }
                oriSendEmail(task, invoicePkMap);
                break;
            default:
                break;

        }
    }

    /**
     * Sends one invoice to the task's address through emailMultiDefaultOrBySelf. A non-success
     * response code becomes a KDBizException naming the invoice number. That exception is rethrown
     * as is by its own catch instead of being wrapped again by the generic one. The success status
     * set on the invoice is stored only if this object is saved later, for example by execute's
     * final save.
     */
    private void oriSendEmail(InvoicePushTaskDTO task, Map<Object, DynamicObject> invoicePkMap) {
        String email = task.getEmail();
        Object invoicePk = task.getInvoicePk();
        DynamicObject invoice = invoicePkMap.get(invoicePk);
        try {
            MsgResponse response = SendMsgEmailService.emailMultiDefaultOrBySelf(invoice, email);
            if (!ErrorType.SUCCESS.getCode().equals(response.getErrorCode())) {
                throw new KDBizException(String.format(ResManager.loadKDString("发票号码：%s推送失败", "PushInvoiceTask_10", "imc-sim-formplugin"), invoice.getString("invoiceno")));
            }
            invoice.set("pushstatus", PushStatusEnum.success.getCode());
        } catch (MsgException e) {
            logger.error(e.getErrorMsg(), e);
            throw new KDBizException(String.format(ResManager.loadKDString("发票号码：%1$s,失败原因：%2$s", "PushInvoiceTask_19", "imc-sim-formplugin"), invoice.getString("invoiceno"), e.getErrorMsg()));
        } catch (KDBizException e) {
            logger.error(e.getMessage(), e);
            throw e;
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            throw new KDBizException(String.format(ResManager.loadKDString("发票号码：%1$s推送失败,失败原因：%2$s", "PushInvoiceTask_20", "imc-sim-formplugin"), invoice.getString("invoiceno"), e.getMessage()));
        }
    }

    /**
     * For each used batch (an array copy), zips the batch directory into its sibling .zip, uploads
     * it and emails the link with that batch's invoices to the task's addresses. Each batch is
     * marked and saved as successful right after its email. A throw stops the remaining batches,
     * and batches already sent keep their success status.
     */
    private void zipFileAndSend(InvoicePushTaskDTO task, PushProcessDTO pushProcess, Map<Object, DynamicObject> invoicePkMap) {
        String[] orderNos = pushProcess.getUsedBatchNo().toArray(new String[0]);
        for (String orderNo : orderNos) {
            // 压缩发票文件为一个zip
            try {
                ZipUtils.fileToZip(new File(BASE_TEMP_DIRECTORY + File.separator + orderNo), BASE_TEMP_DIRECTORY + File.separator + orderNo + ".zip");
            } catch (Exception e) {
                logger.error(e.getMessage(), e);
                throw new KDBizException(ResManager.loadKDString("压缩发票文件失败", "PushInvoiceTask_13", "imc-sim-formplugin"));
            }
            File zipFile = new File(BASE_TEMP_DIRECTORY + File.separator + orderNo + ".zip");
            if (!zipFile.exists()) {
                // The zip is checked for existence separately because fileToZip can return without
                // error and still leave no file.
                throw new KDBizException(ResManager.loadKDString("未找到下载的zip文件", "PushInvoiceTask_14", "imc-sim-formplugin"));
            } else {
                // 上传zip文件到aws
                String uploadZipFileUrl = uploadFile(zipFile);
                // 发送邮件，并记录任务执行状态
                String emails = task.getEmail();
                logger.info("email:" + emails);
                Map<String, Set<Object>> orderMap = pushProcess.getOrderNoInovicePkListMap();
                Set<Object> invoicePks = orderMap.get(orderNo);
                ArrayList<DynamicObject> invoiceList = new ArrayList<>();
                for (Object invoicePk : invoicePks) {
                    DynamicObject invoice = invoicePkMap.get(invoicePk);
                    invoiceList.add(invoice);
                }
                sendEmail(uploadZipFileUrl, emails, invoiceList, pushProcess.isSendAttachement());
                markInvoicesSendSuccess(invoiceList);
            }
        }
    }

    /**
     * Saves this batch right away, so its success status survives a failure in a later batch or
     * task.
     */
    private void markInvoicesSendSuccess(ArrayList<DynamicObject> invoiceList) {
        for (DynamicObject invoice : invoiceList) {
            invoice.set("pushstatus", PushStatusEnum.success.getCode());
        }
        ImcSaveServiceHelper.update(invoiceList);
    }

    /**
     * Sends to each ';'-separated address in turn, using the mail setting matched from the first
     * invoice, so the list must be nonempty. The custom template is used only when the setting
     * uses a custom mailbox, has custom style and has a non-blank body and title. A custom mailbox
     * without custom style uses generated default content. Every other case, including a custom
     * style with a blank body or title, goes through sendEmailZip.
     */
    public void sendEmail(String uploadZipFileUrl, String emails, ArrayList<DynamicObject> dynamicObjects, boolean isSendAttachement) {
        String[] emailArray = emails.split(";");
        DynamicObject invoice = dynamicObjects.get(0);
        String emailPk = SendMsgEmailService.matchMailSettingByInvoice(invoice);
        if (StringUtils.isBlank(emailPk)) {
            throw new KDBizException(ResManager.loadKDString("未找到匹配的邮箱设置", "PushInvoiceTask_21", "imc-sim-formplugin"));
        }
        DynamicObject emailObject = BusinessDataServiceHelper.loadSingle(Long.parseLong(emailPk), "bdm_mail");
        // 读取配置
        String sendOption = emailObject.getString("sendinvoiceoption");// 发票发送方式
        boolean isSelfEmail = sendOption.equals(MailSettingConstant.SendInvoiceOption.CUSTOM_MAIL.getValue());
        String template = emailObject.getString("mailtempoption");// 邮件模版选项
        boolean isCustomStyle = template.equals(MailSettingConstant.MailTempOption.CUSTOM_STYLE.getValue());
        String emailBody = emailObject.getString("multimailbody_tag");// 邮件正文
        String multiTitle = emailObject.getString("multimailtitle"); // 邮件标题
        String multiFields = emailObject.getString("multifields"); // 发票列表字段
        // A blank field list falls back to five columns: buyer name, total amount, invoice code,
        // invoice number and issue time.
        if (StringUtils.isBlank(multiFields)) {
            multiFields = String.join(",", "buyername", "totalamount", "invoicecode", "invoiceno", "issuetime");
        }
        for (String address : emailArray) {
            try {
                if (isSelfEmail && StringUtils.isNotBlank(emailBody)
                        && StringUtils.isNotBlank(multiTitle) && isCustomStyle) {
                    // 自定义邮件模版
                    String invoiceListTemp = MailSettingHelper.generateContentTable(
                            multiFields, dynamicObjects, MailSettingHelper.selectMap);
                    // The invoice-list placeholder becomes a table built from multiFields over
                    // every invoice in the batch.
                    emailBody = MailSettingHelper.replacceKey2Value(emailBody,
                            "[发票列表]", invoiceListTemp);
                    logger.info("emailBody:" + emailBody);
                    // The zip-link placeholder is written with & escaped as "&amp;", so it matches
                    // the escaped form in the stored body text.
                    emailBody = MailSettingHelper.replacceKey2Value(emailBody,
                            "[&amp;zip文件下载地址&amp;]", uploadZipFileUrl);
                    // Remaining placeholders are filled from the first invoice only; the title
                    // uses the TRUE variant of the same replacement, and a blank result falls back
                    // to the fixed subject.
                    final String emailContent = MailSettingHelper.replacePlaceholder(emailBody,
                            invoice, Boolean.FALSE);
                    logger.info("emailBody:" + emailContent);
                    String emailTitle = MailSettingHelper.replacePlaceholder(multiTitle, invoice, Boolean.TRUE);
                    if (StringUtils.isBlank(emailTitle)) {
                        emailTitle = "【示例平台】您申请的发票数据已送达";
                    }
                    sendCustomEmail(uploadZipFileUrl, isSendAttachement, emailObject, emailContent, address, emailTitle);
                } else if (isSelfEmail && !isCustomStyle) {
                    // 使用系统默认模版 but 选择 自己的邮件
                    emailBody = MailSettingHelper.generateDefaultContent(dynamicObjects);
                    emailBody = MailSettingHelper.replacceKey2Value(emailBody,
                            "[&amp;zip文件下载地址&amp;]", uploadZipFileUrl);
                    sendCustomEmail(uploadZipFileUrl, isSendAttachement, emailObject, emailBody, address,
                            "【示例平台】您申请的发票数据已送达");
                } else {
                    // 邮件是系统带的邮箱，包括默认模版和默认内容，此时用系统模版发送
                    SendMsgEmailService.sendEmailZip(address, uploadZipFileUrl, dynamicObjects, isSendAttachement);
                }
            } catch (KDBizException e) {
                throw e;
            } catch (Exception e) {
                logger.error(e.getMessage(), e);
                throw new KDBizException(e.getMessage());
            }
        }
    }

    /**
     * With attachments on, the uploaded URL is passed as the attachment source under the display
     * name "发票压缩包.zip"; otherwise only the body is sent. Any non-success code becomes a
     * KDBizException with the response's message.
     */
    private void sendCustomEmail(String uploadZipFileUrl, boolean isSendAttachement, DynamicObject emailObject, String emailBody, String address, String emailTitle) {
        MsgResponse msgResponse;
        if (isSendAttachement) {
            Map<String, String> attachedMap = new HashMap<>();
            attachedMap.put(uploadZipFileUrl, "发票压缩包.zip");
            msgResponse = SendMsgEmailService.sendAttachementEmailBySelf(address, emailTitle,
                    emailBody, attachedMap, emailObject);
        } else {
            msgResponse = SendMsgEmailService.sendEmailBySelf(emailBody,
                    address, emailObject, emailTitle);
        }
        if (!ErrorType.SUCCESS.getCode().equals(msgResponse.getErrorCode())) {
            throw new KDBizException(msgResponse.getErrorMsg());
        }
    }

    private String uploadFile(File zipFile) {
        Map<String, String> awsConfigMap = ImcConfigUtil.getValue("dim_imc_config_fpy");
        // Only the config keys are logged, not their values.
        logger.info("获取aws配置信息" + SerializationUtils.toJsonString(awsConfigMap == null ? null : awsConfigMap.keySet()));
        String clientId = ImcConfigUtil.getValue(awsConfigMap, "clientid", "dim_imc_config_fpy_clientid");
        String clientSecret = ImcConfigUtil.getValue(awsConfigMap, "clientsecret", "dim_imc_config_fpy_clientsecret");
        BufferedInputStream is = null;
        try {
            AwsFpyService awsFpyService = AwsFpyService.newInstance();
            String accessToken = awsFpyService.getAccessToken(clientId, clientSecret);
            // The token comes from the configured client id and secret and is passed as a query
            // parameter together with encry_type=GCM.
            String url = awsFpyService.getBaseUrl() + UPLOAD_ZIP_URL + "?access_token=" + accessToken + "&encry_type=GCM";
            String proxy = awsFpyService.getProxy();
            is = new BufferedInputStream(new FileInputStream(zipFile));
            // The uploaded name is timestamped to the second, e.g. "invoice_" + "yyyyMMddHHmmss" +
            // ".zip"; the returned link is data.originalUrl of the response.
            String dateStr = DateUtils.format(new Date(), "yyyyMMddHHmmss");
            HashMap<String, String> headers = new HashMap<>();
            headers.put("client-platform", "common");
            JSONObject uploadResult = HttpUtil.uploadZipFile(url, proxy, is, "invoice_" + dateStr + ".zip", headers, clientId);
            JSONObject json = uploadResult.getJSONObject("data");
            return json.getString("originalUrl");
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            throw new KDBizException(String.format(ResManager.loadKDString("上传发票文件压缩包失败:%s", "PushInvoiceTask_16", "imc-sim-formplugin"), e.getMessage()));
        } finally {
            // The stream is closed whether the upload succeeded or not; a failure while closing is
            // ignored.
            if (null != is) {
                try {
                    is.close();
                } catch (IOException e) {
                }
            }

        }
    }

    /**
     * All-electronic invoices download three stored URLs, pdf first. Only pdf can open a new batch
     * in recordSizeAndBatchNo, so the ofd and xml files that follow land in the pdf's batch. Other
     * invoices fetch a single file by order number from the download center, as ofd or pdf
     * depending on the issuing device.
     */
    private void downloadFile(InvoicePushTaskDTO task, Map<Object, DynamicObject> invoicePkMap, PushProcessDTO pushProcess) {
        Object invoicePk = task.getInvoicePk();
        DynamicObject invoice = invoicePkMap.get(invoicePk);
        String invoiceOrderNo = invoice.getString("orderno");
        String invoiceType = invoice.getString("invoicetype");
        // 全电发票下载
        if (InvoiceUtils.isAllEInvoice(invoiceType)) {
            downloadFile(invoice, invoice.getString("pdffileurl"), FileType.PDF.getFileExtension(), pushProcess);
            downloadFile(invoice, invoice.getString("fileurl"), FileType.OFD.getFileExtension(), pushProcess);
            downloadFile(invoice, invoice.getString("xmlfileurl"), FileType.XML.getFileExtension(), pushProcess);
            return;
        }
        String issueSource = invoice.getString("issuesource");
        JSONArray orderNoJson = DownLoadCenterHelper.getOrderNoJson(invoiceOrderNo);
        // Chosen before the download so a failure can be filed under the file type this device
        // would have produced.
        String ismcFileType = DeviceHelper.isOfdDevice(issueSource) ? OFD : PDF;
        byte[] bytes;
        int fileSize;
        // 如果文件下载失败，则不添加currentTotalSize和用batch，只记录错误报告
        try {
            bytes = reGetFileBytesFromIsmc(orderNoJson, 2);
            fileSize = bytes.length;
            // reGetFileBytesFromIsmc returns an empty array when every attempt was too small, so
            // that case also lands here. A failure only records the invoice number and returns,
            // leaving the batch state untouched.
            if (fileSize < 1000) {
                throw new KDBizException(String.format(ResManager.loadKDString("发票：%s下载的文件大小异常", "PushInvoiceTask_17", "imc-sim-formplugin"), invoice.getString("invoiceno")));
            }
        } catch (Exception e) {
            pushProcess.addDownloadErrorInvoiceNo(ismcFileType, invoice.getString("invoiceno"));
            logger.error(e.getMessage(), e);
            return;
        }
        // Picks the batch before the invoice is registered, so the invoice and its file end up in
        // the same batch.
        resetBatchNoAndSize(pushProcess, fileSize);
        addOrderNoMap(invoice, pushProcess);
        pushProcess.getUsedBatchNo().add(pushProcess.getCurrentBatchNo());
        pushProcess.setCurrentTotalSize(pushProcess.getCurrentTotalSize() + fileSize);
        String fileFullName;
        if (DeviceHelper.isOfdDevice(issueSource)) {
            createDirectory(pushProcess.getCurrentBatchNo(), OFD);
            fileFullName = getFileFullName(invoice, pushProcess.getCurrentBatchNo(), FileType.OFD.getFileExtension());
        } else {
            createDirectory(pushProcess.getCurrentBatchNo(), PDF);
            fileFullName = getFileFullName(invoice, pushProcess.getCurrentBatchNo(), FileType.PDF.getFileExtension());
        }
        // The file goes to <temp>/<batch>/ofd or pdf/<invoiceNo>.<ext>; its type subdirectory is
        // created first.
        write2File(new ByteArrayInputStream(bytes), fileFullName);

    }

    /**
     * Opens a new batch when adding the file would pass the zip limit, otherwise stays in the last
     * used batch. Example: with a 10485760-byte limit, a current total of 9000000 and a
     * 2000000-byte file, 11000000 exceeds the limit, so the task's temp batch number becomes
     * current and the total restarts at 2000000. A single file larger than the limit still gets a
     * batch of its own.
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
     * 下载发票文件，文件大小异常时重试
     *
     * @param orderNoJson 订单号
     * @param retryTime   重试次数
     * @return 文件内容，全部失败时为空数组
     */
    private byte[] reGetFileBytesFromIsmc(JSONArray orderNoJson, int retryTime) throws Exception {
        for (int i = 0; i < retryTime; i++) {
            // Each attempt uses a new request id; attempts whose content is 1000 bytes or less are
            // retried after a 30 ms pause.
            String uuid = UUID.randomUUID().toString();
            InputStream is = DownLoadCenterHelper.getFileFromIsmc(uuid, orderNoJson);
            byte[] bytes = streamToByteArray(is);
            if (null != bytes && bytes.length > 1000) {
                return bytes;
            }
            sleep();
        }
        return new byte[0];
    }

    /**
     * A blank URL stores no file and records no error. It only makes sure the last used batch
     * directory, with all three subdirectories, exists and is listed for zipping and cleanup,
     * without adding the invoice to that batch's invoice set.
     */
    private void downloadFile(DynamicObject invoice, String ofdUrl, String fileType, PushProcessDTO pushProcess) {

        if (StringUtils.isBlank(ofdUrl)) {
            pushProcess.setCurrentBatchNo(pushProcess.getLastUsedBatchNo());
            createDirectory(pushProcess.getCurrentBatchNo(), OFD, PDF, XML);
            pushProcess.getUsedBatchNo().add(pushProcess.getCurrentBatchNo());
            return;
        }
        // 获取到的文件大小异常时，重新获取文件
        byte[] fileByteArray = reGetFileInputStream(ofdUrl, 2);
        int fileLength;
        if (null == fileByteArray) {
            fileLength = 0;
        } else {
            fileLength = fileByteArray.length;
        }
        // Size checks run only while the downloadSizeCheck config is blank. Non-xml files under
        // 1800 bytes and xml files under 700 bytes are recorded as download errors. For example, a
        // 1500-byte pdf fails and an 800-byte xml passes; a null result counts as 0 bytes and
        // fails.
        if (StringUtils.isBlank(ImcConfigUtil.getValue("downloadSizeCheck", "downloadSizeCheck"))) {
            logger.info(String.format("%s的文件大小：%s", fileType, fileLength));
            // 非xml文件小于1800字节视为下载失败
            if (!FileType.XML.getFileExtension().equals(fileType) && fileLength < 1800) {
                pushProcess.addDownloadErrorInvoiceNo(fileType, invoice.getString("invoiceno"));
                return;
            } else if (fileLength < 700) {
                // 连xml都不到700字节，不正常
                pushProcess.addDownloadErrorInvoiceNo(fileType, invoice.getString("invoiceno"));
                return;
            }
        }
        //如果下载到的是PDF文件，判断currenttotalsize是否超过，超过则设置新的batchno和currenttotalsize
        // 其他文件使用当前的batchno，只累加currenttotalsize
        recordSizeAndBatchNo(fileType, pushProcess, fileLength);
        addOrderNoMap(invoice, pushProcess);
        // 创建所有文件夹，生成全路径名字并写入
        createDirectory(pushProcess.getCurrentBatchNo(), OFD, PDF, XML);
        String fullName = getFileFullName(invoice, pushProcess.getCurrentBatchNo(), fileType);
        // An xml download is saved with its ".xml" suffix replaced by ".zip", e.g. "123.xml"
        // becomes "123.zip".
        if ("xml".equals(fileType)) {
            fullName = fullName.substring(0, fullName.length() - 3) + "zip";
        }
        // 判断文件不为空
        if (null != fileByteArray) {
            write2File(new ByteArrayInputStream(fileByteArray), fullName);
        }


    }

    /**
     * Non-pdf files are always added to the current total, even when this pushes it past the
     * limit.
     */
    private void recordSizeAndBatchNo(String fileType, PushProcessDTO pushProcess, int fileLength) {
        if (FileType.PDF.getFileExtension().equals(fileType)) {
            resetBatchNoAndSize(pushProcess, fileLength);
        } else {
            pushProcess.setCurrentTotalSize(fileLength + pushProcess.getCurrentTotalSize());
        }
    }

    /**
     * Unlike reGetFileBytesFromIsmc, this returns the last attempt's bytes even when too small or
     * null, leaving the size judgement to the caller.
     */
    private byte[] reGetFileInputStream(String ofdUrl, int retryTime) {
        byte[] bytes = null;
        for (int i = 0; i < retryTime; i++) {
            bytes = getBytesFromUrl(ofdUrl);
            if (null != bytes && bytes.length > 1000) {
                return bytes;
            }
            sleep();
        }
        return bytes;
    }

    /**
     * An interrupt only ends the 30 ms pause early and is otherwise ignored.
     */
    private void sleep() {
        try {
            Thread.sleep(30);
        } catch (InterruptedException ignored) {
        }
    }

    /**
     * Any failure to open or read the URL is logged and turned into null instead of being thrown.
     */
    private byte[] getBytesFromUrl(String ofdUrl) {
        InputStream stream;
        try {
            stream = DownLoadCenterHelper.getInputStream(ofdUrl);
            return streamToByteArray(stream);
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            return null;
        }
    }

    /**
     * Adds the invoice's pk to the current batch's set, so the up to three files of one invoice
     * count once, and marks the batch as used.
     */
    private void addOrderNoMap(DynamicObject invoice, PushProcessDTO pushProcess) {
        Map<String, Set<Object>> orderNoMap = pushProcess.getOrderNoInovicePkListMap();
        Set<Object> invoicePks = orderNoMap.computeIfAbsent(pushProcess.getCurrentBatchNo(), k -> new HashSet<>());
        invoicePks.add(invoice.getPkValue());
        pushProcess.getUsedBatchNo().add(pushProcess.getCurrentBatchNo());
    }

    /**
     * Reads the whole stream in 1024-byte chunks into memory and closes the stream in the finally
     * block, even when the read fails.
     */
    private static byte[] streamToByteArray(InputStream is) throws Exception {

        try {
            try (ByteArrayOutputStream bos = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[1024];
                int len;
                while ((len = is.read(buffer)) != -1) {
                    bos.write(buffer, 0, len);
                }
                return bos.toByteArray();
            }
        } finally {
            if (null != is) {
                is.close();
            }
        }
    }

    /**
     * Builds <temp>/<batchNo>/<type>/<invoiceNo>.<type>, creating the type directory if needed.
     * Example: batch "b1", type "pdf", invoice "123" gives imcsimpushinvoice/b1/pdf/123.pdf. Two
     * invoices with the same number in one batch share a path, and the later write replaces the
     * earlier one.
     */
    private String getFileFullName(DynamicObject invoice, String batchNo, String fileType) {
        String baseDirectory = BASE_TEMP_DIRECTORY + File.separator + batchNo + File.separator + fileType;
        File file = new File(baseDirectory);
        if (!file.exists()) {
            boolean isSuccess = file.mkdirs();
            logger.info("" + isSuccess);
        }
        String invoiceNo = invoice.getString("invoiceno");
        String invoiceFileName = invoiceNo + "." + fileType;
        return baseDirectory + File.separator + invoiceFileName;
    }

    /**
     * Copies the stream into the file, overwriting any existing content. It closes the buffered
     * input, the output and the original input, logging errors from closing. A copy failure
     * becomes a KDBizException, which ends the current task.
     */
    private void write2File(InputStream input, String fileFullName) {
        BufferedInputStream in = null;
        BufferedOutputStream out = null;
        try {
            File file = new File(fileFullName);
            if (!file.exists()) {
                boolean isSuccess = file.createNewFile();
                logger.info("" + isSuccess);
            }
            in = new BufferedInputStream(input);
            // 用输出流将其写入文件
            out = new BufferedOutputStream(new FileOutputStream(fileFullName));
            int len = -1;
            byte[] buffer = new byte[1024];
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            throw new KDBizException(e.getMessage());
        } finally {
            if (null != in) {
                try {
                    in.close();
                } catch (IOException e) {
                    logger.error(e.getMessage(), e);
                }
            }
            if (null != out) {
                try {
                    out.close();
                } catch (IOException e) {
                    logger.error(e.getMessage(), e);
                }
            }

            if (null != input) {
                try {
                    input.close();
                } catch (IOException e) {
                    logger.error(e.getMessage(), e);
                }
            }
        }
    }

    /**
     * 创建目录
     *
     * @param orderNo 任务号
     * @param types   文件子目录 ofd，pdf，xml
     */
    private void createDirectory(String orderNo, String... types) {
        // mkdirs creates the temp root too if it is missing, so the single-level mkdir calls for
        // the subdirectories below have a parent.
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

    /**
     * Resolves each comma-separated file type in the task parameter to a URL field on the invoice.
     * "file" is treated as ofd and unknown names are skipped. For example, "file,pdf,foo" queries
     * type 1 into fileurl and type 2 into pdffileurl. Every call marks ofdstatus "1" and queues
     * the invoice for saving.
     */
    private void queryUrl(Map<Object, DynamicObject> needUpdateInvoicesMap, InvoicePushTaskDTO task, Map<Object, DynamicObject> invoicePkMap, PushProcessDTO pushProcess) {

        Object invoicePk = task.getInvoicePk();
        DynamicObject invoice = invoicePkMap.get(invoicePk);
        String fileTypeStr = task.getTaskParam();
        // 获取发票文件类型
        String[] fileTypes = fileTypeStr.split(",");
        for (String fileTypeName : fileTypes) {
            // file 按 ofd 查询
            if ("file".equals(fileTypeName)) {
                fileTypeName = "ofd";
            }
            int fileType = getFileType(fileTypeName);
            if (0 == fileType) {
                continue;
            }
            String fieldKey = getFieldKey(fileTypeName);
            String url = null;
            try {
                url = InvoiceQueryControl.queryUrl(invoice, fileType);
            } catch (KDBizException e) {
                // Only "not found" errors are tolerated: the invoice number is recorded under that
                // type and the field is set to null. Any other business error aborts the task.
                // String.valueOf keeps a null message from throwing here.
                if (!String.valueOf(e.getMessage()).contains("未查询到")) {
                    throw e;
                }
                pushProcess.addNoUrlInvoiceNo(fileTypeName, invoice.getString("invoiceno"));
            }
            invoice.set(fieldKey, url);
        }
        invoice.set("ofdstatus", "1");
        needUpdateInvoicesMap.put(invoice.getPkValue(), invoice);
    }

    /**
     * Case-insensitive mapping to the numeric type passed to InvoiceQueryControl.queryUrl: xml 3,
     * pdf 2, ofd 1; 0 marks an unsupported name.
     */
    private int getFileType(String s) {
        if ("xml".equalsIgnoreCase(s)) {
            return 3;
        } else if ("pdf".equalsIgnoreCase(s)) {
            return 2;
        } else if ("ofd".equalsIgnoreCase(s)) {
            return 1;
        }
        return 0;
    }

    /**
     * Anything other than xml or pdf maps to fileurl; queryUrl calls this only after getFileType
     * returned nonzero, so here that means ofd.
     */
    private String getFieldKey(String s) {
        if ("xml".equalsIgnoreCase(s)) {
            return "xmlfileurl";
        } else if ("pdf".equalsIgnoreCase(s)) {
            return "pdffileurl";
        }
        return "fileurl";
    }

}
