/*
 * Scheduled job that fills in missing invoice files (xml, ofd, pdf) and then pushes open-invoice
 * callbacks. Under a cluster lock, it loads a bounded batch of recent non-JPG file records whose
 * local or remote status is not "1". It groups them by invoice and lets either the RPA batch
 * download or the per-file helpers work on the loaded objects. It then saves both the invoices and
 * the files. After a 20-second pause, it sends a callback for each invoice whose OFD status is
 * "1", unless a callback log entry already exists.
 */
package kd.imc.sim.schedule.vatinvoicefile;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dlock.DLock;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.bdm.common.constant.FileType;
import kd.imc.bdm.common.constant.OpenApiCallbackInterfaceCodeEnum;
import kd.imc.bdm.common.enums.CacheKeyEnum;
import kd.imc.bdm.common.helper.ConfigCacheHelper;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.bdm.common.helper.RelationHelper;
import kd.imc.bdm.common.invoicecallback.impl.InvoiceCallBackServiceImpl;
import kd.imc.bdm.common.util.CallbackHelperUtil;
import kd.imc.bdm.common.util.DateUtils;
import kd.imc.bdm.common.util.ImcConfigUtil;
import kd.imc.bdm.common.util.PropertieUtil;
import kd.imc.sim.common.dto.allele.AllEleQueryInvoiceRequestDTO;
import kd.imc.sim.common.helper.allele.AllEleInvoiceFileHelper;
import kd.imc.sim.common.helper.allele.RpaInvoiceFileHelper;
import kd.imc.sim.formplugin.issuing.task.SyncTGInvoiceTask;

import org.apache.commons.lang3.StringUtils;

/**
 * 原电子发票pdf和ofd文件同步任务
 */
public class SimVatInvoiceFileTask extends AbstractTask {

    private static final Log LOGGER = LogFactory.getLog(SimVatInvoiceFileTask.class);

    @Override
    public void execute(final RequestContext requestContext, final Map<String, Object> map) throws KDException {
        // The distributed lock is named after this class, so only one run proceeds at a time. If
        // the lock can't be taken within 1000 ms, this run is skipped, and try-with-resources
        // releases the lock on every exit path.
        try (DLock lock = DLock.create(SimVatInvoiceFileTask.class.getName())) {
            if (!lock.tryLock(1000)) {
                return;
            }

            // The window starts at today's midnight shifted by getQueryDay(). With the default of
            // 10, a run on the 15th covers records issued from the 5th at 00:00 onward.
            QFilter filter = new QFilter("issuetime", ">=", DateUtils.addDay(DateUtils.trunc(new Date()), getQueryDay()))
                    .and("filetype", "!=", FileType.JPG.getFileExtension());//发放日期在前TODAY~days

            // Which status counts depends on the callback type. Local records are checked on
            // localfilestatus and remote ones on remotefilestatus, so a record is picked when the
            // status for its own type is not "1".
            QFilter fileStatusUnSuccFilter = new QFilter("localfilestatus", "!=", "1").and("callbacktype", "=", "local");
            QFilter remoteUnSuccFilter = new QFilter("remotefilestatus", "!=", "1").and("callbacktype", "=", "remote");
            // The return value of or() is discarded, so the combined condition depends on or()
            // changing fileStatusUnSuccFilter itself.
            fileStatusUnSuccFilter.or(remoteUnSuccFilter);

            // Oldest records come first, and the count is capped by
            // SyncTGInvoiceTask.getQueryCount(), so records beyond the cap wait for later runs.
            DynamicObject[] fileArr = BusinessDataServiceHelper.load("sim_vatinvoice_file",
                    PropertieUtil.getAllPropertiesSplitByComma("sim_vatinvoice_file"),
                    filter.and(fileStatusUnSuccFilter).toArray(),
                    String.format("%s asc", "issuetime"),
                    SyncTGInvoiceTask.getQueryCount());

            if (fileArr.length == 0) {
                return;
            }

            try {
                // Grouping by invoiceid lets each invoice be loaded once and handled together with
                // all of its files.
                Map<Long, List<DynamicObject>> fileMap = Arrays.stream(fileArr)
                        .collect(Collectors.groupingBy(k -> k.getLong("invoiceid")));
                if(LOGGER.isInfoEnabled()){
                    LOGGER.info(String.format("SimVatInvoiceFileTask size: %d",fileMap.size()));
                }
                DynamicObject[] invoiceArr = BusinessDataServiceHelper.load("sim_vatinvoice", PropertieUtil.getAllPropertiesSplitByComma("sim_vatinvoice", true),
                        new QFilter("id", "in", fileMap.keySet()).toArray());
                // The merge function keeps the first object for a repeated key, so toMap doesn't
                // throw on duplicates.
                Map<Object, DynamicObject> invoiceMap = Stream.of(invoiceArr).collect(Collectors.toMap(DataEntityBase::getPkValue, v -> v, (v1, v2) -> v1));
                AllEleQueryInvoiceRequestDTO iRequestDTO = new AllEleQueryInvoiceRequestDTO();
                Set<Map.Entry<Long, List<DynamicObject>>> entries = fileMap.entrySet();
                for (Map.Entry<Long, List<DynamicObject>> e : entries) {
                    DynamicObject invoiceDo = invoiceMap.get(e.getKey());
                    // Files whose invoice was not loaded are skipped here, though they are still
                    // saved with the rest of fileArr below.
                    if (invoiceDo == null) continue;
                    List<DynamicObject> files = e.getValue();
                    // The channel is read only from the group's first file, and the whole group
                    // follows that choice.
                    if ("rpa".equals(files.get(0).getString("issuechannel"))) {
                        RpaInvoiceFileHelper.rpaFileBatchDownload(iRequestDTO, invoiceDo, files);
                    } else {
                        for (DynamicObject fileDo : files) {
                            // Each file has its own try, so one failure is logged and the rest of
                            // the files still go on. File types other than xml, ofd and pdf fall
                            // through the switch untouched.
                            try {
                                switch (fileDo.getString("filetype")) {
                                    case "xml":
                                        AllEleInvoiceFileHelper.createXml(invoiceDo, fileDo);
                                        break;
                                    case "ofd":
                                        AllEleInvoiceFileHelper.createOfd(invoiceDo, fileDo);
                                        break;
                                    case "pdf":
                                        AllEleInvoiceFileHelper.createPdf(invoiceDo, fileDo);
                                        break;
                                }
                            } catch (Exception ex) {
                                LOGGER.error(String.format("文件记录定时同步失败,文件为:[%s]", SerializationUtils.toJsonString(fileDo)), ex);
                            }
                        }
                    }
                }
                // The invoices are saved before the files, and both are saved only after the loop
                // has finished.
                ImcSaveServiceHelper.update(invoiceArr);
                ImcSaveServiceHelper.update(fileArr);
                //回推系统源
                String systemSourceCallbackType = ConfigCacheHelper.getCacheValue("sim_system_source_callback_type");
                // The configured callback type is only logged here and is not used further.
                LOGGER.info("ofdStatusSuccessList systemSourceCallbackType: " + systemSourceCallbackType);
                try {
                    // The callback pass starts 20 seconds after the save, and the lock is held for
                    // that time.
                    Thread.sleep(1000 * 20);
                    for (DynamicObject doInvoice : invoiceArr) {
                        if ("1".equals(doInvoice.getString("ofdstatus"))) {
                            String systemSource = doInvoice.getString("systemsource");
                            // A blank system source is filled from the buyer's downloaded
                            // red-letter info only when that config switch is "1".
                            if (StringUtils.isBlank(systemSource) && "1".equals(ImcConfigUtil.getValue(CacheKeyEnum.INVOICE_SYSTEMSOURCE_FROM_BUYER_RED_INFO))) {
                                systemSource = RelationHelper.getSystemSourceFromBuyerDownloadRedInfo(doInvoice);
                            }
                            String businessType = OpenApiCallbackInterfaceCodeEnum.INVOICE_OPEN.getCode();
                            QFilter qFilterCallbackFlag = new QFilter("invoicecode", "=", doInvoice.getString("invoicecode")).and("invoiceno", "=", doInvoice.getString("invoiceno"));
                            // The callback log is looked up by invoice code and number, which
                            // keeps an invoice from being called back twice. The callback also
                            // waits until checkFileExists confirms the file.
                            if (!QueryServiceHelper.exists("invsm_callback_log", qFilterCallbackFlag.toArray()) &&
                                    InvoiceCallBackServiceImpl.checkFileExists(doInvoice.getDate("issuetime"), doInvoice.getString("invoiceno"))) {
                                CallbackHelperUtil.sendCallbackMessage(doInvoice, systemSource, businessType);
                            }
                        }
                    }
                } catch (Exception e) {
                    // A failure in the callback pass is logged only, and the saves above stay in
                    // place.
                    LOGGER.error(e.getMessage(), e);
                }
            } catch (Exception ex) {
                LOGGER.error("SimVatInvoiceFileTask error ", ex);
            }
        }
    }

    /**
     * 同步数据天数，以负值返回用于向前偏移日期
     */
    private int getQueryDay() {
        // The default is 10 days. A missing or non-numeric query_file_day setting leaves it
        // unchanged.
        int days = 10;
        try {
            String orgCount = ImcConfigUtil.getValue("async_issue_invoice", "query_file_day");
            days = Integer.parseInt(orgCount);
        } catch (Exception ex) {
            //ignore
        }
        // The value is negated for use as a backward offset, so "7" gives -7. A setting of 0
        // limits the window to today.
        return 0 - days;
    }

}
