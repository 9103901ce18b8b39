/*
 * Stores the layout files of a fully digital invoice. The three create methods ask
 * InvoiceQueryControl for the file URL with type code 3, 1 or 2 and pass it to saveFile. saveFile
 * either downloads the bytes into the attachment file service or records the remote URL on the
 * file record. In both cases it then writes the URL onto the invoice. Neither object is saved
 * here, so callers persist them.
 */
package kd.imc.sim.common.helper.allele;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;

import org.apache.commons.io.IOUtils;

import com.google.common.collect.ImmutableMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.fileservice.FileServiceFactory;
import kd.imc.bdm.common.helper.DownLoadCenterHelper;
import kd.imc.bdm.common.invoicecallback.impl.InvoiceCallBackServiceImpl;
import kd.imc.sim.formplugin.issuing.control.InvoiceQueryControl;

/**
 * 数电发票的版式文件（文件记录 sim_vatinvoice_file：invoiceid、filetype、callbacktype 回传方式 local/remote、
 * localfilestatus、remotefilestatus（1已生成）、filepath、fileurl）
 */
public final class AllEleInvoiceFileHelper {

    /** 文件类型 -> 发票上的文件地址字段 */
    private static final ImmutableMap<String, String> URL_FIELDS = ImmutableMap.of("pdf", "pdffileurl", "ofd", "fileurl", "xml", "xmlfileurl");

    private AllEleInvoiceFileHelper() {
    }

    public static void createXml(DynamicObject invoice, DynamicObject fileDo) {
        saveFile(invoice, fileDo, InvoiceQueryControl.queryUrl(invoice, 3));
    }

    public static void createOfd(DynamicObject invoice, DynamicObject fileDo) {
        saveFile(invoice, fileDo, InvoiceQueryControl.queryUrl(invoice, 1));
    }

    public static void createPdf(DynamicObject invoice, DynamicObject fileDo) {
        saveFile(invoice, fileDo, InvoiceQueryControl.queryUrl(invoice, 2));
    }

    /**
     * 按回传方式保存文件：local 下载到文件服务，remote 记下开票平台的文件地址；地址写回发票，pdf就绪时发票置为文件已生成
     */
    static void saveFile(DynamicObject invoice, DynamicObject fileDo, String url) {
        String fileType = fileDo.getString("filetype");
        // Only the exact value "local" downloads the file. Any other callback type, including
        // null, takes the remote branch.
        if ("local".equals(fileDo.getString("callbacktype"))) {
            // The storage path is built from the invoice's issue time, invoice number and file
            // type.
            String path = InvoiceCallBackServiceImpl.getFilePath(invoice.getDate("issuetime"), invoice.getString("invoiceno"), fileType);
            // The whole file is read into memory before saving. On an IOException the error is
            // rethrown unchecked and the file record keeps its old path and status.
            try (InputStream in = DownLoadCenterHelper.getInputStream(url)) {
                FileServiceFactory.getAttachmentFileService().save(path, IOUtils.toByteArray(in));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            fileDo.set("filepath", path);
            fileDo.set("localfilestatus", "1");
        } else {
            fileDo.set("fileurl", url);
            fileDo.set("remotefilestatus", "1");
        }
        // The invoice always gets the platform URL, even in the local branch, where the file
        // record holds the local path.
        invoice.set(URL_FIELDS.get(fileType), url);
        // Only a pdf file sets ofdstatus to "1". Xml and ofd files leave it as it is.
        if ("pdf".equals(fileType)) {
            invoice.set("ofdstatus", "1");
        }
    }
}
