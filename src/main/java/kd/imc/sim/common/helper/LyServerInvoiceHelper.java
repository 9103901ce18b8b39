package kd.imc.sim.common.helper;

/**
 * 税控服务器（LyServer）开票帮助类
 */
public class LyServerInvoiceHelper {
}
