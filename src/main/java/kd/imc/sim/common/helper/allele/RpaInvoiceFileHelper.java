/*
 * Fetches the layout files of RPA-issued invoices. rpaFileBatchDownload requests every wanted file
 * type in one post and passes each returned URL to AllEleInvoiceFileHelper.saveFile. downloadFile
 * downloads a PDF from a given URL into the attachment file service and points each file record's
 * localfileurl at it. Platform errors and download errors are logged and not thrown, and nothing
 * is saved here.
 */
package kd.imc.sim.common.helper.allele;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.io.IOUtils;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.bdm.common.dto.allele.AllEleResponseDTO;
import kd.imc.bdm.common.helper.AllEleServiceHelper;
import kd.imc.bdm.common.helper.DownLoadCenterHelper;
import kd.imc.bdm.common.invoicecallback.impl.InvoiceCallBackServiceImpl;
import kd.imc.bdm.common.message.constant.ErrorType;
import kd.imc.sim.common.dto.allele.AllEleQueryInvoiceRequestDTO;
import kd.imc.sim.common.dto.allele.AllEleUpdateInvoiceStatusRequestDTO;

/**
 * RPA通道开具的数电发票：一次请求下载发票的各个版式文件
 */
public final class RpaInvoiceFileHelper {

    private static final Log LOGGER = LogFactory.getLog(RpaInvoiceFileHelper.class);
    private static final String DOWNLOAD_FILE_PATH = "/alle/invoice/downloadFile";

    private RpaInvoiceFileHelper() {
    }

    public static void rpaFileBatchDownload(AllEleQueryInvoiceRequestDTO request, DynamicObject invoice, List<DynamicObject> files) {
        // The caller's request object is changed: its path, account, invoice number and file types
        // are overwritten.
        request.setRequest_path(DOWNLOAD_FILE_PATH);
        request.setAccount(invoice.getString("account"));
        request.setInvoiceNo(invoice.getString("invoiceno"));
        // File types are sent in the order of the files list, and duplicates are kept.
        request.setFileTypes(files.stream().map(file -> file.getString("filetype")).collect(Collectors.toList()));
        AllEleResponseDTO<JSONObject> response = AllEleServiceHelper.doPost(invoice.getString("salertaxno"), request, JSONObject.class);
        // On a non-success errcode the description is logged and the files stay unchanged.
        if (!ErrorType.SUCCESS.getCode().equals(response.getErrcode())) {
            LOGGER.error("rpaFileBatchDownload " + invoice.getString("invoiceno") + ": " + response.getDescription());
            return;
        }
        for (DynamicObject file : files) {
            // The answer is read as a map from file type to URL. Types missing from it are
            // skipped, so those records keep their earlier status.
            String url = response.getData().getString(file.getString("filetype"));
            if (url != null) {
                // saveFile can throw UncheckedIOException in local mode. That escapes this method,
                // and files handled before it are already updated in memory.
                AllEleInvoiceFileHelper.saveFile(invoice, file, url);
            }
        }
    }

    /**
     * 本地没有的RPA发票pdf重新下载到文件服务，文件记录的本地地址（localfileurl）指向它；下载失败时不变
     */
    public static void downloadFile(AllEleUpdateInvoiceStatusRequestDTO data, DynamicObject invoice, List<DynamicObject> files) {
        // The target path is always built for the "pdf" type, whatever types the files carry.
        String path = InvoiceCallBackServiceImpl.getFilePath(invoice.getDate("issuetime"), invoice.getString("invoiceno"), "pdf");
        try (InputStream in = DownLoadCenterHelper.getInputStream(data.getPdfUrl())) {
            FileServiceFactory.getAttachmentFileService().save(path, IOUtils.toByteArray(in));
        } catch (IOException | RuntimeException e) {
            LOGGER.error("downloadFile " + invoice.getString("invoiceno") + ": " + e.getMessage());
            return;
        }
        // Every record in the list gets the same path.
        files.forEach(file -> file.set("localfileurl", path));
    }
}
