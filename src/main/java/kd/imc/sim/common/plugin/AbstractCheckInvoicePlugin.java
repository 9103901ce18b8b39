/*
 * Validates the original blue invoice code and number from the dialog's model. It throws a
 * localized business exception at the first rule that fails.
 */
package kd.imc.sim.common.plugin;

import org.apache.commons.lang3.StringUtils;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 选择原蓝票的弹框：校验页面上填写的原蓝票代码（10或12位数字）、号码（8位数字）
 */
public abstract class AbstractCheckInvoicePlugin extends AbstractFormPlugin {

    protected void checkRedInvoice() {
        String invoiceCode = (String) getModel().getValue("originalinvoicecode");
        String invoiceNo = (String) getModel().getValue("originalinvoiceno");
        // The blank check runs first, so the pattern checks below never see null.
        if (StringUtils.isBlank(invoiceCode) || StringUtils.isBlank(invoiceNo)) {
            throw new KDBizException(ResManager.loadKDString("请输入原蓝票代码和号码", "AbstractCheckInvoicePlugin_0", "imc-sim-formplugin", new Object[0]));
        }
        // matches needs the whole value to fit, so exactly 10 or 12 digits pass, while 11 digits
        // or any letter fail.
        if (!invoiceCode.matches("\\d{10}|\\d{12}")) {
            throw new KDBizException(ResManager.loadKDString("原蓝票代码须为10位或12位数字", "AbstractCheckInvoicePlugin_1", "imc-sim-formplugin", new Object[0]));
        }
        if (!invoiceNo.matches("\\d{8}")) {
            throw new KDBizException(ResManager.loadKDString("原蓝票号码须为8位数字", "AbstractCheckInvoicePlugin_2", "imc-sim-formplugin", new Object[0]));
        }
    }
}
