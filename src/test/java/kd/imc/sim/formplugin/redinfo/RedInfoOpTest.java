/*
 * Runs submit (upload) and then revoke over four red-info sheets in one script. It checks the
 * per-row errors, the ids each batch completed and the final status fields.
 */
package kd.imc.sim.formplugin.redinfo;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.host.HostRunner;

class RedInfoOpTest {

    /** Upload through the tax-control channel and the virtual device, then revoke; sheets in the wrong state are refused. */
    @Test
    void uploadsAndRevokes() {
        // Submit is given 301,302,303,300 in that order. The "done for" lists show 301 and 302
        // passing and 300 and 303 failing, and the later revoke accepts only 301.
        String out = HostRunner.runScript("seed redinfo/seed.json\ncontext org=100 user=1\n"
                + "op sim_red_info btn_submit 301,302,303,300\nop sim_red_info btn_revoke 301,300\n"
                + "dump sim_red_info status,infostatus,infocode,statusdescribe\n");
        assertTrue(out.contains("error 303: 信息表流水号49900000000120240601000004已上传，不能重复上传\n"), out);
        assertTrue(out.contains("error 300: 信息表流水号49900000000120240601000001上传失败：销方申请的红字信息表对应的蓝字发票不存在\n"
                + "failed, done for [301, 302]\n"), out);
        assertTrue(out.contains("error 300: 信息表49900000000120240601000001不是审核通过未开具的状态，不能撤销\nfailed, done for [301]\n"), out);
        // infocode is matched as any 16 digits because the number comes from the upload, not the
        // seed; the (?s) flag lets matches() span the whole multi-line transcript.
        assertTrue(out.matches("(?s).*\\{\"id\":301,\"status\":\"5\",\"infostatus\":\"TZD0082\",\"infocode\":\"\\d{16}\",\"statusdescribe\":\"已撤销\"}.*"), out);
        assertTrue(out.matches("(?s).*\\{\"id\":302,\"status\":\"3\",\"infostatus\":\"TZD0000\",\"infocode\":\"\\d{16}\",\"statusdescribe\":\"审核通过\"}.*"), out);
    }
}
