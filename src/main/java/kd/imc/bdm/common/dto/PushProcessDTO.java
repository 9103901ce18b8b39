/*
 * Accumulates state for pushing invoice files in batches. It holds the zip size limit, whether to
 * attach files, the temporary, last used and current batch numbers with the current total size,
 * the ordered set of used batch numbers, invoice ids per batch, and six failure lists split by
 * file type and cause. The two add methods route an invoice number into one list through pick, and
 * getErrorCount sums all six. The collections are final and returned live, so callers fill the
 * batch set and the map through the getters.
 */
package kd.imc.bdm.common.dto;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 发票文件推送的过程：按压缩包大小限制分批（批次号即临时目录名），记录各批次的发票，以及未查到地址、下载失败的发票号码
 */
public class PushProcessDTO {

    /**
     * The limit and the running total are plain ints and must share one unit, since nothing here
     * converts between them or compares them.
     */
    private int zipFileLimit;
    private boolean sendAttachement;
    private String tempBatchNo;
    private String lastUsedBatchNo;
    private String currentBatchNo;
    private int currentTotalSize;
    /**
     * LinkedHashSet keeps batch numbers in the order they were first added and ignores a repeated
     * one.
     */
    private final Set<String> usedBatchNo = new LinkedHashSet<>();
    /** 批次号 -> 发票id */
    private final Map<String, Set<Object>> orderNoInovicePkListMap = new HashMap<>();
    /**
     * Three lists hold invoices whose file address was not found and three hold failed downloads,
     * one list per file type. They store whatever value the add methods receive, here invoice
     * numbers.
     */
    private final List<Object> noOfdPathPks = new ArrayList<>();
    private final List<Object> noPdfPathPks = new ArrayList<>();
    private final List<Object> noXmlPathPks = new ArrayList<>();
    private final List<Object> ofdDownloadErrorPks = new ArrayList<>();
    private final List<Object> pdfDownloadErrorPks = new ArrayList<>();
    private final List<Object> xmlDownloadErrorPks = new ArrayList<>();

    /**
     * 记录未查询到文件地址的发票号码
     */
    public void addNoUrlInvoiceNo(String fileType, String invoiceNo) {
        // Routing example: "PDF" goes to noPdfPathPks, "xml" to noXmlPathPks, and "ofd", any other
        // text or null goes to noOfdPathPks.
        pick(fileType, noOfdPathPks, noPdfPathPks, noXmlPathPks).add(invoiceNo);
    }

    /**
     * 记录文件下载失败的发票号码
     */
    public void addDownloadErrorInvoiceNo(String fileType, String invoiceNo) {
        pick(fileType, ofdDownloadErrorPks, pdfDownloadErrorPks, xmlDownloadErrorPks).add(invoiceNo);
    }

    /**
     * Compares case-insensitively and falls back to the ofd list, so a null or unknown type never
     * throws. equalsIgnoreCase with a null argument simply returns false.
     */
    private static List<Object> pick(String fileType, List<Object> ofd, List<Object> pdf, List<Object> xml) {
        if ("pdf".equalsIgnoreCase(fileType)) {
            return pdf;
        }
        return "xml".equalsIgnoreCase(fileType) ? xml : ofd;
    }

    /**
     * Sums list sizes, not distinct invoices. One invoice recorded as missing for ofd and as
     * failed for pdf counts 2, and nothing recorded gives 0.
     */
    public int getErrorCount() {
        return noOfdPathPks.size() + noPdfPathPks.size() + noXmlPathPks.size() + ofdDownloadErrorPks.size()
                + pdfDownloadErrorPks.size() + xmlDownloadErrorPks.size();
    }

    public int getZipFileLimit() {
        return zipFileLimit;
    }

    public void setZipFileLimit(int zipFileLimit) {
        this.zipFileLimit = zipFileLimit;
    }

    public boolean isSendAttachement() {
        return sendAttachement;
    }

    public void setSendAttachement(boolean sendAttachement) {
        this.sendAttachement = sendAttachement;
    }

    public String getTempBatchNo() {
        return tempBatchNo;
    }

    public void setTempBatchNo(String tempBatchNo) {
        this.tempBatchNo = tempBatchNo;
    }

    public String getLastUsedBatchNo() {
        return lastUsedBatchNo;
    }

    public void setLastUsedBatchNo(String lastUsedBatchNo) {
        this.lastUsedBatchNo = lastUsedBatchNo;
    }

    public String getCurrentBatchNo() {
        return currentBatchNo;
    }

    public void setCurrentBatchNo(String currentBatchNo) {
        this.currentBatchNo = currentBatchNo;
    }

    public int getCurrentTotalSize() {
        return currentTotalSize;
    }

    public void setCurrentTotalSize(int currentTotalSize) {
        this.currentTotalSize = currentTotalSize;
    }

    public Set<String> getUsedBatchNo() {
        return usedBatchNo;
    }

    /**
     * Values are sets, so an invoice id added twice to one batch is kept once. A batch appears
     * only after a caller puts its set into the map.
     */
    public Map<String, Set<Object>> getOrderNoInovicePkListMap() {
        return orderNoInovicePkListMap;
    }

    public List<Object> getNoOfdPathPks() {
        return noOfdPathPks;
    }

    public List<Object> getNoPdfPathPks() {
        return noPdfPathPks;
    }

    public List<Object> getNoXmlPathPks() {
        return noXmlPathPks;
    }

    public List<Object> getOfdDownloadErrorPks() {
        return ofdDownloadErrorPks;
    }

    public List<Object> getPdfDownloadErrorPks() {
        return pdfDownloadErrorPks;
    }

    public List<Object> getXmlDownloadErrorPks() {
        return xmlDownloadErrorPks;
    }
}
