/*
 * Fills a read-only invoice view form from a sim_vatinvoice record. The record is found by invoice
 * code and number when either is given, otherwise by the id parameter. dealInvoice adjusts item
 * tax rates and the skm text on the loaded object before its values are copied into the model, so
 * the page shows the adjusted values. The title label, cancellation panel, layout-file tip and
 * special title are then set from the invoice fields.
 */
package kd.imc.sim.formplugin.issuing;

import com.google.common.collect.ImmutableSet;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Optional;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.Label;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.constant.InvoiceType;
import kd.imc.bdm.common.helper.AllEleAuthHelper;
import kd.imc.bdm.common.helper.ReducedHelper;
import kd.imc.bdm.common.util.ComboEditUtil;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.bdm.common.util.ModelUtil;
import kd.imc.sim.common.model.invoice.TaxedTypeEnum;
import kd.imc.sim.common.utils.InvoiceQFilterUtil;

import org.apache.commons.lang3.StringUtils;

public class IssueInvoicePlugin extends AbstractFormPlugin {

	@Override
	public void afterCreateNewData(EventObject e) {
		// 初始化
		String invoiceCode = Optional.ofNullable((String) this.getView().getFormShowParameter().getCustomParam("invoiceCode")).orElse("");
		String invoiceNo = Optional.ofNullable((String) this.getView().getFormShowParameter().getCustomParam("invoiceNo")).orElse("");
		Long pkId = (Long) this.getView().getFormShowParameter().getCustomParam("id");
		// When a code or number is given and finds an invoice, its key replaces the id parameter;
		// if nothing is found, the id parameter is still used.
		if (StringUtils.isNotBlank(invoiceCode) || StringUtils.isNotBlank(invoiceNo)){
			DynamicObject invoice = BusinessDataServiceHelper.loadSingle("sim_vatinvoice", "", InvoiceQFilterUtil.getInvoiceByCodeAndNo(invoiceCode, invoiceNo).toArray());
			if (invoice != null){
				pkId = (Long) invoice.getPkValue();
			}
		}

		// With no id and no match the form stays empty.
		if (pkId == null){
			return;
		}
		DynamicObject invoiceDynamicObject = BusinessDataServiceHelper.loadSingle(pkId, "sim_vatinvoice");
		// Must run before the model copy, because it edits the loaded object rather than the
		// model.
		dealInvoice(invoiceDynamicObject);
		
		getView().setStatus(OperationStatus.VIEW);
		
		ModelUtil.setModelAndEntryValueFromDynamicObject(invoiceDynamicObject, this);
		// The roll and all-electronic forms skip this handling. On other forms cancelflex is
		// hidden unless invoicestatus is "6", and in that case invaliddate is copied when present.
		if (!this.getView().getFormShowParameter().getFormId().equals("sim_vatinvoice_show_roll")
				&& !getView().getFormShowParameter().getFormId().equals("sim_vatinvoice_show_all")) {
			// 处理冲红发票
			if (!"6".equals(invoiceDynamicObject.getString("invoicestatus"))) {
				getView().setVisible(Boolean.FALSE, new String[] { "cancelflex" });
			} else {
				if (invoiceDynamicObject.get("invaliddate") != null) {
					getModel().setValue("invaliddate", invoiceDynamicObject.get("invaliddate"));
				}
			}
		}
		// 修改抬头类型
		Label invoiceTypeTitleLabel = this.getView().getControl("invoicetitle");
		invoiceTypeTitleLabel.setText(InvoiceType.getInvoiceDescription(invoiceDynamicObject.getString("invoicetype")));
		// 提示电子发票版式文件正在生成
		ImmutableSet<String> buyerTypeSet = ImmutableSet.of("2", "8", "9");
		if (!StringUtils.isEmpty(invoiceDynamicObject.getString("buyertype")) && !buyerTypeSet.contains(invoiceDynamicObject.getString("buyertype"))
				&& InvoiceUtils.getEtcInvoiceType().contains(invoiceDynamicObject.getString("invoicetype"))) {
			this.getView().showTipNotification(ResManager.loadKDString("电子发票版式文件正在生成中，请稍后查看。", "IssueInvoicePlugin_0", "imc-sim-formplugin"), 5000);
		}
		// 修改专用标题 通行费（增值税电子票据）：通行费 月结通行费：空
		String specialType = invoiceDynamicObject.getString("specialtype");
		if ("06".equals(specialType)) {
			Label invoiceTitleLabel = this.getView().getControl("txf");
			invoiceTitleLabel.setText(ResManager.loadKDString("通行费", "IssueInvoicePlugin_1", "imc-sim-formplugin"));
		}
		if ("07".equals(specialType)) {
			Label invoiceTitleLabel = this.getView().getControl("txf");
			invoiceTitleLabel.setText("");
		}
	}

	private void dealInvoice(DynamicObject invoiceDynamicObject) {
		DynamicObjectCollection items = invoiceDynamicObject.getDynamicObjectCollection("items");
		ComboEdit comboEdit = (ComboEdit) this.getControl("taxrate");
		HashMap<String, String> addNew = new HashMap<>();
		String taxedType = invoiceDynamicObject.getString("taxedtype");
		boolean isReduced = TaxedTypeEnum.subtract.getValue().equals(taxedType);
		// 全电
		if (AllEleAuthHelper.isElePaper(invoiceDynamicObject.getString("iselepaper"))
                && StringUtils.isNotBlank(invoiceDynamicObject.getString("alletaxinvoiceno"))) {
            String allEInvoiceNo = invoiceDynamicObject.getString("alletaxinvoiceno");
            String description = String.format(ResManager.loadKDString("数电票号码：%1$s%2$s全国增值税发票查验平台：%3$s%4$s",
                    "IssueInvoicePlugin_4", "imc-sim-formplugin"), allEInvoiceNo, "\n", "\n",
                    "https://inv-veri.chinatax.gov.cn/");
            invoiceDynamicObject.set("skm", description);
        }

		for (DynamicObject item : items) {
			// 零税率添加，同前端摆动	
			String zeroMark = item.getString("zerotaxmark");
			String taxMark = item.getString("taxpremark");
			// Zero-rate items (zerotaxmark "1" or "2" with taxpremark "1") show zzstsgl as their
			// tax rate. Each such value is collected once, since the map drops duplicates, so the
			// combo can offer it.
			if (("1".equals(zeroMark) || "2".equals(zeroMark)) && "1".equals(taxMark)) {
				item.set("taxrate", item.get("zzstsgl"));
				addNew.put(item.getString("zzstsgl"), item.getString("zzstsgl"));
			}
			// Under reduced taxation, items that ReducedHelper flags for special calculation show
			// "***". This runs after the zero-rate step and overrides it.
			if (isReduced && ReducedHelper.isSpecialCalc(item.get("zzstsgl"))) { // 票面要求显示，*** 隐藏
				item.set("taxrate", "***");
			}
		}
		// Adds the collected zero-rate values to the taxrate combo options.
		ComboEditUtil.fillComboEdit(comboEdit, addNew, true);
	}

}
