/*
 * Dialog plugin where the user picks an organisation, an applicant and the original blue invoice,
 * then returns them to the opening page. When the user clicks the invoice-number field, a picker
 * opens. For a seller applicant it lists the organisation's sales special invoices; otherwise it
 * lists the input special invoice pool, filtered by getRimCommonFilter. The applicant value
 * decides which fields are required and editable (changeApplicant) and which checks run when
 * btn_ok is pressed. editRedInfo validates the input, looks up the invoice, puts the chosen values
 * into a map for the parent page and closes the dialog.
 */
package kd.imc.sim.formplugin.redinfo;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.DateEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.bdm.common.constant.ImcPermItemEnum;
import kd.imc.bdm.common.constant.InvoiceStatus;
import kd.imc.bdm.common.constant.table.RedInfoConstant;
import kd.imc.bdm.common.helper.PermissionHelper;
import kd.imc.bdm.common.model.SaleInfo;
import kd.imc.bdm.common.util.DateUtils;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.bdm.common.util.TaxUtils;
import kd.imc.sim.common.helper.SimCallBackHelper;
import kd.imc.sim.common.plugin.AbstractCheckInvoicePlugin;
import kd.imc.sim.common.utils.InvoiceQFilterUtil;
import kd.imc.sim.formplugin.redconfirm.helper.RedConfirmBillHelper;

/**
 * 选择蓝票
 */
public class RedInfoDialogPlugin extends AbstractCheckInvoicePlugin {


	/**
	 * With a "data" custom parameter, the invoice fields and the organisation are filled from it
	 * and locked. Without it, the organisation comes from the request context and changeApplicant
	 * resets the fields for a seller. Both paths end with the applicant set to seller.
	 */
	@Override
	public void afterCreateNewData(EventObject e) {
		JSONObject jsonObject = (JSONObject) this.getView().getFormShowParameter().getCustomParam("data");
		if (null != jsonObject) {
			getModel().setValue("originalinvoicecode", jsonObject.getString("invoicecode"));
			getModel().setValue("originalinvoiceno", jsonObject.getString("invoiceno"));
			getModel().setValue("originalissuetime", jsonObject.get("issuetime"));
			this.getView().setEnable(false, "originalinvoicecode", "originalinvoiceno", "originalissuetime", "applicant",
					"org");
			// The organisation arrives as a nested JSON object, and only its "id" is written to
			// the org field.
			JSONObject org = (JSONObject) jsonObject.get("orgid");
			if (Objects.nonNull(org)) {
				getModel().setValue("org", org.get("id"));
			}
		} else {
			getModel().setValue("org", RequestContext.get().getOrgId());
			changeApplicant(RedInfoConstant.ApplicantEnum.SALER.getCode());
		}
		getModel().setValue("applicant", RedInfoConstant.ApplicantEnum.SALER.getCode());
	}

	/**
	 * 根据开具红字发票申请单参数变化
	 */
	private void changeApplicant(String applicant) {
		getModel().setValue("originalinvoicecode", null);
		getModel().setValue("originalinvoiceno", null);
		getModel().setValue("originalissuetime", null);

		TextEdit codeEdit = (TextEdit) getControl("originalinvoicecode");
		TextEdit noEdit = (TextEdit) getControl("originalinvoiceno");
		DateEdit dateEdit = (DateEdit) getControl("originalissuetime");

		//购买方申报 蓝票信息
		if (applicant.equals(RedInfoConstant.ApplicantEnum.BUYERDEDUCTED.getCode())) {
			codeEdit.setMustInput(false);
			noEdit.setMustInput(false);
			dateEdit.setMustInput(false);
			codeEdit.setEnable(null, false, 0);
			dateEdit.setEnable(null, false, 0);
		} else {
			codeEdit.setMustInput(true);
			noEdit.setMustInput(true);
			dateEdit.setMustInput(true);
			codeEdit.setEnable(null, true, 0);
			dateEdit.setEnable(null, true, 0);
		}
	}

	@Override
	public void propertyChanged(final PropertyChangedArgs e) {
		// Reacts only to applicant changes and takes the new value from the first entry of the
		// change set.
		if ("applicant".equals(e.getProperty().getName())) {
			changeApplicant((String) e.getChangeSet()[0].getNewValue());
		}
	}

	@Override
	public void registerListener(EventObject e) {
		// The invoice-number text field is registered for clicks so that click() can open the
		// invoice picker from it.
		this.addClickListeners("btn_ok");
		final TextEdit invoiceNoEdit = this.getView().getControl("originalinvoiceno");
		invoiceNoEdit.addClickListener(this);
	}

	@Override
	public void click(EventObject evt) {

		final Control source = (Control) evt.getSource();
		switch (source.getKey()) {
			case "originalinvoiceno":
				openVatInvoiceListView();
				break;
			case "btn_ok":
				editRedInfo();
				break;
			default:
		}
	}

	/**
	 * 打开发票列表
	 */
	private void openVatInvoiceListView() {
		Object org = getModel().getValue("org");
		if (org == null) {
			throw new KDBizException(ResManager.loadKDString("请先选择组织", "RedInfoDialogPlugin_0", "imc-sim-formplugin", new Object[0]));
		}
		String applicant = (String) getModel().getValue("applicant");
		// For a seller, the picker lists special-type invoices of this organisation whose status
		// is normal, whose total amount is above zero and whose iselepaper is not "1".
		if (RedInfoConstant.ApplicantEnum.SALER.getCode().equals(applicant)) {
			//蓝票范围为本组织开具的、正常的专用发票
			QFilter qFilter = new QFilter("invoicetype", QCP.in, InvoiceUtils.getSpecialInvoiceType())
					.and("invoicestatus", QCP.in, InvoiceStatus.NormalStatusArray)
					.and("orgid", QCP.equals, DynamicObjectUtil.getDynamicObjectLongValue(getModel().getValue("org")))
					// 价税合计>0
					.and("totalamount", QCP.large_than, BigDecimal.ZERO)
					.and("iselepaper", QCP.not_equals, "1");
			RedConfirmBillHelper.openListPage(this, qFilter, "sim_choose_vatinvoice", "originalinvoiceno", null, ResManager.loadKDString("销项开票列表", "RedInfoDialogPlugin_1", "imc-sim-formplugin", new Object[0]));
		} else {
			try {
				// The result of exists is not used. If the query or opening the pool page throws,
				// the exception is caught and a tip notification is shown instead of the picker.
				QFilter qFilter = getRimCommonFilter(applicant);
				QueryServiceHelper.exists("rim_inv_special", qFilter.toArray());
				Map<String, Object> customParams = new HashMap<>(4);
				RedConfirmBillHelper.openListPage(this, qFilter, "rim_inv_special", "rim_inv_special", customParams, ResManager.loadKDString("进项发票池", "RedInfoDialogPlugin_2", "imc-sim-formplugin", new Object[0]));
			} catch (Exception e) {
				// 找不到该实体
				this.getView().showTipNotification(ResManager.loadKDString("暂无数据选择", "RedInfoDialogPlugin_3", "imc-sim-formplugin", new Object[0]));
			}
		}
	}

	/**
	 * 构建【进项发票池】公共过滤条件
	 */
	private QFilter getRimCommonFilter(String applicant) {
		// Shared filter for the input invoice pool: type "0", invoice_status "0", this
		// organisation, and a buyer tax number equal to the organisation's sales tax number.
		// BUYERDEDUCTED narrows authenticate_flag to "2" or "3"; any other applicant allows "0",
		// "1" or "4".
		Object org = getModel().getValue("org");
		if (org == null) {
			throw new KDBizException(ResManager.loadKDString("请先选择组织", "RedInfoDialogPlugin_0", "imc-sim-formplugin", new Object[0]));
		}
		long orgId = DynamicObjectUtil.getDynamicObjectLongValue(getModel().getValue("org"));
		SaleInfo saleInfo = TaxUtils.getSaleInfoByOrg(orgId);
		QFilter qFilter = new QFilter("type", "=", "0")
				.and("invoice_status", "=", "0")
				.and("buyer_tax_no", "=", saleInfo.getSaleTaxNo())
				.and("org", "=", orgId);

		if (RedInfoConstant.ApplicantEnum.BUYERDEDUCTED.getCode().equals(applicant)) {
			qFilter.and("authenticate_flag", QCP.in, new String[]{"2", "3"});
		} else {
			qFilter.and("authenticate_flag", QCP.in, new String[]{"0", "1", "4"});
		}
		return qFilter;
	}

	/**
	 * 返回数据到开具页面
	 */
	private void editRedInfo() {
		// Checks run in order: organisation present, then permission to create sim_red_info for
		// it, then information table type not blank. Only after these pass are the
		// applicant-specific checks and lookups done.
		Object org = getModel().getValue("org");
		if (org == null) {
			throw new KDBizException(ResManager.loadKDString("组织不能为空", "RedInfoDialogPlugin_4", "imc-sim-formplugin", new Object[0]));
		}

		final long orgId = DynamicObjectUtil.getDynamicObjectLongValue(org);
		PermissionHelper.checkPermission("sim", "sim_red_info", orgId, ImcPermItemEnum.ITEM_NEW);
		TaxUtils.getSaleInfoByOrg(orgId);

		String applicant = (String) getModel().getValue("applicant");
		String originalInvoiceCode = (String) getModel().getValue("originalinvoicecode");
		String originalInvoiceNo = (String) getModel().getValue("originalinvoiceno");
		String infoType = (String) getModel().getValue("infotype");
		if (StringUtils.isBlank(infoType)) {
			throw new KDBizException(ResManager.loadKDString("信息表类型不能为空", "RedInfoDialogPlugin_5", "imc-sim-formplugin", new Object[0]));
		}

		// Every applicant except BUYERDEDUCTED must also pass checkRedInvoice and give a
		// blue-invoice date no later than now.
		if (!RedInfoConstant.ApplicantEnum.BUYERDEDUCTED.getCode().equals(applicant)) {

			checkRedInvoice();
			Date originalIssueTime = (Date) getModel().getValue("originalissuetime");
			if (originalIssueTime == null) {
				throw new KDBizException(ResManager.loadKDString("请输入蓝票开票日期", "RedInfoDialogPlugin_6", "imc-sim-formplugin", new Object[0]));
			}
			if (originalIssueTime.after(new Date())) {
				throw new KDBizException(ResManager.loadKDString("蓝票开票日期不能超过今天", "RedInfoDialogPlugin_7", "imc-sim-formplugin", new Object[0]));
			}
		}

		DynamicObject obj;
		// 销方发票
		if (RedInfoConstant.ApplicantEnum.SALER.getCode().equals(applicant)) {
			// For a seller, the invoice is looked up by code and number and limited to special
			// types and this organisation. loadSingle leaves obj null when nothing matches, and
			// then no amount or date checks run.
			QFilter qFilter = InvoiceQFilterUtil.getInvoiceByCodeAndNo(originalInvoiceCode, originalInvoiceNo)
					.and("invoicetype", QCP.in, InvoiceUtils.getSpecialInvoiceType())
					.and("orgid", QCP.equals, orgId);
			obj = BusinessDataServiceHelper.loadSingle("sim_vatinvoice", String.join(",", "id", "remainredamount", "canredtaxamount", "issuetime", "buyertype", "billno", "systemsource", "specialtype"), qFilter.toArray());
		} else {
			// 购买方或者受票方 进项发票
			if (StringUtils.isNotBlank(originalInvoiceNo) && StringUtils.isBlank(originalInvoiceCode)) {
				//无发票代码时发票号码置空
				getModel().setValue("originalinvoiceno", null);
			}
			// For the other applicants, a lookup happens only when a code is given; with no code,
			// obj stays null.
			if (StringUtils.isNotBlank(originalInvoiceCode)) {
				QFilter qFilter = getRimCommonFilter(applicant)
						.and("invoice_code", "=", originalInvoiceCode)
						.and("invoice_no", "=", originalInvoiceNo);
				obj = BusinessDataServiceHelper.loadSingle("rim_inv_special", "id", qFilter.toArray());
			} else {
				obj = null;
			}
		}

		// infotype starts as "0" and is replaced with the chosen type only when a seller invoice
		// is found. So for any other applicant, the parent always receives "0".
		final Map<String, Object> map = Maps.newHashMapWithExpectedSize(6);
		map.put("applicant", getModel().getValue("applicant"));
		map.put("originalinvoicecode", getModel().getValue("originalinvoicecode"));
		map.put("originalinvoiceno", getModel().getValue("originalinvoiceno"));
		map.put("originalissuetime", getModel().getValue("originalissuetime"));
		map.put("org", orgId);
		map.put("infotype", "0");
		map.put("pageId", this.getView().getPageId());

		if (obj != null) {
			map.put("id", obj.get("id"));
			if (RedInfoConstant.ApplicantEnum.SALER.getCode().equals(applicant)) {
				// Unless buyertype is "9", both the remaining red-flush amount and the flushable
				// tax amount must be above zero; for example, a remainredamount of 0 raises the
				// maximum-amount error.
				if (!"9".equals(obj.getString("buyertype"))) {
					BigDecimal remainRedAmount = obj.getBigDecimal("remainredamount");
					if (remainRedAmount.compareTo(BigDecimal.ZERO) <= 0) {
						throw new KDBizException(ResManager.loadKDString("已达到最大可红冲金额", "RedInfoDialogPlugin_8", "imc-sim-formplugin", new Object[0]));
					}
					BigDecimal canRedTaxAmount = obj.getBigDecimal("canredtaxamount");
					if (canRedTaxAmount.compareTo(BigDecimal.ZERO) <= 0) {
						throw new KDBizException(ResManager.loadKDString("已达到最大可红冲税额", "RedInfoDialogPlugin_9", "imc-sim-formplugin", new Object[0]));
					}
				}

				// The stored and entered dates are compared as DateUtils.format strings, so they
				// match only as finely as that format shows. The error message quotes the stored
				// date.
				String issueTime = DateUtils.format(obj.getDate("issuetime"));
				Date originalIssueTime = (Date) getModel().getValue("originalissuetime");
				if (!issueTime.equals(DateUtils.format(originalIssueTime))) {
					throw new KDBizException(String.format(ResManager.loadKDString("蓝票开票日期错误，正确日期应为%s", "RedInfoDialogPlugin_13", "imc-sim-formplugin", new Object[0]), issueTime));
				}

				// billno is passed back only when buyertype is "4".
				if ("4".equals(obj.get("buyertype"))) {
					map.put("billno", obj.get("billno"));
				}
				// 发票来源
				map.put("systemsource", obj.get("systemsource"));
				// 特定票种字段
				String specialType = obj.getString("specialtype");
				// Specialtype "18" cannot be combined with info type "0". Any other specialtype
				// cannot be combined with "2" or "3". For example, specialtype "18" with info type
				// "0" throws the first error.
				if ("18".equals(specialType) && "0".equals(infoType)) {
					throw new KDBizException(ResManager.loadKDString("机动车发票的信息表类型有误，请修改。", "RedInfoDialogPlugin_11", "imc-sim-formplugin", new Object[0]));
				}
				if (!"18".equals(specialType)) {
					if ("2".equals(infoType) || "3".equals(infoType)) {
						throw new KDBizException(ResManager.loadKDString("非特殊票种发票的信息表类型请选择非特殊票种，请修改。", "RedInfoDialogPlugin_12", "imc-sim-formplugin", new Object[0]));
					}
				}
				// 信息表类型
				map.put("infotype", infoType);
			}
		}
		// The map is handed to the parent before the dialog closes.
		this.getView().returnDataToParent(map);
		this.getView().close();
	}

	@Override
	public void closedCallBack(final ClosedCallBackEvent closedCallBackEvent) {
		// Results from the invoice pickers this dialog opens come back here and are handled by
		// SimCallBackHelper.
		SimCallBackHelper.callBack(this, closedCallBackEvent);
	}
}
