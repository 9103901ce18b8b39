/*
 * Fills the success form shown after a blank invalidation. afterCreateNewData reads num,
 * invoicecode, invoiceno and invoiceendno from the opener's custom parameters and writes each one,
 * inside its localized sentence, into the title, invoicecode, invoiceno and invoiceendno fields.
 */
package kd.imc.sim.formplugin.issuing.invalid;

import java.util.EventObject;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * <p>
 * 发票空白作废后续处理表单插件
 * </p>
 */
public class BlankInvalidInvoiceSuccessPlugin extends AbstractFormPlugin {

	@Override
	public void afterCreateNewData(EventObject e) {
		FormShowParameter formShowParameter = getView().getFormShowParameter();
		// The opening form supplies these custom parameters; a missing key formats as "null" in
		// the text, because String.format prints a null argument that way.
		Map<String, Object> customParams = formShowParameter.getCustomParams();
		// "本次共空白作废%s张发票"
		getView().getModel().setValue("title", String.format(ResManager.loadKDString("本次共空白作废%s张发票",
			"BlankInvalidInvoiceSuccessPlugin_0", "imc-sim-formplugin", new Object[] {}), customParams.get("num")));
		// "发票代码：%s
		getView().getModel().setValue("invoicecode",
			String.format(ResManager.loadKDString("发票代码：%s", "BlankInvalidInvoiceSuccessPlugin_1",
				"imc-sim-formplugin", new Object[] {}), customParams.get("invoicecode")));
		// "作废起始号码：%s
		getView().getModel().setValue("invoiceno",
			String.format(ResManager.loadKDString("作废起始号码：%s", "BlankInvalidInvoiceSuccessPlugin_2",
				"imc-sim-formplugin", new Object[] {}), customParams.get("invoiceno")));
		// "作废终止号码：%s
		getView().getModel().setValue("invoiceendno",
			String.format(ResManager.loadKDString("作废终止号码：%s", "BlankInvalidInvoiceSuccessPlugin_3",
				"imc-sim-formplugin", new Object[] {}), customParams.get("invoiceendno")));
	}

}
