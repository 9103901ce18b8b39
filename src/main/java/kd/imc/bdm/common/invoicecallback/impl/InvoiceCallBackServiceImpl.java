/*
 * Computes the file-service path of an invoice's layout file, and checks whether its PDF exists by
 * opening and closing a stream.
 */
package kd.imc.bdm.common.invoicecallback.impl;

import java.io.IOException;
import java.util.Date;

import kd.bos.exception.KDException;
import kd.bos.fileservice.FileServiceFactory;
import kd.imc.bdm.common.util.DateUtils;

/**
 * 发票回调：发票的版式文件按开票日期存于文件服务 invoicefile/yyyyMMdd/发票号码.文件类型
 */
public class InvoiceCallBackServiceImpl {

    public static String getFilePath(Date issueTime, String invoiceNo, String fileType) {
        // The date is formatted as yyyyMMdd, so invoices issued on the same day share one folder.
        return "invoicefile/" + DateUtils.format(issueTime, "yyyyMMdd") + "/" + invoiceNo + "." + fileType;
    }

    /**
     * 发票的pdf文件是否已存于文件服务（回调时带上文件）
     */
    public static boolean checkFileExists(Date issueTime, String invoiceNo) {
        try {
            // Any KDException or IOException, including one thrown on close, counts as the file
            // being absent.
            FileServiceFactory.getAttachmentFileService().getInputStream(getFilePath(issueTime, invoiceNo, "pdf")).close();
            return true;
        } catch (KDException | IOException e) {
            return false;
        }
    }
}
