package kd.imc.sim.formplugin.bill.originalbill;

import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * description:数电发票信息录入 原始单据界面
 */
@Deprecated
public class OriginalBillAllInvoicesPlugin extends AbstractFormPlugin {

}
