package kd.imc.sim.formplugin.report.plugin;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.host.HostRunner;

class SimAllEleAccountCheckPluginTest {

    private static final String OPEN = "seed report/account-check-seed.json\ncontext org=300 user=7\nopen sim_alle_account_check\n"
            + "set starttime 2024-05-01\nset endtime 2024-05-31\nset invoicetypeintvalue 10xdp\n";

    @Test
    void invoicesTheTaxAuthorityDoesNotHaveFailTheCheckAndTheirLinksShowThem() {
        String out = HostRunner.runScript(OPEN + "item query\nlink invoiceno 1\nlink invoiceno 0\nshow\n");
        assertTrue(out.contains("0 {\"invoiceno\":\"24310000000000000001\",\"salername\":\"上海数电科技有限公司\",\"org\":\"bdm_org#300\",\"buyername\":\"丁客户\","
                + "\"invoicetype\":\"10xdp\",\"issuetime\":\"2024-05-06 10:00:00\",\"totalamount\":113.00,\"invoiceamount\":100.00,\"totaltax\":13.00,"
                + "\"checkstatus\":\"0\",\"failreason\":\"1\",\"pdfurl\":\"\"}"), out);
        assertTrue(out.contains("1 {\"invoiceno\":\"24310000000000000002\""), out);
        assertTrue(out.contains("labelap: text=对账成功：0张发票\t\t\t对账失败：2张发票"), out);
        assertTrue(out.matches("(?s).*> link invoiceno 1\nopen url: http://127\\.0\\.0\\.1:\\d+/file/24310000000000000002\\.pdf\n.*"), out);
        assertTrue(out.contains("> link invoiceno 0\nshown form sim_vatinvoice status=VIEW pk=951\n"), out);
    }

    @Test
    void refusedChecks() {
        String out = HostRunner.runScript(OPEN
                + "set starttime 2024-04-01\nitem query\nset starttime 2024-05-01\n"
                + "set invoicetypeintvalue null\nitem query\nset invoicetypeintvalue 10xdp\n"
                + "set orgname null\nitem query\n"
                + "seed report/report-seed.json\nset orgname @bdm_org:100\nitem query\n");
        assertTrue(out.contains("error: KDBizException: 时间间隔最大为31天"), out);
        assertTrue(out.contains("error: KDBizException: 发票类型必填"), out);
        assertTrue(out.contains("error: KDBizException: 组织必填"), out);
        assertTrue(out.contains("税号:[91440300MA5H000001]未查询到账号信息，请前往基础资料-企业管理-数电配置进行相关配置"), out);
    }
}
