/*
 * Exercises the invoice query list, the scan-invoice list and the tax-bureau file import. Actions
 * are run on selected rows, and callbacks stand in for the dialogs they open. Each test runs one
 * HostRunner script and checks the printed tips, the opened forms with their parameters, and the
 * dumped rows. The import test first writes a small workbook in a temporary folder, which the
 * script then uploads.
 */
package kd.imc.sim.formplugin.issuing;

import static kd.imc.sim.formplugin.issuing.CreateInvoicePluginTest.SEED;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileOutputStream;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kd.bos.host.HostRunner;

public class InvoiceQueryListPluginTest {

    @Test
    void changesTheOrganisationOfSyncedInvoicesOnly() throws Exception {
        // A selection holding 901 is refused because 901 is not from data sync or input download.
        // 903 and 904 pass, and callback 101 moves both. Finally user 2 in org 100 tries again and
        // lacks the permission.
        String out = HostRunner.runScript(SEED + "list sim_vatinvoice select=903,901\nitem editorg\n"
                + "list sim_vatinvoice select=903,904\nitem editorg\ncallback editorg 101\ndump sim_vatinvoice id,orgid,orgid.name\n"
                + "context org=100 user=2\nlist sim_vatinvoice select=903\nitem editorg\n");
        assertTrue(out.contains("tip: 只能对数据来源为\"数据同步\",\"进项下载\"进行修改"), out);
        // The org dialog opens with the current org 100, and the callback with 101 reports
        // success.
        assertTrue(out.contains("shown form sim_edit_org status=ADDNEW params={orgid=100} callback=editorg\n> callback editorg 101\nsuccess: 组织修改成功"), out);
        // Both selected invoices now point to org 101.
        assertTrue(out.contains("{\"id\":903,\"orgid\":\"bos_org#101\",\"orgid.name\":\"深圳门店\"}\n  {\"id\":904,\"orgid\":\"bos_org#101\",\"orgid.name\":\"深圳门店\"}"), out);
        assertTrue(out.contains("error: KDBizException: 您没有当前组织的“修改组织”权限"), out);
    }

    @Test
    void scanListOpensTheIssuingPageForOneTitleAndDeletes() throws Exception {
        // Issuing with nothing selected gives a tip. Selecting scan row 70 opens the issuing page
        // with scan_pk 70, and a confirmed delete leaves the table empty.
        String out = HostRunner.runScript(SEED + "list sim_scan_invoice\nitem btn_openinvoice\nlist sim_scan_invoice select=70\n"
                + "item btn_openinvoice\nitem btn_delete\nconfirm btn_delete yes\ndump sim_scan_invoice\n");
        assertTrue(out.contains("tip: 请选择一条数据进行开票。"), out);
        assertTrue(out.contains("shown form sim_create_invoice status=ADDNEW params={scan_pk=70}"), out);
        assertTrue(out.contains("success: 操作成功！\n> dump sim_scan_invoice\nsim_scan_invoice: 0 rows"), out);
    }

    @Test
    void listActionsCheckTheChosenInvoicesAndOpenTheirDialogs() throws Exception {
        // Copy-issue with two rows is refused, while export and resend open their dialogs. A
        // resend callback listing 00000903 reports it as failed. Later steps cover printing 901,
        // downloading a mix of electronic and paper, tracing 904, and resending 1900000000001
        // alone and with 903.
        String out = HostRunner.runScript(SEED + "list sim_vatinvoice select=901,903\nitem copyissue\nitem export\nitem btn_re_send\n"
                + "callback msg_resend_email {\"sendResult\":[\"00000903\"]}\n"
                + "list sim_vatinvoice select=901\nitem copyissue\nlist sim_vatinvoice select=901\nitem printinvoice\n"
                + "list sim_vatinvoice select=901,905\nitem btn_download\nlist sim_vatinvoice select=904\nitem trackup\n"
                + "list sim_vatinvoice select=1900000000001\nitem btn_re_send\ncallback msg_resend 0\n"
                + "list sim_vatinvoice select=1900000000001,903\nitem btn_re_send\ncallback msg_resend_email "
                + "{\"continueSendArray\":[1900000000001],\"email\":\"caiwu@example.com\",\"oneInvoiceSend\":\"oneInvoiceSend\"}\n");
        assertTrue(out.contains("tip: 一次仅能选择一条数据进行复制开票"), out);
        // Export gets the selected keys and an org filter on org 100; the search date is null
        // because none was set.
        assertTrue(out.contains("shown form sim_export_invoice status=ADDNEW params={search_date=null, keys=[901, 903], "
                + "orgIdFilter={\"p\":\"orgid\",\"v\":100,\"cp\":\"=\",\"n\":[]}, exportFilters=[]} callback=export_invoice"), out);
        assertTrue(out.contains("shown form sim_msg_resend status=ADDNEW params={pks=[901, 903]} callback=msg_resend_email"), out);
        // The confirm lists the numbers named in sendResult as failed pushes.
        assertTrue(out.contains("confirm OK: 以下发票号码重推失败 (发票号码：00000903"), out);
        assertTrue(out.contains("shown form sim_create_invoice status=ADDNEW params={copyissueid=901} callback=copyissue"), out);
        // 901 is not a successfully issued paper invoice, so overprinting is refused.
        assertTrue(out.contains("error: KDBizException: 发票00000901不是开具成功的纸质发票，不能套打"), out);
        // 901 and 905 mix electronic and paper invoices, which cannot be downloaded together.
        assertTrue(out.contains("tip: 电子发票与纸质发票不能同时下载"), out);
        // 904 comes from input download, so tracing up its source is not allowed.
        assertTrue(out.contains("tip: 所选数据包含进项下载数据不允许上查。"), out);
        // A single resend callback returning 0 reports the push as successful.
        assertTrue(out.contains("params={pks=1900000000001} callback=msg_resend\n> callback msg_resend 0\nsuccess: 重新推送成功"), out);
        // the push task mails the invoice
        assertTrue(out.contains("success: 重发成功，请在3个月内下载发票文件"), out);
    }

    @Test
    void importsTheTaxBureausInvoiceFileLeavingKnownInvoicesOut(@TempDir File dir) throws Exception {
        File file = new File(dir, "tax.xlsx");
        // Header row, then one invoice unknown to the seed and one that repeats 901's code and
        // number.
        String[][] rows = {{"发票代码", "发票号码", "销方识别号", "开票日期", "金额", "税额", "发票票种"},
            {"044031900666", "00000001", "91440300MA5G000001", "2024-05-06", "100.00", "13.00", "增值税普通发票"},
            {"044031900111", "00000901", "91440300MA5G000001", "2024-05-01", "140.00", "18.20", "增值税电子普通发票"}};
        try (XSSFWorkbook book = new XSSFWorkbook(); FileOutputStream out = new FileOutputStream(file)) {
            XSSFSheet sheet = book.createSheet();
            // Unlike the import dialog test, there is no title row, so the header sits on sheet
            // row 0.
            for (int r = 0; r < rows.length; r++) {
                Row row = sheet.createRow(r);
                for (int c = 0; c < rows[r].length; c++) {
                    row.createCell(c).setCellValue(rows[r][c]);
                }
            }
            book.write(out);
        }
        // The file is uploaded to the list toolbar under the import_tax key, then the invoices are
        // dumped.
        String out = HostRunner.runScript(SEED + "list sim_vatinvoice\nupload toolbarap " + file.getPath() + " import_tax\n"
                + "dump sim_vatinvoice invoicecode,invoiceno,invoicetype,issuestatus,invoiceamount\n");
        // The new invoice is stored as type 007 with issue status "0" and its amount kept at two
        // decimals.
        assertTrue(out.contains("\"invoicecode\":\"044031900666\",\"invoiceno\":\"00000001\",\"invoicetype\":\"007\",\"issuestatus\":\"0\","
                + "\"invoiceamount\":100.00}"), out);
        // The row count is what shows that the row repeating 901 was not imported again.
        assertTrue(out.contains("sim_vatinvoice: 8 rows"), out);
    }
}
