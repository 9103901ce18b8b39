package kd.imc.sim.common.dto.allele;

/**
 * 数电发票状态与文件的更新请求
 */
public class AllEleUpdateInvoiceStatusRequestDTO {

    private String pdfUrl;

    public String getPdfUrl() {
        return pdfUrl;
    }

    public void setPdfUrl(String pdfUrl) {
        this.pdfUrl = pdfUrl;
    }
}
