/*
 * Formats localized remark text for red-letter invoices from resource templates. It substitutes
 * either the original invoice number and the confirmation bill number, or the red info table code.
 */
package kd.imc.bdm.common.helper.invoice;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;

/**
 * 红字发票的备注
 */
public final class RemarkTemplateHelper {

    private RemarkTemplateHelper() {
    }

    /**
     * 数电红字发票：被红冲的蓝票号码与红字确认单编号
     */
    public static String generateRedAllEleRemark(String redConfirmBillNo, String originalInvoiceNo) {
        // The positional placeholders let a translation reorder the values. The arguments are
        // supplied as originalInvoiceNo then redConfirmBillNo, which is the reverse of the
        // parameter order.
        return String.format(ResManager.loadKDString("被红冲蓝字数电发票号码：%1$s 红字发票信息确认单编号：%2$s", "RemarkTemplateHelper_0",
                "imc-bdm-common", new Object[0]), originalInvoiceNo, redConfirmBillNo);
    }

    /**
     * 按红字信息表开具的红字专票：开具红字增值税专用发票信息表编号XXXXXXXXXXXXXXXX
     */
    public static String generateRedInfoRemark(DynamicObject redInfo) {
        // Only the infocode field of redInfo is read.
        return String.format(ResManager.loadKDString("开具红字增值税专用发票信息表编号%s", "RemarkTemplateHelper_1", "imc-bdm-common",
                new Object[0]), redInfo.getString("infocode"));
    }
}
