/*
 * Turns a red information record (sim_red_info, keyed by the form's "id" parameter) into a red
 * sim_vatinvoice and issues it. On form creation the record is loaded, blank seller, buyer, payee
 * and reviewer data are filled in, and the record is copied into the model; the device, terminal,
 * heading, remark and next paper code/number are then set. While the user edits, a change to num
 * or unitprice recomputes the other, and switching issuecontent rebuilds the detail rows from the
 * record or from linked original bills, optionally merged; two page-cache flags stop these
 * programmatic writes from firing the linkage again. Clicking btn_openinvoice validates the rows
 * and the record and builds the invoice. If a goods code/remark prompt or a receivable write-off
 * prompt is needed, the invoice JSON and record key go into the page cache so confirmCallBack can
 * finish later. Issuing runs under a distributed lock and writes the returned code, number, status
 * and issue time back to the record.
 */
package kd.imc.sim.formplugin.redinfo;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.common.base.Joiner;
import com.google.common.collect.ImmutableSet;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IMetadata;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dlock.DLock;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.EntryProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.TextEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.actions.SerializationUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.bdm.common.constant.ComponentInterfaceTypeEnum;
import kd.imc.bdm.common.constant.EquipmentType;
import kd.imc.bdm.common.constant.ImcPermItemEnum;
import kd.imc.bdm.common.constant.InvoiceType;
import kd.imc.bdm.common.constant.table.RedInfoConstant;
import kd.imc.bdm.common.dto.ComponentRequest;
import kd.imc.bdm.common.dto.ComponentResponse;
import kd.imc.bdm.common.dto.PaperInvoiceRollInfoDTO;
import kd.imc.bdm.common.enums.CancelRedEum;
import kd.imc.bdm.common.helper.BotpHelper;
import kd.imc.bdm.common.helper.ComponentServiceHelper;
import kd.imc.bdm.common.helper.DrawerStrategyHelper;
import kd.imc.bdm.common.helper.EquipmentHelper;
import kd.imc.bdm.common.helper.ImcBaseDataHelper;
import kd.imc.bdm.common.helper.PermissionHelper;
import kd.imc.bdm.common.helper.invoice.RemarkTemplateHelper;
import kd.imc.bdm.common.message.constant.ErrorType;
import kd.imc.bdm.common.message.exception.MsgException;
import kd.imc.bdm.common.message.model.MsgResponse;
import kd.imc.bdm.common.model.DrawerStrategyDTO;
import kd.imc.bdm.common.model.SaleInfo;
import kd.imc.bdm.common.util.BigDecimalUtil;
import kd.imc.bdm.common.util.CacheHelper;
import kd.imc.bdm.common.util.ConvertUpMoneyUtils;
import kd.imc.bdm.common.util.DateUtils;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.EquipmentUtil;
import kd.imc.bdm.common.util.GBKUtils;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.bdm.common.util.ModelUtil;
import kd.imc.bdm.common.util.PropertieUtil;
import kd.imc.bdm.common.util.TaxUtils;
import kd.imc.bdm.common.util.ViewUtil;
import kd.imc.sim.common.constant.BillConstant;
import kd.imc.sim.common.dto.ErrorMsgDTO;
import kd.imc.sim.common.helper.BillHelper;
import kd.imc.sim.common.helper.RedInfoHelper;
import kd.imc.sim.common.helper.issueinvoice.PriceHelper;
import kd.imc.sim.common.helper.issueinvoice.UnitPriceHelper;
import kd.imc.sim.common.model.invoice.IssueTypeEnum;
import kd.imc.sim.common.model.invoice.TaxedTypeEnum;
import kd.imc.sim.common.model.redinfo.RedInfoDTO;
import kd.imc.sim.common.service.InvoiceCheckService;
import kd.imc.sim.common.service.IssueInvoiceService;
import kd.imc.sim.formplugin.issuing.helper.IssueInvoiceHelper;
import kd.imc.sim.formplugin.redinfo.service.AbstractInitRedInfoService;
import kd.imc.sim.untrans.SimFormPluginConstellationUntrans;

import org.apache.commons.lang3.ObjectUtils;

/**
 * Page cache keys shared between the handlers: PRICE_NUM_CHANGE and warpDataDontChange suppress
 * linkage, and sbillid holds the source bill ids found when the issue-content field is shown.
 * redinfo_invoice_param, redinfo_db_param and cancelOrRedArInvoiceBillPks carry a prepared invoice
 * across confirmation dialogs.
 */
public class RedInfoOpenInvoicePlugin extends AbstractFormPlugin implements SimFormPluginConstellationUntrans {

	/**
	 * The logger is named after AbstractInitRedInfoService, so entries from this plugin appear
	 * under that class in the log.
	 */
	protected static final Log log = LogFactory.getLog(AbstractInitRedInfoService.class);
	/**
	 * One-shot flag: code that writes num or unitprice puts it first, and the next calculateNum or
	 * calculateUnitPrice call removes it and returns without recomputing, so a price change does
	 * not bounce back into a quantity change.
	 */
	private static final String PRICE_NUM_CHANGE = "PRICE_NUM_CHANGE"; //标记为单价和数量做完了联动
	private static final String MAIN_REMARK = "text_other_remark";// 发票备注
	/**
	 * While present, propertyChanged returns at once; setRedInfoDetailView puts it before copying
	 * rows into the entry and removes it afterwards.
	 */
	private static final String PAGE_CACHE_WARP_DATA_DONT_CHANGE = "warpDataDontChange";// 标记明细回填期间不触发属性变化联动

	/**
	 * 数据回填
	 * 
	 * @param e
	 */
	public void afterCreateNewData(EventObject e) {
		// The record is looked up by the "id" custom parameter, and a deleted record stops the
		// form with an error. The two fill-in helpers below change only the loaded object; they
		// run before ModelUtil copies it into the model so the filled values reach the page, and
		// nothing is saved here.
		Object pkValue = this.getView().getFormShowParameter().getCustomParam("id");
		DynamicObject redInfo = BusinessDataServiceHelper.loadSingle(pkValue, "sim_red_info");
		if (null == redInfo) {
			throw new KDBizException(ResManager.loadKDString("红字信息表数据已不存在，请核对！", "RedInfoOpenInvoicePlugin_0", "imc-sim-formplugin",
					new Object[0]));
		}
		// 将空的销方、收款人信息根据销方携带
		setSalerInfoAndPayeeIsNull(redInfo);
		// 将空的购方信息根据购方携带
		setBuyerInfoIsNull(redInfo);
		// 数据回填一
		ModelUtil.setModelAndEntryValueFromDynamicObject(redInfo, this);
		// 数据回填二
		BigDecimal totalAmount = redInfo.getBigDecimal("totalamount").setScale(2, 4);
		// Rounds the total to two places with mode 4 (HALF_UP), e.g. -1234.565 becomes -1234.57,
		// then shows the uppercase Chinese form next to the digits.
		this.getModel().setValue("text_total_amount",
				"（大写） " + ConvertUpMoneyUtils.toChinese(totalAmount.toString()) + " （小写） " + totalAmount);
		// The invoice date is today's date as formatted by DateUtils, not a date from the record.
		this.getModel().setValue("text_invoice_date", DateUtils.format(new Date()));
		this.getModel().setValue("text_invoice_remark", RemarkTemplateHelper.generateRedInfoRemark(redInfo));
		// The heading depends on the seller tax number and the record's invoice type;
		// propertyChanged refreshes it when invoicetype changes.
		setInvoiceName(redInfo.getString("salertaxno"), redInfo.getString("invoicetype"));

		// The record's device number is put into the model before setEquipmentAndTerminaNo, which
		// hands the jqbh and terminalno field keys to EquipmentUtil.
		this.getModel().setValue("jqbh", redInfo.getString("jqbh"));
		setEquipmentAndTerminaNo();

		//判断是否需要去掉机器编号
		if (EquipmentHelper.isDisableJQBH(redInfo.getString("salertaxno"), getModel().getValue("jqbh"))) {
			this.getModel().setValue("jqbh", null);
		}

		String viewJQBH = (String)this.getModel().getValue("jqbh");
		// The record's terminal number is restored only while a device number remains in the
		// model.
		if(!StringUtils.isEmpty(viewJQBH)){
			this.getModel().setValue("terminalno", redInfo.getString("terminalno"));
		}

		// For a paper special invoice this schedules the client callback that asks the device for
		// the next code and number; other types get both fields cleared.
		this.setNextInvoiceCodeNo(redInfo.getString("invoicetype"));
		setTobacco(redInfo);
		// true puts the record's applyreason into the other-remark field; switching issue content
		// to original bills later replaces it.
		setRemark(true);

		String drawer = (String)this.getModel().getValue("drawer");
		// A blank drawer falls back to the logged-in user's name.
		if(StringUtils.isBlank(drawer)){
			this.getModel().setValue("drawer", RequestContext.get().getUserName());
		}

		// isShowIssueContent also caches the matching source bill ids under sbillid when it
		// returns true.
		this.getView().setVisible(isShowIssueContent(redInfo), "issuecontent");
	}

	@Override
	public void beforeItemClick(BeforeItemClickEvent evt) {
		// Runs before itemClick for the same button, so the issue path sees the shortened values:
		// each non-zero unit price is cut to 16 characters and each non-zero quantity to 17
		// through cutNum. The flag is put before every write so the resulting propertyChanged does
		// not recompute the partner field.
		if ("btn_openinvoice".equals(evt.getItemKey())) {
			DynamicObjectCollection items = (DynamicObjectCollection) this.getModel().getEntryEntity("items");
			for (int i = 0; i < items.size(); i++) {
				BigDecimal unitPrice = items.get(i).getBigDecimal("unitprice");
				BigDecimal number = items.get(i).getBigDecimal("num");
				if(unitPrice.compareTo(BigDecimal.ZERO) != 0){
					unitPrice = cutNum(unitPrice, 16);
					this.getPageCache().put(PRICE_NUM_CHANGE, PRICE_NUM_CHANGE);
					getModel().setValue("unitprice", unitPrice, i);
				}
				if(number.compareTo(BigDecimal.ZERO) != 0){
					number = cutNum(number, 17);
					this.getPageCache().put(PRICE_NUM_CHANGE, PRICE_NUM_CHANGE);
					getModel().setValue("num", number, i);
				}
			}
		}
	}
	/**
	 * 截取数量单价
	 */
	public BigDecimal cutNum(BigDecimal bigDecimal,int length){
		// Works on the toString text, sign and decimal point included. When the text is longer
		// than length and the integer part (with any minus sign) is shorter, the scale becomes
		// length minus integer length minus one, using mode 1 (DOWN, truncating toward zero).
		// Example: -1.23456789012345678 with length 17 has integer part "-1", gets scale 14 and
		// becomes -1.23456789012345, exactly 17 characters. An integer part as long as the limit
		// leaves the value unchanged.
		String numLong = String.valueOf(bigDecimal);
		if(numLong.length() > length){
			String[] strings = numLong.split("\\.");
			int num1 =  strings[0].length();
			if(num1 < length){
				return bigDecimal.setScale(length-num1-1,1);
			}
		}
		return bigDecimal;
	}

	public void setEquipmentAndTerminaNo(){
		// Seller info comes from the org in the model; the final true argument is passed through
		// to EquipmentUtil unchanged.
		long orgId = DynamicObjectUtil.getDynamicObjectLongValue(getModel().getValue("org"));
		//销方信息
		SaleInfo saleInfo = TaxUtils.getSaleInfoByOrg(orgId);
		EquipmentUtil.initEquipmentAndTerminal(this, orgId, saleInfo.getSaleTaxNo(), "jqbh", "terminalno", true);
	}

	private Boolean isShowIssueContent(DynamicObject redInfo){
		try {
			// Only records with infosource "5" can offer the choice; any other source hides it.
			if (!"5".equals(redInfo.getString("infosource"))) {
				return false;
			}
			// First step: non-deleted relation rows whose target is this record give the source
			// bill ids.
			DynamicObject[] billRelations = BusinessDataServiceHelper.load("sim_bill_inv_relation",
					"sbillid",
					(new QFilter("tbillid", "=", redInfo.getPkValue()).and("isdelete", "!=", "Y")).toArray());
			if (billRelations.length == 0) {
				return false;
			} else {
				Object[] sBillIds = Stream.of(billRelations).map(o -> o.getLong("sbillid")).distinct().toArray();
				// Second step: all non-deleted relations of those source bills are read back, and
				// their distinct target ids must be exactly one, meaning the source bills link to
				// no target other than this record.
				DynamicObject[] invRelation = BusinessDataServiceHelper.load("sim_bill_inv_relation",
					String.join(",", "tbillid", "pushtype"),
						(new QFilter("sbillid", "in", sBillIds)).and("isdelete", "!=", "Y").toArray());
				Object[] tBillIds = Stream.of(invRelation).map(o -> o.getLong("tbillid")).distinct().toArray();
				if (tBillIds.length == 0 || tBillIds.length > 1) {
					return false;
				}
				DynamicObject[] bills = BusinessDataServiceHelper.load("sim_original_bill",
						"invoiceamount", (new QFilter("id", "in", sBillIds)).toArray());
				// 存在推送类型为1的关联，或存在开票金额不小于0的单据时，不显示开具内容
				boolean isPush = Stream.of(invRelation).anyMatch(rel -> "1".equals(rel.getString("pushtype")));
				// Stream.allMatch returns true for an empty array, so the amount condition passes
				// if no bill is loaded; the pushtype condition still applies.
				if (Stream.of(bills).allMatch(billObj -> billObj.getBigDecimal("invoiceamount").compareTo(BigDecimal.ZERO) < 0)
					&& !isPush) {
					// Stored as a comma list, e.g. "101,102", which updateDetailByOriginalBill
					// splits again; String.join with a single element returns the Joiner result
					// unchanged.
					this.getPageCache().put("sbillid", String.join(",", Joiner.on(",").join(sBillIds)));
					return true;
				}
			}
		} catch (Exception e){
			return false;
		}
		return false;
	}

	/**
	 * 将空的购方信息根据购方携带
	 *
	 * @param dynamicObject 红字信息表
	 */
	private void setBuyerInfoIsNull(DynamicObject dynamicObject) {
		// 纳税人识别号为空不自动填充
		String buyerTaxNo = dynamicObject.getString("buyertaxno");
		// A buyer without a tax number is left as it is, and so is one that already has both
		// address and bank.
		if (StringUtils.isBlank(buyerTaxNo)) {
			return;
		}

		// 购方的地址银行信息自动填充
		if (StringUtils.isNotBlank(dynamicObject.getString("buyeraddr")) && StringUtils.isNotBlank(dynamicObject.getString("buyerbank"))) {
			return;
		}

		// 纳税人识别号不为空自动填充，根据纳税人识别号查银行信息
		QFilter buyer = ImcBaseDataHelper.getInvTitleFilter(dynamicObject.get("org"));
		buyer.and("taxno", "=", buyerTaxNo);
		DynamicObjectCollection collect = QueryServiceHelper.query("bdm_invice_title_strate", "taxno, addr, openingbank,items.isdefault,items.itemaddr, items.itemopeningbank",
			new QFilter[] {buyer}, "items.isdefault desc");
		if (collect == null || collect.isEmpty()){
			return;
		}

		// The loop stops once both fields are filled. In each row a non-blank header address or
		// bank is written even over an already filled field, and entry values are used only when
		// both fields are still blank after the header step. Example: header address and bank
		// blank, default entry has both: the first row fills both from the entry, and the second
		// row returns.
		for (DynamicObject dynamicBuyer : collect) {
			// 购方地址、银行已存在则不再填充
			if (StringUtils.isNotBlank(dynamicObject.getString("buyeraddr")) && StringUtils.isNotBlank(dynamicObject.getString("buyerbank"))) {
				return;
			}

			if (StringUtils.isNotBlank(dynamicBuyer.getString("addr"))){
				dynamicObject.set("buyeraddr", dynamicBuyer.getString("addr"));
			}

			if (StringUtils.isNotBlank(dynamicBuyer.getString("openingbank"))){
				dynamicObject.set("buyerbank", dynamicBuyer.getString("openingbank"));
			}

			if (StringUtils.isBlank(dynamicObject.getString("buyeraddr")) && StringUtils.isBlank(dynamicObject.getString("buyerbank"))) {
				if (StringUtils.isNotBlank(dynamicBuyer.getString("items.itemaddr"))){
					dynamicObject.set("buyeraddr", dynamicBuyer.getString("items.itemaddr"));
				}

				if (StringUtils.isNotBlank(dynamicBuyer.getString("items.itemopeningbank"))) {
					dynamicObject.set("buyerbank", dynamicBuyer.getString("items.itemopeningbank"));
				}
			}
		}
	}

	/**
	 * 将空的销方、收款人信息根据销方携带
	 *
	 * @param dynamicObject 红字信息表
	 */
	private void setSalerInfoAndPayeeIsNull(DynamicObject dynamicObject) {
		// 销方的地址银行信息自动填充
		String saleTaxNo = dynamicObject.getString("salertaxno");
		// Without a seller tax number nothing is filled; the SaleInfo carries only the tax number
		// into the TaxUtils lookups.
		if (StringUtils.isBlank(saleTaxNo)) {
			return;
		}
		SaleInfo saleInfo = new SaleInfo();
		saleInfo.setSaleTaxNo(saleTaxNo);
		// 销方信息的地址、银行信息为空时，根据销方税号带出地址、银行信息
		if (StringUtils.isBlank(dynamicObject.getString("saleraddr")) || StringUtils.isBlank(dynamicObject.getString("salerbank"))) {
			DynamicObject invoiceSettingObj = TaxUtils.getSaleAddrBankByOrg(saleInfo);

			if (null != invoiceSettingObj) {
				if (StringUtils.isNotBlank(invoiceSettingObj.getString("invoiceAddr"))){
					dynamicObject.set("saleraddr", invoiceSettingObj.getString("invoiceAddr"));
				}

				if (StringUtils.isNotBlank(invoiceSettingObj.getString("openuserbank"))){
					dynamicObject.set("salerbank", invoiceSettingObj.getString("openuserbank"));
				}
			}
		}

		// 收款人、复核人获取
		if (StringUtils.isBlank(dynamicObject.getString("payee")) || StringUtils.isBlank(dynamicObject.getString("reviewer"))) {
			DynamicObject payeeObj = TaxUtils.getPayeeByOrg(saleInfo);

			if (null != payeeObj) {
				if (StringUtils.isNotBlank(payeeObj.getString("payee"))){
					dynamicObject.set("payee", payeeObj.getString("payee"));
				}

				if (StringUtils.isNotBlank(payeeObj.getString("reviewer"))){
					dynamicObject.set("reviewer", payeeObj.getString("reviewer"));
				}
			}
		}
	}

	private void setTobacco(DynamicObject dynamicObject) {
		// Options map label to code: "00" is always offered, plus "11" or "08" only when the
		// record already carries that type. The user can keep the record's type or drop to "00"
		// but cannot switch to another special type; a blank specialtype selects "00".
		String specialType = dynamicObject.getString("specialtype");
		Map<String, String> specialTypeSelectMap = new HashMap<>();
		specialTypeSelectMap.put(ResManager.loadKDString("非特殊票种", "RedInfoOpenInvoicePlugin_3", "imc-sim-formplugin", new Object[0]), "00");
		if ("11".equals(dynamicObject.getString("specialtype"))) {
			specialTypeSelectMap.put(ResManager.loadKDString("卷烟", "RedInfoOpenInvoicePlugin_4", "imc-sim-formplugin", new Object[0]), "11");
		}
		if ("08".equals(dynamicObject.getString("specialtype"))) {
			specialTypeSelectMap.put(ResManager.loadKDString("成品油", "RedInfoOpenInvoicePlugin_5", "imc-sim-formplugin", new Object[0]), "08");
		}

		ViewUtil.setDropDownViewData(this, "checkboxtobacco", specialTypeSelectMap);
		this.getModel().setValue("checkboxtobacco", StringUtils.isBlank(specialType) ? "00" : specialType);
	}

	/**
	 * 注册开票和列表选择返回事件
	 *
	 * @param e
	 */
	public void registerListener(EventObject e) {

		// 绑定开票点击事件
		this.addItemClickListeners("toolbar_opt");

		// 绑定销方地址点击事件
		TextEdit control = (TextEdit) this.getView().getControl("saleraddr");
		// Only the saleraddr field gets a click listener, so click is reached from that field.
		control.addClickListener(this);
	}

	/**
	 * 销方地址下拉选择框
	 *
	 * @param evt
	 */
	public void click(EventObject evt) {
		// For saleraddr, the list shows invoice settings for the seller tax number in the model;
		// other controls get a filter on the literal "-1". The control key becomes the list's
		// action id, which closedCallBack matches as "saleraddr".
		Control source = (Control) evt.getSource();
		QFilter qFilter;
		if ("saleraddr".equals(source.getKey())) {
			qFilter = new QFilter("taxno", "=", this.getModel().getValue("salertaxno"));
		} else {
			qFilter = new QFilter("taxno", "=", "-1");
		}
		ViewUtil.openListPage(this, qFilter, "sim_invoice_setting", source.getKey());
	}

	/**
	 * 通知父页面刷新并关闭当前页面
	 */
	private void returnDataToParent() {
		// The parent page receives "refresh" before this page closes.
		this.getView().returnDataToParent("refresh");
		this.getView().close();
	}

	/**
	 * 回调事件
	 *
	 * @param closedCallBackEvent
	 */
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		// Two of the three action ids are the ones showSuccessDialog opens with. An empty return
		// refreshes the parent and closes; any return data goes to
		// IssueInvoiceHelper.handleInvoicePrinterConfirm.
		String actionId = closedCallBackEvent.getActionId();
		if ("sim_red_info_openinvoice".equals(actionId)
				|| "callback_sim_invoice_print_confirm".equals(actionId)
				|| "sim_show_invoice_dialog".equals(actionId)) {
			if (closedCallBackEvent.getReturnData() == null) {
				this.returnDataToParent();
			} else {
				IssueInvoiceHelper.handleInvoicePrinterConfirm(this, closedCallBackEvent);
			}
		} else if (closedCallBackEvent.getReturnData() != null) {
			if ("saleraddr".equals(actionId)) {
				// Only the first selected row is used; its invoice setting supplies seller address
				// and bank, and a setting that is not found changes nothing.
				ListSelectedRowCollection returnData = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
				Object primaryKeyValue = returnData.get(0).getPrimaryKeyValue();
				DynamicObject salerSetting = BusinessDataServiceHelper.loadSingle(primaryKeyValue,
						"sim_invoice_setting");
				if (null != salerSetting) {
					this.getView().getModel().setValue("saleraddr", salerSetting.getString("invoiceaddr"));
					this.getView().getModel().setValue("salerbank", salerSetting.getString("openuserbank"));
				}
			}
		}
	}

	/**
	 * 开票按钮
	 *
	 * @param evt
	 */
	@Override
	public void itemClick(ItemClickEvent evt) {
		// By the time openInvoice starts, beforeItemClick has already trimmed prices and
		// quantities.
		if ("btn_openinvoice".equals(evt.getItemKey())) {
			this.openInvoice();
		}
	}

	/**
	 * 确认框回调
	 *
	 * @param e
	 */
	@Override
	public void confirmCallBack(MessageBoxClosedEvent e) {
		// Only a Yes answer does anything; any other answer issues nothing and leaves the cached
		// invoice in the page cache.
		if (e.getResult() == MessageBoxResult.Yes) {
			if ("SPECIAL_GOODSCODE_REMARK_CHECK".equals(e.getCallBackId())){
				// Reached after openInvoice stopped at the goods code/remark prompt. The
				// receivable check that openInvoice skipped runs here on the full record, and a
				// positive count leads to the second prompt instead of issuing.
				Object pkId = this.getView().getFormShowParameter().getCustomParam("id");
				DynamicObject redInfoFromDB = BusinessDataServiceHelper.loadSingle("sim_red_info",
					PropertieUtil.getAllPropertiesSplitByComma("sim_red_info"),
					new QFilter("id", "=", Long.parseLong(pkId.toString())).toArray());
				JSONObject param = BotpHelper.cancelOrRedArInvoice(new DynamicObject[]{redInfoFromDB}, CancelRedEum.ISSUE_RED_INFO);
				Integer billPksSize = param.getInteger("billPksSize");
				if(billPksSize > 0){
					this.getPageCache().put("cancelOrRedArInvoiceBillPks", param.toJSONString());
					//需要冲销弹窗提示
					ViewUtil.openNormalConfirm(this,
						ResManager.loadKDString("开票申请单已确认应收，红冲发票将冲销开票申请单所关联的财务应收单，是否继续？",
							"RedInfoListPlugin_38", "imc-sim-formplugin", new Object[0]), "cancelOrRedArInvoice");
					return;
				}
				confirmedOpenInvoice();
			}
			if("cancelOrRedArInvoice".equals(e.getCallBackId())){
				// The pks cached by whichever path opened this prompt are read and removed before
				// the write-off; the invoice itself still comes from redinfo_invoice_param.
				String paramStr = this.getPageCache().get("cancelOrRedArInvoiceBillPks");
				this.getPageCache().remove("cancelOrRedArInvoiceBillPks");
				BotpHelper.writeOffArBillAndAddMark(paramStr, "sim_red_info");
				//冲销完应收单继续对应开票提示
				confirmedOpenInvoice();
			}
		}
	}

	private void confirmedOpenInvoice(){
		// Rebuilds the sim_vatinvoice, items included, from the JSON cached by openInvoice and
		// passes the cached record key as a string, which doOpenInvoice parses with
		// Long.parseLong.
		JSONObject invoiceJson = JSONObject.parseObject(this.getPageCache().get("redinfo_invoice_param"));
		DynamicObject invoiceObject = BusinessDataServiceHelper.newDynamicObject("sim_vatinvoice");
		DynamicObjectUtil.json2DynamicObjectContainItems(invoiceJson, invoiceObject, true);
		Object redInfoPkId =  this.getPageCache().get("redinfo_db_param");
		this.doOpenInvoice(invoiceObject, redInfoPkId);
	}

	/**
	 * 字段值变化联动
	 *
	 * @param e
	 */
	public void propertyChanged(PropertyChangedArgs e) {
		// The flag is set only during setRedInfoDetailView, so copied detail rows trigger none of
		// the cases below.
		if(!StringUtils.isEmpty(this.getPageCache().get(PAGE_CACHE_WARP_DATA_DONT_CHANGE))){
			return;
		}
		switch (e.getProperty().getName()) {
			case "invoicetype":
				// A new invoice type refreshes the heading and the next code/number.
				String invoiceType = (String) e.getChangeSet()[0].getNewValue();
				setInvoiceName((String) this.getModel().getValue("salertaxno"), invoiceType);
				this.setNextInvoiceCodeNo(e.getChangeSet()[0].getNewValue().toString());
				break;
			case "jqbh":
				// Clearing the device does nothing. A new device shows its type, then refreshes
				// the terminal, the next code/number and the drawer, payee and reviewer taken from
				// the device.
				String equipmentNo = (String) e.getChangeSet()[0].getNewValue();
				if (StringUtils.isBlank(equipmentNo)) {
					return;
				}
				getView().showSuccessNotification(String.format(ResManager.loadKDString("当前设备切换为%s", "RedInfoOpenInvoicePlugin_6", "imc-sim-formplugin", new Object[0]),EquipmentType.getNameByCode(EquipmentHelper.getEquipmentTypeByNo(equipmentNo))));
				EquipmentUtil.showTerminalNo(this, equipmentNo, "salertaxno", "terminalno", false);

				setNextInvoiceCodeNo((String)this.getModel().getValue("invoicetype"));
				setDeviceOpUserMethod();
				break;
			// 单价、数量有变化，重新计算
			case "num":
				// num and unitprice each recompute the other from the amount; PRICE_NUM_CHANGE
				// stops the echo.
				calculateUnitPrice(e.getChangeSet()[0]);
				break;
			case "unitprice":
				calculateNum(e.getChangeSet()[0]);
				break;
			case "issuecontent":
				this.changeIssueContent(e.getChangeSet()[0]);
				break;
			default:
				break;
		}
	}

	/**
	 * 带入设备操作 处理策略
	 */
	private void setDeviceOpUserMethod() {
		// Strategies come from DrawerStrategyHelper's cache for the org; a missing strategy, or no
		// device found for org and jqbh, leaves the people unchanged.
		long orgId = DynamicObjectUtil.getDynamicObjectLongValue(getModel().getValue("org"));
		String jqbh = (String)getModel().getValue("jqbh");
		log.info("setDeviceOpUserMethod, orgId:{}, jqbh:{}",orgId, jqbh);
		DrawerStrategyDTO drawerStrategyDTO = DrawerStrategyHelper.getDrawerStrategyFromCache(orgId);
		if(drawerStrategyDTO == null){
			return;
		}

		DynamicObject devDynamicObject = EquipmentUtil.getEquipmentDynamicObject(orgId, jqbh);
		if(devDynamicObject == null){
			return;
		}

		String drawerstrategy = drawerStrategyDTO.getDrawerStrategy();
		String payeeStrategy = drawerStrategyDTO.getPayeeStrategy();
		String reviewerStrategy = drawerStrategyDTO.getReviewerStrategy();

		log.info("setDeviceOpUserMethod, drawerstrategy:{}, payeeStrategy:{}, reviewerStrategy:{}",drawerstrategy, payeeStrategy, reviewerStrategy);
		//策略为2时取设备上配置的人员
		if(StringUtils.isNotBlank(drawerstrategy) && "2".equals(drawerstrategy)){
			this.getModel().setValue("drawer", devDynamicObject.getString("drawer"));
		}
		if(StringUtils.isNotBlank(payeeStrategy) && "2".equals(payeeStrategy)){
			this.getModel().setValue("payee", devDynamicObject.getString("payee"));
		}
		if(StringUtils.isNotBlank(reviewerStrategy) && "2".equals(reviewerStrategy)){
			this.getModel().setValue("reviewer", devDynamicObject.getString("reviewer"));
		}
	}

    private void changeIssueContent(ChangeData changeData) {
        // The marker lives in CacheHelper, not in the page cache. It is put just before the code
        // below writes back the old value, so that write is not treated as a new choice.
        if (StringUtils.isNotBlank(CacheHelper.get("issuecontent"))) {
            //回退开具内容时跳过本次联动
            return;
        }
        String issueContent = ((String) changeData.getNewValue());
        // "0" restores the record's own rows and applyreason remark, and "1" lists every original
        // bill row unmerged with the bills' remarks. "2" merges first and, if merging is refused,
        // reverts the field and shows why.
        switch (issueContent) {
            case "0":
                //这里要取红字信息表的明细
                updateDetailByRedInfo();
                this.setRemark(true);
                break;
            case "1":
                //这里需要回显单据的明细
                this.updateDetailByOriginalBill(false, null);
                this.setRemark(false);
                break;
            case "2":
                //合并明细开具，需要先判断是否可以合并
                MergeResult mergeResult = this.checkIsCanMerge();
                if (mergeResult.isMergeSucess()) {
                    this.updateDetailByOriginalBill(true, mergeResult);
                    this.setRemark(false);
                } else {
                    //给一个执行过了的标记，避免改回原值时又要走一遍事件
                    CacheHelper.put("issuecontent", "undo", 3);
                    this.getModel().setValue("issuecontent", changeData.getOldValue());
                    this.getView().showErrorNotification(mergeResult.getMsg());
                }
                break;
            default:
                break;
        }
	}

	private void setRemark(boolean isRedInfo) {
		// true reloads the record for its applyreason. false joins each related bill's
		// invoiceremark with a trailing ';', e.g. remarks "A" and "B" give "A;B;", and if no bill
		// is loaded the field keeps its earlier value.
		if (isRedInfo) {
			DynamicObject redInfo = BusinessDataServiceHelper.loadSingle(this.getView().getFormShowParameter().getCustomParam("id"),
					"sim_red_info");
			this.getModel().setValue(MAIN_REMARK, redInfo.getString("applyreason"));
		} else {
			DynamicObject[] originalBills = this.getRelateOriginalBills(this.getRedInfo());
			StringBuilder remarkBuilder = new StringBuilder();
			for (DynamicObject originalBill : originalBills) {
				if (null == originalBill) {
					continue;
				}
				remarkBuilder.append(originalBill.getString("invoiceremark")).append(';');
			}
			if (remarkBuilder.length() > 0) {
				String remark = remarkBuilder.toString();
				this.getModel().setValue(MAIN_REMARK, remark);
			}
		}
	}

	private MergeResult checkIsCanMerge() {
		DynamicObject redInfo = this.getRedInfo();
		DynamicObject[] originalBills = this.getRelateOriginalBills(redInfo);
		// Counts every row across the linked original bills. More than 8 rows (e.g. three bills of
		// three rows, 9) are allowed only when the record's first row name equals
		// BillConstant.TIP_ITEM_DETAIL, ignoring case; otherwise mergeItems decides, with the
		// device in the model setting its tolerance.
		int size = 0;
		for (DynamicObject bill : originalBills) {
			size += bill.getDynamicObjectCollection("sim_original_bill_item").size();
		}

		DynamicObjectCollection items = this.getRedInfo().getDynamicObjectCollection("items");
		String firstRowGoodsName = items.get(0).getString("goodsname");
		boolean isRedInfoWithDetailList = BillConstant.TIP_ITEM_DETAIL.equalsIgnoreCase(firstRowGoodsName);
		String jqbh = (String) this.getModel().getValue("jqbh");
		if (size > 8) {
			if (!isRedInfoWithDetailList) {
				MergeResult mergeResult = new MergeResult();
				mergeResult.setMergeSucess(false);
				mergeResult.setMsg(ResManager.loadKDString("红字信息表不包含清单，但负数单据已超过8行，不允许按照订单数据开票，请选择【按红字信息表开票】。", "RedInfoOpenInvoicePlugin_7", "imc-sim-formplugin", new Object[0]));
				return mergeResult;
			} else {
				return this.mergeItems(originalBills, jqbh);
			}
		} else {
			return mergeItems(originalBills, jqbh);
		}
	}

	private DynamicObject[] getRelateOriginalBills(DynamicObject redInfo) {
		// Unlike the cached sbillid list, this reads the record's non-deleted relations anew and
		// loads the full bills with their item entries.
		DynamicObject[] billRelations = BusinessDataServiceHelper.load("sim_bill_inv_relation",
				"sbillid",
				(new QFilter("tbillid", "=", redInfo.getPkValue()).and("isdelete", "!=", "Y")).toArray());
		Object[] sBillIds = Stream.of(billRelations).map(o -> o.getLong("sbillid")).distinct().toArray();
		DynamicObject[] originalBills = BusinessDataServiceHelper.load(sBillIds, EntityMetadataCache.getDataEntityType("sim_original_bill"));
		return originalBills;
	}

	private MergeResult mergeItems(DynamicObject[] originalBills, String devno) {
		/*
		 * 商品名称(goodsname) + 规格(specification) + 单位（unit）+ 税率（taxrate）+ 单价（unitprice） +
		 * 特殊票种（policycontants）相同的会合并
		 */
		HashMap<String, DynamicObject> mergeResult = new HashMap<>();
		MergeResult result = new MergeResult();
		ArrayList<DynamicObject> mergeItems = new ArrayList<>();
		result.setItems(mergeItems);
		// 合并明细
		for (DynamicObject originalBill : originalBills) {
			DynamicObjectCollection items = originalBill.getDynamicObjectCollection("sim_original_bill_item");
			for (DynamicObject item : items) {
				// Rows match when the concatenated goods name, specification, unit, tax rate, unit
				// price and policy text are equal; the parts are joined without a separator, and a
				// null part reads "null".
				String mergeKey = item.getString("goodsname")
						+ item.getString("specification")
						+ item.getString("unit")
						+ item.getString("taxrate")
						+ item.get("unitprice")
						+ item.get("policycontants");
				DynamicObject mergeItem = mergeResult.get(mergeKey);
				if (mergeItem != null) {
					// The first row seen for a key is the accumulator and is changed in place:
					// amount, tax and num are summed into it, and other fields keep the first
					// row's values.
					DynamicObject resultItem = mergeResult.get(mergeKey);
					resultItem.set("amount", resultItem.getBigDecimal("amount").add(item.getBigDecimal("amount")));
					resultItem.set("tax", resultItem.getBigDecimal("tax").add(item.getBigDecimal("tax")));
					resultItem.set("num", resultItem.getBigDecimal("num").add(item.getBigDecimal("num")));
				} else {
					mergeResult.put(mergeKey, item);
				}

			}
		}

		// The tolerance depends on the device type: type "2" allows a tax difference of 0.06 and
		// any other type 0.01. A device number with no record raises a MsgException, which
		// propagates out of the property change.
		DynamicObject[] array = BusinessDataServiceHelper.load("bdm_tax_equipment",
				PropertieUtil.getAllPropertiesSplitByComma("bdm_tax_equipment", true),
				new QFilter("equipmentno", "=", devno).toArray());
		if (array.length == 0) {
			throw new MsgException(ResManager.loadKDString("没有查找到对应的设备", "RedInfoOpenInvoicePlugin_8", "imc-sim-formplugin", new Object[0]));
		}

		String equipmentType = array[0].getString("equipmenttype");
		BigDecimal difference = "2".equals(equipmentType) ? new BigDecimal("0.06") : new BigDecimal("0.01");
		for (Map.Entry<String, DynamicObject> entry : mergeResult.entrySet()) {
			// The first merged row over tolerance fails the whole merge, and rows whose summed
			// amount is zero are dropped. Rows come out in HashMap iteration order, which need not
			// follow the bills' row order.
			if (this.isItemDifferenceOverfull(entry.getValue(), difference)) {
				result.setMergeSucess(false);
                result.setMsg(ResManager.loadKDString("明细合并后订单金额和红字信息表金额不符，请按照红字信息表开具红票", "RedInfoOpenInvoicePlugin_9", "imc-sim-formplugin", new Object[0]));
                return result;
            } else {
                if (BigDecimal.ZERO.compareTo(entry.getValue().getBigDecimal("amount")) == 0) {
                    continue;
                }

                mergeItems.add(entry.getValue());
            }
        }

        result.setMergeSucess(true);
        return result;
    }

	/**
	 * @param item       合并后的明细行
	 * @param difference 差异额
	 * @return true 税额差异超过差异额
	 */
	private boolean isItemDifferenceOverfull(DynamicObject item, BigDecimal difference) {
		//先判断税额计算是否正确
		String taxRate = item.getString("taxrate");
		// Tax is checked first: amount times rate is compared with the stored tax, and the
		// absolute difference is rounded to two places. Example: amount -100.00, rate 0.13 and tax
		// -12.95 give 0.05, within 0.06 but over 0.01.
		BigDecimal taxRateValue = new BigDecimal(taxRate);
		BigDecimal calTax = item.getBigDecimal("amount").multiply(taxRateValue);

		BigDecimal absDifference = calTax
				.subtract(item.getBigDecimal("tax"))
				.abs()
				.setScale(2, RoundingMode.HALF_UP);

		if (absDifference.compareTo(difference) > 0) {
			return true;
		}

		//再判断金额计算是否正确
		BigDecimal amount = item.getBigDecimal("amount");
		BigDecimal num = item.getBigDecimal("num");
		BigDecimal unitPrice = item.getBigDecimal("unitprice");
		// The amount check is skipped when amount, num or unit price is null or zero.
		if (null == amount || null == num || null == unitPrice ||
				BigDecimal.ZERO.compareTo(amount) == 0 || BigDecimal.ZERO.compareTo(num) == 0
				|| BigDecimal.ZERO.compareTo(unitPrice) == 0) {
			return false;
		}
		// Example: num -3 and unit price 33.333 give -99.999; against amount -100.00 the
		// difference of 0.001 rounds to 0.00 and passes, while a difference above 0.01 fails.
		BigDecimal amountDifference = amount
				.subtract(num.multiply(unitPrice))
				.setScale(2, RoundingMode.HALF_UP)
				.abs();

		if (amountDifference.compareTo(new BigDecimal("0.01")) > 0) {
			return true;
		}

		return false;
	}

	/**
	 * Result of checkIsCanMerge. mergeItems hands its list to setItems before filling it, so rows
	 * added later are visible; isMergeSucess starts false, and msg is set only on refusal.
	 */
	private static class MergeResult {

		private List<DynamicObject> items;
		private boolean isMergeSucess;
		private String msg;

		public List<DynamicObject> getItems() {
			return items;
		}

		public void setItems(List<DynamicObject> items) {
			this.items = items;
		}

		public boolean isMergeSucess() {
			return isMergeSucess;
		}

		public void setMergeSucess(boolean mergeSucess) {
			isMergeSucess = mergeSucess;
		}

		public String getMsg() {
			return msg;
		}

		public void setMsg(String msg) {
			this.msg = msg;
		}
	}

	private DynamicObject getRedInfo() {
		// Reads the record anew on every call, and checkIsCanMerge calls it twice.
		Object pkValue = this.getView().getFormShowParameter().getCustomParam("id");
		DynamicObject redInfo = BusinessDataServiceHelper.loadSingle(pkValue, "sim_red_info");
		return redInfo;
	}

	private void updateDetailByRedInfo() {
		// The record's rows are copied afresh from the database, so edits made to the rows on the
		// page are dropped.
		this.getView().getModel().deleteEntryData("items");
		DynamicObject redInfo = BusinessDataServiceHelper.loadSingle(this.getView().getFormShowParameter().getCustomParam("id"),
				"sim_red_info");

		DynamicObjectCollection items = redInfo.getDynamicObjectCollection("items");
		this.setRedInfoDetailView(items);
	}

    private void setRedInfoDetailView(DynamicObjectCollection items) {
        // Replaces the entry with one row per source item and copies every field present both in
        // the source item type and in the page entry type, except id and seq, which the new rows
        // keep. The field set is read from the first item, so callers pass a non-empty collection
        // of one item type.
        this.getModel().deleteEntryData("items");
        this.getModel().batchCreateNewEntryRow("items", items.size());
        DataEntityPropertyCollection properties = ((DynamicObject) items.get(0)).getDynamicObjectType().getProperties();
        DataEntityPropertyCollection viewItemProperties = ((EntryProp) this.getModel().getDataEntityType()
			.getProperty("items")).getItemType().getProperties();
        Set<String> viewProperties = (Set) viewItemProperties.stream().map(IMetadata::getName).collect(Collectors.toSet());
        viewProperties.remove("id");
        viewProperties.remove("seq");

		// The flag covers every setValue in the loop, so num and unitprice are copied as they are
		// instead of being recomputed.
		this.getPageCache().put(PAGE_CACHE_WARP_DATA_DONT_CHANGE, PAGE_CACHE_WARP_DATA_DONT_CHANGE);
		String entityName = items.get(0).getDataEntityType().getName();
        for (int i = 0; i < items.size(); ++i) {
            DynamicObject item = (DynamicObject) items.get(i);
            for (String field : viewProperties) {
                if (properties.containsKey(field)) {
					// For original bill items, the goods name gets the simple name, wrapped in
					// asterisks, put in front unless the name already starts with one. For
					// example, simple name "Food" and name "Apple" become "*Food*Apple"; a simple
					// name that already starts with "*" is used as it is.
					if ("sim_original_bill_item".equals(entityName) && "goodsname".equals(field)) {
						String goodsSimpleName = item.getString("goodssimplename");
						String goodsName = item.getString("goodsname");
						if (StringUtils.isNotBlank(goodsSimpleName) && StringUtils.isNotBlank(goodsName) && !goodsName.startsWith("*")) {
							goodsSimpleName = goodsSimpleName.startsWith("*") ? goodsSimpleName : '*' + goodsSimpleName + '*';
							goodsName = goodsSimpleName + goodsName;
						}
						this.getModel().setValue(field, goodsName, i);
					} else {
						this.getModel().setValue(field, item.get(field), i);
					}
                }
            }
        }
		this.getPageCache().remove(PAGE_CACHE_WARP_DATA_DONT_CHANGE);
    }

    private void updateDetailByOriginalBill(boolean isMerge, MergeResult result) {
        // Merged rows come from MergeResult; otherwise the bill ids cached by isShowIssueContent
        // are reloaded and their item rows appended bill by bill, in load order.
        DynamicObjectCollection items = new DynamicObjectCollection();
        if (isMerge) {
            items.addAll(result.getItems());
        } else {
            this.getView().getModel().deleteEntryData("items");
			String[] sBillIdStr = this.getPageCache().get("sbillid").split(",");
            Object[] sBillIds = Stream.of(sBillIdStr).map(Long::valueOf).toArray();
            DynamicObject[] originalBills = BusinessDataServiceHelper.load(sBillIds, EntityMetadataCache.getDataEntityType("sim_original_bill"));
            for (DynamicObject originalBill : originalBills) {
				DynamicObjectCollection dynamicObjectCollection = originalBill.getDynamicObjectCollection("sim_original_bill_item");
				items.addAll(dynamicObjectCollection);
			}
        }
        this.setRedInfoDetailView(items);
    }

	private void checkLength(int maxLength, int rowIndex, String newValue, String fieldName) {
		// Length is counted in GBK bytes, so a double-byte character counts as two; null passes,
		// and the message numbers rows from 1.
		if (null == newValue) {
			return;
		}
		if (GBKUtils.getGBKLength(newValue) > maxLength) {
			throw new KDBizException(String.format(ResManager.loadKDString("第%1$s行%2$s长度不能超过%3$s个字节", "RedInfoOpenInvoicePlugin_30", "imc-sim-formplugin", new Object[0]), rowIndex + 1, fieldName, maxLength));
		}
	}

	private void calculateNum(ChangeData changeData) {
		// If the flag is present, this unit price was written by code, so the flag is consumed and
		// nothing is recomputed.
		String priceNumChange = this.getPageCache().get(PRICE_NUM_CHANGE);
		if (StringUtils.isNotBlank(priceNumChange)){
			this.getPageCache().remove(PRICE_NUM_CHANGE);
			return;
		}

		int rowIndex = changeData.getRowIndex();
		// The unit price is read from the changed row, while amount is read and num written
		// without a row index.
		Object unitPrice = this.getModel().getValue("unitprice", rowIndex);
		if (null == unitPrice) {
			this.getModel().setValue("num", null);
			return;
		}

		BigDecimal amount = (BigDecimal) this.getModel().getValue("amount");

		BigDecimal calcNum = UnitPriceHelper.calcNum(amount, ((BigDecimal) unitPrice));

		String calcNumStr = calcNum.toPlainString();

		// A result longer than 16 characters loses decimals: the scale becomes 14 minus the excess
		// length. "-12.34567890123456789" has 21 characters, so the scale becomes 9 and the result
		// is -12.345678901.
		if (calcNumStr.length() > 16) {
			calcNum = calcNum.setScale(14 - (calcNumStr.length() - 16), RoundingMode.HALF_UP);
		}

		// The flag stops the num change from recomputing the unit price in turn.
		this.getPageCache().put(PRICE_NUM_CHANGE, PRICE_NUM_CHANGE);
		this.getModel().setValue("num", calcNum);
	}

    private void calculateUnitPrice(ChangeData changeData) {
		// Mirror of calculateNum: num is read from the changed row, the unit price comes from
		// PriceHelper.calcPriceOrNum with false, the same 16-character trimming applies, and the
		// flag is put before the write.
		String priceNumChange = this.getPageCache().get(PRICE_NUM_CHANGE);
		if (StringUtils.isNotBlank(priceNumChange)){
			this.getPageCache().remove(PRICE_NUM_CHANGE);
			return;
		}

        int rowIndex = changeData.getRowIndex();
        Object num = this.getModel().getValue("num", rowIndex);
        if (null == num) {
            this.getModel().setValue("unitprice", null);
            return;
        }

		BigDecimal amount = (BigDecimal) this.getModel().getValue("amount");

		BigDecimal unitPrice = PriceHelper.calcPriceOrNum(amount, ((BigDecimal) num), false);

		String unitPriceStr = unitPrice.toPlainString();

		if (unitPriceStr.length() > 16) {
			unitPrice = unitPrice.setScale(14 - (unitPriceStr.length() - 16), RoundingMode.HALF_UP);
		}

		this.getPageCache().put(PRICE_NUM_CHANGE, PRICE_NUM_CHANGE);
		this.getModel().setValue("unitprice", unitPrice);
	}

	private void setNextInvoiceCodeNo(String invoiceType) {
		// Only the paper special type asks the device, through the setNextInvoiceCodeNo client
		// callback with argument 100; clientCallBack sends the request.
		if (InvoiceType.PAPER_SPECIAL_INVOICE.getTypeCode().equals(invoiceType)) {
			this.getView().addClientCallBack("setNextInvoiceCodeNo", 100);
		} else {
			this.getModel().setValue("invoicecode", null);
			this.getModel().setValue("invoiceno", null);
		}
	}

	/**
	 * 设置发票名称
	 *
	 * @param taxno  销方企业
	 * @param invoiceType 开票限制类型
	 */
	protected void setInvoiceName(String taxno, String invoiceType) {
		// The heading text is the province InvoiceUtils returns for the seller tax number,
		// followed by the invoice type's description.
		String invoiceProvince = InvoiceUtils.getInvoiceProvince(taxno);
		Label labelHead = (Label) getView().getControl("label_head");
		labelHead.setText(invoiceProvince + InvoiceType.getInvoiceDescription(invoiceType));
	}

	/**
	 * 验证合法性、组装红票数据并发起开票
	 *
	 */
	protected void openInvoice() {
		//从页面取红字信息表数据
		DynamicObject redInfoFromPage = ModelUtil.getModelValue2DynamicObject("sim_red_info", this);

		// The dropdown value, not the record's, becomes the special type. Row checks run before
		// anything is loaded; a first load with only id and org serves the permission check on
		// that org, and only after that is the full record loaded.
		redInfoFromPage.set("specialtype", this.getView().getModel().getValue("checkboxtobacco"));

		checkItemsData();

		Object pkId = this.getView().getFormShowParameter().getCustomParam("id");
		DynamicObject redInfoFromDB = BusinessDataServiceHelper.loadSingle("sim_red_info",
				String.join(",", "id", "org"),
				new QFilter("id", "=", Long.parseLong(pkId.toString())).toArray());
		if (null == redInfoFromDB) {
			throw new KDBizException(ResManager.loadKDString("红字信息表数据已不存在，请核对！", "RedInfoOpenInvoicePlugin_0", "imc-sim-formplugin", new Object[0]));
		}
		// 权限
		PermissionHelper.checkPermission("sim", "sim_red_info", DynamicObjectUtil.getDynamicObjectLongValue(redInfoFromDB.get("org")),
				ImcPermItemEnum.SIM_RED);
		// 重新加载完整的红字信息表
		redInfoFromDB = BusinessDataServiceHelper.loadSingle(redInfoFromDB.getPkValue(), "sim_red_info");

		// Device and terminal come from the page, and the tax number from the stored record.
		EquipmentHelper.checkTerminalNo((String) this.getView().getModel().getValue("jqbh"), redInfoFromDB.getString("salertaxno"),
				(String) this.getView().getModel().getValue("terminalno"));

		RedInfoDTO pageRedInfo = DynamicObjectUtil.dynamicObject2Bean(RedInfoDTO.class, redInfoFromPage);

		// Both the audit state and status "3" must hold; a successful issue sets status "4", so
		// the same record stops here on a later click.
		if (!RedInfoConstant.isAuditSuccess(redInfoFromDB.getString("infostatus"))) {
			throw new KDBizException(ResManager.loadKDString("红字信息表状态不允许开票", "RedInfoOpenInvoicePlugin_11", "imc-sim-formplugin", new Object[0]));
		}

		if (!"3".equals(redInfoFromDB.getString("status"))) {
			throw new KDBizException(ResManager.loadKDString("红字信息表状态不允许开票", "RedInfoOpenInvoicePlugin_11", "imc-sim-formplugin", new Object[0]));
		}

		//红字信息表编号须为16位
		if(StringUtils.isBlank(redInfoFromDB.getString("infocode")) || redInfoFromDB.getString("infocode").length() != 16){
			throw new KDBizException(ResManager.loadKDString("红字信息表编号不合法（16位数字）", "RedInfoOpenInvoicePlugin_12", "imc-sim-formplugin", new Object[0]));
		}

		// 红字信息表已开具（invoicecode、invoiceno任一不为空）时，直接展示已开具的发票信息
		if (StringUtils.isNotBlank(redInfoFromDB.getString("invoicecode")) || StringUtils.isNotBlank(redInfoFromDB.getString("invoiceno"))) {
			this.showSuccessDialog(redInfoFromDB.getString("invoicetype"), redInfoFromDB.getString("jqbh"),
					redInfoFromDB.getString("invoicecode"), redInfoFromDB.getString("invoiceno"));
		// 未开具
		} else {
			if (StringUtils.isBlank(pageRedInfo.getJqbh())) {
				throw new KDBizException(ResManager.loadKDString("未选择开票设备，请重新选择", "RedInfoOpenInvoicePlugin_13", "imc-sim-formplugin", new Object[0]));
			}
			// The drawer from the page goes into the stored record before
			// RedInfoHelper.queryWaitInvoiceByInfoCodeThenDelete runs on it.
			redInfoFromDB.set("drawer", redInfoFromPage.get("drawer"));

			RedInfoHelper.queryWaitInvoiceByInfoCodeThenDelete(redInfoFromDB);

			// 构造红票参数
			DynamicObject redInvoice = getNewInvoiceDynamicObject(redInfoFromPage, redInfoFromDB, (String) this.getModel().getValue(MAIN_REMARK));

			// 开票参数校验
			String errorMsg = InvoiceCheckService.checkParams(redInvoice, false);
			if (!StringUtils.isEmpty(errorMsg)) {
				throw new KDBizException(errorMsg);
			}

			//组合项目名称特殊商品编码 以及开票备注的校验
			ErrorMsgDTO errorMsgDTO = BillHelper.checkInvoiceSpecialGoodCodeRemark(redInvoice);
			if (errorMsgDTO != null){
				// The invoice, items included, and the record key go into the page cache so
				// confirmCallBack can issue after the answer.
				this.getPageCache().put("redinfo_invoice_param", SerializationUtils.toJsonString(DynamicObjectUtil.dynamicObject2JsonContainItems(redInvoice, new JSONObject())));
				this.getPageCache().put("redinfo_db_param", pkId.toString());
				String msgKey = "SPECIAL_GOODSCODE_REMARK_CHECK";
				String msg = String.format(ResManager.loadKDString("%s,是否补充?", "RedInfoOpenInvoicePlugin_31", "imc-sim-formplugin", errorMsgDTO.getFailmsg()));
				ViewUtil.openConfirm(msgKey, msg,this, ResManager.loadKDString("补充", "RedInfoOpenInvoicePlugin_15", "imc-sim-formplugin", new Object[0]),
					ResManager.loadKDString("不补充", "RedInfoOpenInvoicePlugin_16", "imc-sim-formplugin", new Object[0]));
				return;
			}
			//存在应收单红冲开票
			JSONObject param = BotpHelper.cancelOrRedArInvoice(new DynamicObject[]{redInfoFromDB}, CancelRedEum.ISSUE_RED_INFO);
			Integer billPksSize = param.getInteger("billPksSize");
			if(billPksSize > 0){
				this.getPageCache().put("redinfo_invoice_param", SerializationUtils.toJsonString(DynamicObjectUtil.dynamicObject2JsonContainItems(redInvoice, new JSONObject())));
				this.getPageCache().put("redinfo_db_param", pkId.toString());
				this.getPageCache().put("cancelOrRedArInvoiceBillPks", param.toJSONString());
				//需要冲销弹窗提示
				ViewUtil.openNormalConfirm(this,
					ResManager.loadKDString("开票申请单已确认应收，红冲发票将冲销开票申请单所关联的财务应收单，是否继续？",
						"RedInfoListPlugin_38", "imc-sim-formplugin", new Object[0]), "cancelOrRedArInvoice");
				return;
			}
			this.doOpenInvoice(redInvoice, pkId);
		}
	}

	/**
	 * 组装发票信息
	 *
	 * @param redInfoFromPage 修改后的红字信息表
	 * @param redInfoFromDB 原始红字信息表
	 * @param otherRemark 备注
	 * @return 红票信息
	 */
	public DynamicObject getNewInvoiceDynamicObject(DynamicObject redInfoFromPage, DynamicObject redInfoFromDB, String otherRemark) {

		// 新建发票对象
		DynamicObject redInvoice = BusinessDataServiceHelper.newDynamicObject("sim_vatinvoice");
		// 字段一致的直接汇总copy
		DynamicObjectUtil.copyDynamicObject(redInfoFromPage, redInvoice);

		// The total is net plus tax, e.g. -100.00 and -13.00 give -113.00. The remark is the
		// template text from the stored record followed by the other remark (null treated as
		// empty), cut to 230 GBK bytes.
		redInvoice.set("totalamount", redInvoice.getBigDecimal("invoiceamount").add(redInvoice.getBigDecimal("totaltax")));
		// 开票人备注增加, 带GBK长度限制
		otherRemark = otherRemark == null ? "" : otherRemark;
		String remark = RemarkTemplateHelper.generateRedInfoRemark(redInfoFromDB);
		redInvoice.set("orgid", redInfoFromDB.get("org"));
		redInvoice.set("batchbelong", redInfoFromDB.get("batchbelong"));
		redInvoice.set("remark", GBKUtils.cutGBKString(remark + otherRemark, 230));
		redInvoice.set("issuetype", IssueTypeEnum.red.getValue());
		redInvoice.set("hsbz", "0");

		String infoSource = redInfoFromDB.getString("infosource");
		// Buyer type is "4" for sources "5" and "10" and "0" for all others.
		redInvoice.set("buyertype",
			"5".equals(infoSource) || "10".equals(infoSource) ? "4" : "0");

		redInvoice.set("originalinvoicecode", redInfoFromDB.getString("originalinvoicecode"));
		redInvoice.set("originalinvoiceno", redInfoFromDB.getString("originalinvoiceno"));

		redInvoice.set("taxedtype", TaxedTypeEnum.normal.getValue());

		log.info("专票红冲，红字信息表单据编号：" + redInfoFromDB.getString("billno"));
		// billno, infocode and systemsource come from the stored record, not from the page.
		redInvoice.set("billno", redInfoFromDB.getString("billno"));
		redInvoice.set("infocode", redInfoFromDB.getString("infocode"));
		redInvoice.set("systemsource", redInfoFromDB.getString("systemsource"));

		// 补充字段值
		// 扣除额
		redInvoice.set("deduction", redInfoFromDB.getBigDecimal("deduction"));
		// 开票回写状态
		redInvoice.set("issuewritebackstatus", "0");
		// 作废回写状态
		redInvoice.set("abolishwritebackstatus", "2");

		DynamicObjectCollection collection = redInvoice.getDynamicObjectCollection("items");
		for (DynamicObject item : collection) {
			// Each row's taxamount is recomputed as amount plus tax, e.g. -50.00 and -6.50 give
			// -56.50, and a blank row type becomes "0".
			item.set("taxamount", item.getBigDecimal("amount").add(item.getBigDecimal("tax")));
			String rowType = item.getString("rowtype");
			if (StringUtils.isBlank(rowType)) {
				// 行性质为空时默认为0
				item.set("rowtype", "0");
			}
		}
		// 明细超过8行时标记为清单
		if (collection.size() > 8) {
			redInvoice.set("inventorymark", "1");
		} else {
			redInvoice.set("inventorymark", "0");
		}
		// The operator is the current user's id parsed as a long.
		redInvoice.set("invoicingoperator", Long.parseLong(RequestContext.get().getUserId()));
		return redInvoice;
	}

    /**
     * @param dynamicInvoice 待开具的红票参数
     * @param redInfoPkId    红字信息表主键
     */
    public void doOpenInvoice(DynamicObject dynamicInvoice, Object redInfoPkId) {
        // 红字信息表
        DynamicObject redInfoFromDB = BusinessDataServiceHelper.loadSingle("sim_red_info", "id",
            new QFilter("id", "=", Long.parseLong(redInfoPkId.toString())).toArray());

		// 再次获取信息
		redInfoFromDB = BusinessDataServiceHelper.loadSingle(redInfoFromDB.getPkValue(), "sim_red_info");
		// The record is loaded first with only id and then in full; the drawer on the page
		// replaces the stored one before the record is saved.
		redInfoFromDB.set("drawer", this.getView().getModel().getValue("drawer"));

        // The lock key uses the orderno the invoice carries on entry; the orderno set further down
        // is assigned only after the lock is held.
        String key = "imc_red_info_open_invoice_" + dynamicInvoice.getString("orderno");
        try (DLock lock = DLock.create(key)) {
            // 尝试获取锁（等待5秒）
            boolean isGetLock = lock.tryLock(5000L);
            if (!isGetLock) {
                throw new MsgException(ResManager.loadKDString("请勿重复点击", "RedInfoOpenInvoicePlugin_17", "imc-sim-formplugin", new Object[0]));
            }

			//手动确认红字信息存在冲销前置单据提示出来
			if(BotpHelper.isRedConfirmOrInfoNeedShowArTip(redInfoFromDB)){
				this.getView().showTipNotification(BotpHelper.getRedFiTip(), 8000);
			}
            // A blank orderno on the record falls back to infoserialno.
            String orderNo = StringUtils.isBlank(redInfoFromDB.getString("orderno")) ? redInfoFromDB.getString("infoserialno") : redInfoFromDB.getString("orderno");
            dynamicInvoice.set("orderno", orderNo);

            // 发送开票
            MsgResponse response = IssueInvoiceService.doIssueInvoice(dynamicInvoice);
            // 解析结果
            if (ErrorType.SUCCESS.getCode().equals(response.getErrorCode())) {
                JSONObject json = JSONObject.parseObject(response.getRespData());
                // 保存发票代码，发票号码
                redInfoFromDB.set("invoicecode", json.get("invoicecode"));
                redInfoFromDB.set("invoiceno", json.get("invoiceno"));
                redInfoFromDB.set("status", "4");
                Object issueTime = json.get("issuetime");
                if (issueTime == null) {
                    redInfoFromDB.set("issuetime", new Date());
                } else {
                    redInfoFromDB.set("issuetime", IssueInvoiceService.handleIssueTime(String.valueOf(json.get("issuetime"))));
                }
                SaveServiceHelper.update(redInfoFromDB);
                showSuccessDialog(dynamicInvoice.getString("invoicetype"), dynamicInvoice.getString("jqbh"),
                    json.getString("invoicecode"), json.getString("invoiceno"));
            } else if (ErrorType.SUBMITED.getCode().equalsIgnoreCase(response.getErrorCode())) {
				this.getView().close();
				IssueInvoiceHelper.jumpWaitInvoiceListPage(this, null,
						ResManager.loadKDString("已提交开票请求，请稍候在'开票查询'列表，查看开具成功发票", "RedInfoOpenInvoicePlugin_18", "imc-sim-formplugin", new Object[0]));
            } else {
					throw new KDBizException(response.getErrorMsg());
			}
        } catch (Exception e) {
			log.error("RedInfoOpenInvoice Exception", e);
			throw new KDBizException(String.format(ResManager.loadKDString("专用发票红冲异常: %s", "RedInfoOpenInvoicePlugin_32", "imc-sim-formplugin", new Object[0]), e.getMessage()));
        }
	}

    private void checkItemsData() {
        // Checks each page row in order and stops at the first failure: specification at most 40
        // GBK bytes, unit at most 22, unit price not below zero, quantity not above zero, then the
        // digit limits.
        DynamicObjectCollection items = (DynamicObjectCollection) this.getModel().getEntryEntity("items");
        for (int i = 0; i < items.size(); i++) {
            DynamicObject item = items.get(i);
            String specification = item.getString("specification");
            this.checkLength(40, i, specification, ResManager.loadKDString("规格", "RedInfoOpenInvoicePlugin_33", "imc-sim-formplugin", new Object[0]));
            String unit = item.getString("unit");
            this.checkLength(22, i, unit, ResManager.loadKDString("单位", "RedInfoOpenInvoicePlugin_34", "imc-sim-formplugin", new Object[0]));

            BigDecimal unitPrice = item.getBigDecimal("unitprice");
            if (BigDecimalUtil.lessZero(unitPrice)) {
                throw new KDBizException(String.format(ResManager.loadKDString("第%s行明细，单价必须大于0", "RedInfoOpenInvoicePlugin_22", "imc-sim-formplugin", new Object[0]), i + 1));
            }
            BigDecimal num = item.getBigDecimal("num");
            if (BigDecimalUtil.greaterZero(num)) {
                throw new KDBizException(String.format(ResManager.loadKDString("第%s行明细，数量必须小于0", "RedInfoOpenInvoicePlugin_23", "imc-sim-formplugin", new Object[0]), i + 1));
            }

			this.checkUnitPriceAndNum(unitPrice, num, i);
        }
    }

	private void checkUnitPriceAndNum(BigDecimal unitPrice, BigDecimal num, int rowIndex) {
		// Exactly one of the two being null fails the row; both null ends the check.
		if ((null == unitPrice && null != num) || (null == num && null != unitPrice)) {
			// 单价和数量要么同时为空，要么同时不为空
			throw new KDBizException(String.format(ResManager.loadKDString("第%s行明细，单价和数量不要么同时为空，要么同时不为空", "RedInfoOpenInvoicePlugin_24", "imc-sim-formplugin", new Object[0]), rowIndex + 1));
		}

		if (null == unitPrice) {
			return;
		}

		// Integer digits are counted after rounding to a whole number, so 9999999999999.6 rounds
		// to 14 digits and fails. The quantity has its minus sign removed before counting; the
		// price is not stripped, as negative prices were already rejected.
		int unitPriceLength = unitPrice.setScale(0, RoundingMode.HALF_UP).toPlainString().length();
		if (unitPriceLength > 13) {
			throw new KDBizException(String.format(ResManager.loadKDString("第%s行明细，单价整数位最大13位", "RedInfoOpenInvoicePlugin_25", "imc-sim-formplugin", new Object[0]), rowIndex + 1));
		}

		int numLength = num.setScale(0, RoundingMode.HALF_UP).toPlainString().replace("-", "").length();
		if (numLength > 13) {
			throw new KDBizException(String.format(ResManager.loadKDString("第%s行明细，数量整数位最大13位", "RedInfoOpenInvoicePlugin_26", "imc-sim-formplugin", new Object[0]), rowIndex + 1));
		}

		// After trailing zeros are dropped, the full length including the point must stay within
		// 16: 12.34567890123450 becomes "12.3456789012345", 16 characters, and passes.
		String unitPriceStr = unitPrice.stripTrailingZeros().toPlainString();
		// 单价不能超过16位
		if (unitPriceStr.length() > 16) {
			throw new KDBizException(String.format(ResManager.loadKDString("第%s行明细，单价整数位加小数点后的位数不能超过16位", "RedInfoOpenInvoicePlugin_27", "imc-sim-formplugin", new Object[0]), rowIndex + 1));
		}

		String numStr = num.stripTrailingZeros().toPlainString().replace("-", "");

		if(numStr.length() > 16) {
			throw new KDBizException(String.format(ResManager.loadKDString("第%s行明细，数量整数位加小数点后的位数不能超过16位", "RedInfoOpenInvoicePlugin_28", "imc-sim-formplugin", new Object[0]), rowIndex + 1));
		}
	}
    /**
     * 开票成功弹窗提示发票信息：code，no
     *
     * @param invoiceCode 发票代码
     * @param invoiceNo   发票号码
     */
    public void showSuccessDialog(String invoiceType, String jqbh, String invoiceCode, String invoiceNo) {
        // Paper invoice types open the print confirmation with type and device added; other types
        // open the plain invoice dialog. Both action ids return to closedCallBack.
        Map<String, Object> customParams = new HashMap<>(4);
        customParams.put("invoicecode", invoiceCode);
        customParams.put("invoiceno", invoiceNo);

		if (InvoiceUtils.getPaperInvoiceType().contains(invoiceType)) {
			customParams.put("invoicetype", invoiceType);
			customParams.put("jqbh", jqbh);
			ViewUtil.openDialog(this, customParams, "sim_invoice_print_confirm", "callback_sim_invoice_print_confirm");
		} else {
			ViewUtil.openDialog(this, customParams, "sim_show_invoice_dialog", "sim_red_info_openinvoice");
		}
    }

	@Override
	public void clientCallBack(ClientCallBackEvent e) {
		// Does nothing without a device or for another callback name. "2", "0" and "1" are the
		// device types that may be asked, and the device must also support the invoice type;
		// otherwise code and number are cleared.
		String equipmentNo = ObjectUtils.defaultIfNull(this.getModel().getValue("jqbh"), "").toString();
		String invoiceType = ObjectUtils.defaultIfNull(this.getModel().getValue("invoicetype"), "").toString();
		if (StringUtils.isBlank(equipmentNo)) {
			return;
		}

		if (!"setNextInvoiceCodeNo".equals(e.getName())) {
			return;
		}

		// 指定设备类型且支持该票种时，从设备获取下一张发票代码、号码
		ImmutableSet<String> equipmentSet = ImmutableSet.of("2", "0", "1");
		String equipmentType = EquipmentHelper.getEquipmentTypeByNo(equipmentNo);
		if (!EquipmentHelper.getInvoiceTypeByEquipmentType(equipmentType).contains(invoiceType) ||
				!equipmentSet.contains(equipmentType)) {
			this.getModel().setValue("invoicecode", null);
			this.getModel().setValue("invoiceno", null);
			return;
		}

		long orgId = DynamicObjectUtil.getDynamicObjectLongValue(this.getModel().getValue("org"));
		SaleInfo saleInfo = TaxUtils.getSaleInfoByOrg(orgId);
		// The GETINVOICEINFO request goes to the device's component URL with the org's default
		// terminal and the converted invoice type. Only a successful response carrying info fills
		// code and number; otherwise the earlier values remain.
		ComponentRequest request = new ComponentRequest(ComponentInterfaceTypeEnum.GETINVOICEINFO.getCzlx(), null,
				null, saleInfo.getDefaultTerminal());
		request.setInvoice_type(InvoiceType.getTypeCodeHx(invoiceType));
		ComponentResponse<PaperInvoiceRollInfoDTO> response = ComponentServiceHelper.doPost(ComponentServiceHelper.getComponentRequestUrl(equipmentNo), JSON.toJSONString(request),
				PaperInvoiceRollInfoDTO.class);

		if (response.isSucess() && response.getResponse() != null && response.getResponse().getInfo() != null) {
			this.getModel().setValue("invoicecode", response.getResponse().getInfo().getInvoice_code());
			this.getModel().setValue("invoiceno", response.getResponse().getInfo().getInvoice_num());
		}
	}
}
