/*
 * Dialog plugin that downloads red-letter information tables for an org's tax device and stores
 * them as sim_red_info records. On creation it sets default dates and the org, then fills in the
 * device and terminal fields. Changing the org refills both fields, and changing the device
 * refreshes the terminal choices. Clicking btnok checks permission and validates the form, then
 * sends the request by device type to the host-mode service, the LyServer helper or the tax
 * component. Every successful path turns the response into tagged record lists for
 * handlerPairList, which saves them, returns a count message to the parent and closes the dialog.
 */
package kd.imc.sim.formplugin.redinfo;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Date;
import java.util.EventObject;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.imc.bdm.common.constant.EquipmentType;
import kd.imc.bdm.common.constant.ImcPermItemEnum;
import kd.imc.bdm.common.helper.EquipmentHelper;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.bdm.common.helper.PermissionHelper;
import kd.imc.bdm.common.message.constant.ErrorType;
import kd.imc.bdm.common.message.model.MsgResponse;
import kd.imc.bdm.common.model.SaleInfo;
import kd.imc.bdm.common.util.DateUtils;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.EquipmentUtil;
import kd.imc.bdm.common.util.RegexUtil;
import kd.imc.bdm.common.util.TaxUtils;
import kd.imc.bdm.common.util.UUID;
import kd.imc.sim.common.dto.redinfo.RedInfoDownloadRequestDTO;
import kd.imc.sim.common.helper.HostModeInvoiceHelper;
import kd.imc.sim.common.helper.LyServerInvoiceHelper;
import kd.imc.sim.common.helper.RedInfoHelper;
import kd.imc.sim.common.model.redinfo.Resp93007;

import org.apache.commons.lang3.tuple.Pair;

/**
 * 红字信息表下载dialog页
 *
 */
public class RedInfoDownloadDialogPlugin extends AbstractFormPlugin {

	@Override
	public void afterCreateNewData(EventObject e) {
		Date today = new Date();
		// The default range runs from the first day of the current month to today, so opening the
		// dialog on the 20th gives the 1st through the 20th.
		getModel().setValue("applytime_start", DateUtils.getFirstDateOfMonth(today));
		getModel().setValue("applytime_end", today);
		getModel().setValue("org", RequestContext.get().getOrgId());
		// This runs after org is set because the lookup reads the org field.
		setEquipmentAndTerminaNo();
	}


	@Override
	public void registerListener(EventObject e) {
		// Only btnok is registered, so click assumes every click is the confirm button and does
		// not check the source.
		this.addClickListeners("btnok");
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		switch (e.getProperty().getName()) {
			case "jqbh": {
				// The new device number comes from the first change-set entry; a cleared value
				// returns without refreshing the terminal list.
				final String equipmentNo = (String) e.getChangeSet()[0].getNewValue();
				if (StringUtils.isBlank(equipmentNo)) return;
				SaleInfo saleInfoByOrg = TaxUtils.getSaleInfoByOrg(DynamicObjectUtil.getDynamicObjectLongValue(this.getModel().getValue("org")));
				EquipmentUtil.showTerminalNo(this, equipmentNo, saleInfoByOrg.getSaleTaxNo(), "terminalno", false);
				break;
			}
			case "org":
				setEquipmentAndTerminaNo();
				break;
			default:
				break;
		}
	}

	@Override
	public void click(EventObject evt) {
		// 校验权限
		PermissionHelper.checkPermission("sim", "sim_red_info",DynamicObjectUtil.getDynamicObjectLongValue(getModel(). getValue("org")), ImcPermItemEnum.ITEM_DOWNLOAD);
		Date applyTimeStart = (Date) getModel().getValue("applytime_start");
		Date applyTimeEnd = (Date) getModel().getValue("applytime_end");
		if (applyTimeStart == null || applyTimeEnd == null) {
			throw new KDBizException(ResManager.loadKDString("申请日期不能为空", "RedInfoDownloadDialogPlugin_0", "imc-sim-formplugin"));
		}
		// The comparison uses the current instant including time, so a start date in the future is
		// rejected.
		if (applyTimeStart.compareTo(new Date()) > 0) {
			throw new KDBizException(ResManager.loadKDString("申请日期起不能超过当前日期", "RedInfoDownloadDialogPlugin_1", "imc-sim-formplugin"));
		}
		// The end date may be later than today but not later than the last day of the current
		// month.
		if (applyTimeEnd.compareTo(DateUtils.getLastDateOfMonth(new Date())) > 0) {
			throw new KDBizException(ResManager.loadKDString("申请日期止不能超过当月最后一天", "RedInfoDownloadDialogPlugin_2", "imc-sim-formplugin"));
		}
		//「查询起止日期不能大于31天」
		if (DateUtils.timeDifferenceDay(applyTimeStart, applyTimeEnd) > 30) {
			throw new KDBizException(ResManager.loadKDString("查询起止日期不能大于31天", "RedInfoDownloadDialogPlugin_3", "imc-sim-formplugin"));
		}
		String jqbh = (String) getModel().getValue("jqbh");
		if (StringUtils.isBlank(jqbh)) {
			throw new KDBizException(ResManager.loadKDString("设备编号不能为空", "RedInfoDownloadDialogPlugin_4", "imc-sim-formplugin"));
		}
		String terminalNo = (String) getModel().getValue("terminalno");
		SaleInfo saleInfo = TaxUtils.getSaleInfoByOrg(DynamicObjectUtil.getDynamicObjectLongValue(getModel().getValue("org")));
		// The terminal number is checked against the device and the seller tax number before any
		// download path runs.
		EquipmentHelper.checkTerminalNo(jqbh, saleInfo.getSaleTaxNo(), terminalNo);
		String buyertaxno = (String) getModel().getValue("buyertaxno");
		String infoCode = (String) getModel().getValue("infocode");
		// 信息表编号须为16位数字
		if (StringUtils.isNotBlank(infoCode) && (!RegexUtil.isNumber(infoCode) || infoCode.length() != 16) ) {
			throw new KDBizException(ResManager.loadKDString("信息表格式不正确", "RedInfoDownloadDialogPlugin_6", "imc-sim-formplugin"));
		}

		String taxNo = saleInfo.getSaleTaxNo();
		String equipmentType = EquipmentHelper.getEquipmentTypeByNo(jqbh);
		//区块链设备 || 托管模式设备
		if (EquipmentHelper.isBlockChainOrHostModeDevice(equipmentType)){
			downloadRedInfoFromHostMode(createRequestJson(taxNo));
		} else if ("8".equals(equipmentType)) {
			//「暂不支持」
			throw new KDBizException(ResManager.loadKDString("暂不支持", "RedInfoDownloadDialogPlugin_7", "imc-sim-formplugin"));
		} else if(EquipmentType.isLyServer(equipmentType)){
			downloadRedInfoFromLyServer(createRequestJson(taxNo));
		}else{
			downloadRedInfoFromComponent( jqbh, terminalNo, taxNo, applyTimeStart, applyTimeEnd, buyertaxno, infoCode);
		}
	}

	/**
	 * Builds the request shared by the host-mode and LyServer paths; thirdserialno and orderno
	 * each get their own getBatchNumber call, and the dates use yyyyMMdd, unlike the component
	 * path's yyyy-MM-dd.
	 */
	private JSONObject createRequestJson(String taxNo) {
		JSONObject invoiceJson = new JSONObject();
		invoiceJson.put("salertaxno", taxNo);
		invoiceJson.put("jqbh", getModel().getValue("jqbh"));
		invoiceJson.put("thirdserialno", UUID.getBatchNumber());
		invoiceJson.put("orderno", UUID.getBatchNumber());
		invoiceJson.put("applytime_start", DateUtils.format((Date) getModel().getValue("applytime_start"), "yyyyMMdd"));
		invoiceJson.put("applytime_end", DateUtils.format((Date) getModel().getValue("applytime_end"), "yyyyMMdd"));
		invoiceJson.put("applicantfw", getModel().getValue("applicantfw"));
		invoiceJson.put("buyertaxno", getModel().getValue("buyertaxno"));
		invoiceJson.put("infocode", getModel().getValue("infocode"));
		invoiceJson.put("invoicetype", getModel().getValue("invoicetype"));
		return invoiceJson;
	}

	private void downloadRedInfoFromLyServer(JSONObject invoiceJson) {
		// The LyServer path accepts only invoice type "004"; this check runs after the request
		// JSON has been built.
		if (!"004".equals(getModel().getValue("invoicetype"))) {
			throw new KDBizException(ResManager.loadKDString("下载失败，只能选择纸质专用发票下载红字信息表", "RedInfoDownloadDialogPlugin_8", "imc-sim-formplugin"));
		}

		MsgResponse msgResponse = LyServerInvoiceHelper.redInfoDownload(invoiceJson);
		if (ErrorType.SUCCESS.getCode().equals(msgResponse.getErrorCode())) {
			// The response is a JSON array of records, which are turned into sim_red_info objects
			// and wrapped in a Resp93007 whose count is the list size, so they can share the
			// conversion used by the other paths.
			JSONArray responseJsonArray = JSON.parseArray(msgResponse.getRespData());

			List<DynamicObject> redInfoList = DynamicObjectUtil.array2DynamicListContainItems(responseJsonArray, "sim_red_info");

			Resp93007 resp93007 = RedInfoHelper.dynamicObjectBuildResp93007(redInfoList.size(), redInfoList);

			List<Pair<String, List<DynamicObject>>> pairList = RedInfoHelper.convertResp93007ToDynamicObject(resp93007.getHzxxb(),
							DynamicObjectUtil.getDynamicObjectLongValue(getModel().getValue("org")), invoiceJson.getString("jqbh"));
			handlerPairList(pairList, resp93007.getHzxxb().size());
		} else {
			// A failure here throws, whereas the host-mode path shows a notification and leaves
			// the dialog open.
			throw new KDBizException(String.format(ResManager.loadKDString("下载失败，%s", "RedInfoDownloadDialogPlugin_12", "imc-sim-formplugin"), msgResponse.getErrorMsg()));
		}
	}


	/**
	 * Runs on creation and on org change; any exception from the lookup is caught and shown as an
	 * error notification instead of propagating.
	 */
	public void setEquipmentAndTerminaNo() {
		try {
			long orgId = DynamicObjectUtil.getDynamicObjectLongValue(getModel().getValue("org"));
			SaleInfo saleInfo = TaxUtils.getSaleInfoByOrg(orgId);
			EquipmentUtil.initEquipmentAndTerminal(this, orgId, saleInfo.getSaleTaxNo(), "jqbh", "terminalno", true);
		} catch (Exception e) {
			this.getView().showErrorNotification(e.getMessage());
		}
	}

	/**
	 * 下载红字信息表(税控设备)
	 *
	 */
	private void downloadRedInfoFromComponent( String jqbh,  String terminalNo,  String taxNo,  Date applyTimeStart,  Date applyTimeEnd,  String buyertaxno, String infoCode) {
		// The device number fills both kjf_jh and kjf_sbbh, the seller tax number fills both
		// kjf_nsrsbh and xhf_nsrsbh, and yqzt is fixed to "N".
		RedInfoDownloadRequestDTO request = new RedInfoDownloadRequestDTO();
		request.setKjf_jh(jqbh);
		request.setHxbzdh(terminalNo);
		request.setKjf_nsrsbh(taxNo);
		request.setKjf_sbbh(jqbh);
		request.setQstkrq(DateUtils.format(applyTimeStart, "yyyy-MM-dd"));
		request.setJstkrq(DateUtils.format(applyTimeEnd, "yyyy-MM-dd"));
		request.setXhf_nsrsbh(taxNo);
		request.setGhf_nsrsbh(buyertaxno);
		request.setXxbbh(infoCode);
		request.setXzfw((String) getModel().getValue("applicantfw"));
		request.setYqzt("N");
		request.setFpzl((String) this.getModel().getValue("invoicetype"));
		long orgId = DynamicObjectUtil.getDynamicObjectLongValue(getModel().getValue("org"));
		// Unlike the host-mode path, there is no empty-result check here; the reported total is
		// the size of hzxxb.
		Resp93007 resp93007 = RedInfoHelper.downloadRedInfo(request,orgId);
		List<Pair<String, List<DynamicObject>>> pairList = RedInfoHelper.convertResp93007ToDynamicObject(resp93007.getHzxxb(), DynamicObjectUtil.getDynamicObjectLongValue(getModel().getValue("org")), request.getKjf_sbbh());
		handlerPairList(pairList, resp93007.getHzxxb().size());
	}

	/**
	 * 下载红字信息表(区块链或托管模式设备)
	 * 
	 */
	private void downloadRedInfoFromHostMode(JSONObject invoiceJson) {
		MsgResponse msgResponse = HostModeInvoiceHelper.redInfoDownload(invoiceJson);
		if (ErrorType.SUCCESS.getCode().equals(msgResponse.getErrorCode())) {
			Resp93007 resp93007 = JSONObject.parseObject(msgResponse.getRespData(), Resp93007.class);
			// 使用 zjls 判断是否查询到数据
			if (resp93007.getZjls() == null || resp93007.getZjls()==0) {
				this.getView().showTipNotification(ResManager.loadKDString("未查询到红字信息表数据", "RedInfoDownloadDialogPlugin_10", "imc-sim-formplugin"));
				return;
			}
			List<Pair<String, List<DynamicObject>>> pairList = RedInfoHelper.convertResp93007ToDynamicObject(resp93007.getHzxxb(), DynamicObjectUtil.getDynamicObjectLongValue(getModel().getValue("org")), invoiceJson.getString("jqbh"));
			handlerPairList(pairList, resp93007.getHzxxb().size());
		} else {
			// Failure shows an error notification rather than throwing, so the user can change the
			// form and retry.
			this.getView().showErrorNotification(String.format(ResManager.loadKDString("下载失败，%s", "RedInfoDownloadDialogPlugin_12", "imc-sim-formplugin"), msgResponse.getErrorMsg()));
		}
	}

	/**
	 * Lists tagged "save" go through the platform save operation, which counts only successful
	 * primary keys; every other tag is saved directly and counted by array length. For example, 3
	 * new records with 1 failing plus 2 existing ones gives 2 added and 2 updated.
	 */
	private void handlerPairList(List<Pair<String, List<DynamicObject>>> pairList, int hzxxbsize) {
		int savesize = 0;
		int updatesize = 0;
		//根据数据库中是否有该条数据
		for (Pair<String, List<DynamicObject>> pair : pairList) {
			DynamicObject[] dynamicObjects = pair.getRight().toArray(new DynamicObject[0]);
			if ("save".equals(pair.getLeft())) {
				OperationResult saveResult = OperationServiceHelper.executeOperate("save", "sim_red_info", dynamicObjects, OperateOption.create());
				savesize = savesize + saveResult.getSuccessPkIds().size();
			} else {
				ImcSaveServiceHelper.save(dynamicObjects);
				updatesize = updatesize + dynamicObjects.length;
			}
		}

		// The total is hzxxbsize as passed in, not the sum of added and updated, so it can exceed
		// them when saves fail.
		String message = String.format(ResManager.loadKDString("下载成功，共下载%1$s条，新增%2$s条，更新%3$s条",
				"RedInfoDownloadDialogPlugin_13", "imc-sim-formplugin"),
				hzxxbsize, savesize, updatesize);
		// The summary message goes back to the parent form before the dialog closes itself.
		getView().returnDataToParent(message);
		getView().close();
	}
}
