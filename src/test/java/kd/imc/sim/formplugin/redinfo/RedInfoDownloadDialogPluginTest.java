/*
 * Drives the red info download dialog on the list: a malformed code is refused, and the buyer's
 * sheet is downloaded twice, added the first time and updated the second.
 */
package kd.imc.sim.formplugin.redinfo;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.host.HostRunner;

class RedInfoDownloadDialogPluginTest {

    /** The buyer's uploaded sheet (kept in the buyer's own system, not ours) is downloaded by the seller: first new, then updated. */
    @Test
    void downloadsTheBuyersSheet() {
        // Sheet 301 is submitted and deleted before downloading. Code 24AB is refused, then an
        // empty code downloads, and a second dialog downloads the same sheet again.
        String out = HostRunner.runScript("seed redinfo/seed.json\ncontext org=100 user=1\n"
                + "op sim_red_info btn_submit 301\nop sim_red_info delete 301\n"
                + "list sim_red_info\nitem btn_download\nopen sim_red_info_download\nset infocode 24AB\nclick btnok\nset infocode null\nclick btnok\n"
                + "item btn_download\nopen sim_red_info_download\nclick btnok\n"
                + "dump sim_red_info org,applicant,status,infosource,buyertaxno,invoiceamount\n");
        assertTrue(out.contains("error: KDBizException: 信息表格式不正确\n"), out);
        assertTrue(out.contains("success: 下载成功，共下载1条，新增1条，更新0条\n"), out);
        assertTrue(out.contains("success: 下载成功，共下载1条，新增0条，更新1条\n"), out);
        // The stored sheet belongs to org 100 with applicant 1, status 3, source 3 and an amount
        // of -100.00.
        assertTrue(out.contains("\"org\":100,\"applicant\":\"1\",\"status\":\"3\",\"infosource\":\"3\",\"buyertaxno\":\"91440300MA5G00009Z\",\"invoiceamount\":-100.00}"), out);
    }
}
