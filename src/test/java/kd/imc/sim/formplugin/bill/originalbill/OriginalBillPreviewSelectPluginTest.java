/*
 * Runs a scripted example file through preview issuing from a bill. A bill still in approval is
 * refused, and the device dialog lists one device and insists on a choice. A repeat within five
 * minutes asks for confirmation, and the process form then opens at the preview step. runExample
 * comes from the negative-bill match test.
 */
package kd.imc.sim.formplugin.bill.originalbill;

import static kd.imc.sim.formplugin.bill.matchbill.NegativeBillMatchListPluginTest.runExample;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** Preview issuing from a bill (OriginalBillPluginPreviewIssueControl) through the device dialog to the preview workbench. */
public class OriginalBillPreviewSelectPluginTest {

    @Test
    void previewsABillThroughTheDeviceDialog() throws Exception {
        String out = runExample("original-bill-preview.txt");
        assertTrue(out.contains("tip: 单据编号(OB-004)的单据审批状态为审批中,不允许预览开票"), out);
        assertTrue(out.contains("shown form sim_ori_preview status=ADDNEW params={pks=[1]} callback=sim_ori_preview"), out);
        assertTrue(out.contains("combo jqbh: [499000000001=税控盘]"), out);
        assertTrue(out.contains("tip: 请先选择设备"), out);
        assertTrue(out.contains("confirm YesNo: 所选数据中有1条在5分钟内已执行过开票，继续执行可能重复开票，是否继续？ [btnok]"), out);
        // Only pks, step and jqbh carry values here; the other parameters are passed as null.
        assertTrue(out.contains("shown form sim_bill_process status=ADDNEW params={terminalNo=null, pks=[1], isMergeBill=null, "
                + "isMergeDetail=null, step=preview, jqbh=499000000001, account=null} callback=sim_bill_process"), out);
    }
}
