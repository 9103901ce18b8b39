/*
 * Runs the single-invoice issuing flow of the invoice creation form and handles what follows it.
 * singleIssueInvoice takes a distributed lock keyed by seller tax number and device number. It
 * then picks or builds the invoice DynamicObject from one of three sources: a pending batch
 * record, the pending record linked to a red-flushed invoice being reissued, or the form itself
 * through buildNewInvoice. It submits the object through IssueInvoiceService.doIssueInvoice and
 * routes the MsgResponse to success, submitted or failure handling. Success paths open result or
 * print-confirm dialogs, reset the form and refresh the order number, and failures on a single
 * issue save the object as failed and open the pending-invoice list. State passes between steps
 * through the view model and page cache keys such as invoiceBatchFid, originInvoice and
 * fromSingleIssue, while handleInvoicePrinterConfirm and preIssueInvoice handle the print and
 * paper-roll dialogs before and after issuing.
 */
package kd.imc.sim.formplugin.issuing.helper;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.bdm.common.dto.ComponentResponse;
import kd.imc.bdm.common.dto.PaperInvoiceRollInfoDTO;
import kd.imc.bdm.common.enums.IssueStatusEnum;
import kd.imc.bdm.common.helper.AllEleAuthHelper;
import kd.imc.bdm.common.helper.BotpHelper;
import kd.imc.bdm.common.helper.EnterpriseHelper;
import kd.imc.bdm.common.helper.EquipmentHelper;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.bdm.common.message.constant.ErrorType;
import kd.imc.bdm.common.message.exception.MsgException;
import kd.imc.bdm.common.message.model.MsgResponse;
import kd.imc.bdm.common.util.CacheHelper;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.bdm.common.util.UUID;
import kd.imc.bdm.common.util.ViewUtil;
import kd.imc.sim.common.dto.PrintInvoiceDTO;
import kd.imc.sim.common.helper.PaperPrintHelper;
import kd.imc.sim.common.helper.issueinvoice.IssueInvoiceMqHelper;
import kd.imc.sim.common.model.invoice.TaxedTypeEnum;
import kd.imc.sim.common.service.IssueInvoiceService;
import kd.imc.sim.common.utils.BeanUtil;
import kd.imc.sim.formplugin.issuing.CreateInvoicePlugin;
import kd.imc.sim.formplugin.issuing.control.CreateInvoiceBaseControl;
import kd.imc.sim.formplugin.issuing.control.CreateInvoiceControl;
import kd.imc.sim.formplugin.issuing.control.CreateInvoiceCustomViewControl;
import kd.imc.sim.formplugin.issuing.control.CreateInvoiceWaitControl;
import kd.imc.sim.formplugin.vehicle.VehicleInvoiceFormPlugin;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.ObjectUtils;

/**
 * Holds no state besides the logger, so each instance method works only on the plugin, view and
 * objects passed in, and the two static helpers can be called without an instance.
 */
public class IssueInvoiceHelper {
	private static final Log LOGGER = LogFactory.getLog(IssueInvoiceHelper.class);

	/**
	 * 单个构建开票任务
	 *
	 * @param plugin       页插
	 * @param view         视图
	 * @param itemJsonArray 项目 json 数组
	 */
	public void singleIssueInvoice(AbstractFormPlugin plugin, IFormView view, String itemJsonArray) {
		// The key combines seller tax number and device number, so two requests for the same pair
		// never issue at the same time, even from different servers.
		String key = IssueInvoiceMqHelper.getIssueInvoiceLockKey(
				(String) view.getModel().getValue("salertaxno"), (String) view.getModel().getValue("jqbh"));
		String invoiceType = (String) plugin.getView().getModel().getValue("invoicetype");
		boolean isElePaperInvoice = AllEleAuthHelper.isElePaper(plugin.getView().getModel().getValue("iselepaper"));
		// Try-with-resources releases the lock on every exit, including the early return and both
		// catch paths; a failed tryLock ends in a MsgException that the outer catch shows as a
		// notification.
		try (DLock lock = DLock.create(key)) {
			boolean isGetLock = lock.tryLock(200);
			if (!isGetLock) {
				String tip = ResManager.loadKDString("该设备正在开票中，请稍后再试", "IssueInvoiceHelper_0", "imc-sim-formplugin");
				// All-electronic and electronic-paper invoices get the tax-number wording; every
				// other type gets the device wording.
				if (isElePaperInvoice || InvoiceUtils.isAllEInvoice(invoiceType)) {
					tip = ResManager.loadKDString("该税号有其他开票请求在处理中，请稍后再试", "IssueInvoiceHelper_1", "imc-sim-formplugin");
				}
				throw new MsgException(tip);
			}
			// Only non-all-electronic types record the current user id under "choose_terminalno"
			// plus the order number, with lifetime argument 86400.
			if (!InvoiceUtils.isAllEInvoice(invoiceType)) {
				CacheHelper.put("choose_terminalno" + plugin.getView().getModel().getValue("orderno"),
						RequestContext.get().getUserId(), 86400);
			}
			DynamicObject invoiceDynamicObject = null;
			DynamicObject invalidInvoiceDynamicObject = null;

			// 从待开发票列表进入的开票
			String batchFid = plugin.getPageCache().get("invoiceBatchFid");
			// 从被红冲发票重新开票进入的开票
			Long invalidPrimaryKey = (Long) view.getFormShowParameter().getCustomParam("invalidPrimaryKey");
			// 标记是否需要重新构建单据对象
			boolean needBuildNewInvoice = false;
			// Batch mode wins when both a cached batch id and an invalidPrimaryKey are present;
			// fresh building is the fallback when neither source yields a record.
			if (StringUtils.isNotEmpty(batchFid)) {
				DynamicObject waitInvoiceDynamicObject = BusinessDataServiceHelper.loadSingle(Long.valueOf(batchFid), "sim_vatinvoice");
				// The rebuilt batch object gets its order number from the cached batchOrderNo and
				// its device number from the form, overriding what the builder produced.
				invoiceDynamicObject = CreateInvoiceWaitControl.batchEditBuildInvoiceDynamicObject(plugin, view, waitInvoiceDynamicObject, 1);
				invoiceDynamicObject.set("orderno", plugin.getPageCache().get("batchOrderNo"));
				invoiceDynamicObject.set("jqbh", view.getModel().getValue("jqbh"));
			} else if (invalidPrimaryKey != null) {
				invalidInvoiceDynamicObject = BusinessDataServiceHelper.loadSingle(invalidPrimaryKey, "sim_vatinvoice");
				// A reissue reuses the pending record whose orderno equals the flushed invoice's
				// reorderno. The first load fetches only the id, and the second load gets the full
				// object; if the reorderno is blank or matches nothing, a new invoice is built
				// from the form.
				if (StringUtils.isNotEmpty(invalidInvoiceDynamicObject.getString("reorderno"))) {
					DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("sim_vatinvoice", "id", new QFilter("orderno", "=", invalidInvoiceDynamicObject.getString("reorderno")).toArray());
					if (dynamicObject != null) {
						DynamicObject waitInvoiceDynamicObject = BusinessDataServiceHelper.loadSingle(dynamicObject.getPkValue(), "sim_vatinvoice");
						invoiceDynamicObject = CreateInvoiceWaitControl.batchEditBuildInvoiceDynamicObject(plugin, view, waitInvoiceDynamicObject, 0);
					} else {
						needBuildNewInvoice = true;
					}
				} else {
					needBuildNewInvoice = true;
				}
			} else {
				needBuildNewInvoice = true;
			}

			if (needBuildNewInvoice) {
				// 构建新的单据对象
				invoiceDynamicObject = buildNewInvoice(plugin, view, itemJsonArray);
			}

			//构建对象后对对应的 --清单标记单据的 数据进行处理
			if (null != invoiceDynamicObject
					&& !InvoiceUtils.isRedInfoInvoice(invoiceDynamicObject.getString("issuetype"), invoiceDynamicObject.getString("invoicetype"))) {
				ArrayList<DynamicObject> list = new ArrayList<>();
				list.add(invoiceDynamicObject);
				InvoiceUtils.dealInvoicesListMark(new HashMap<>(), list);
			}


			// Reached only when no path produced an object; the user sees an error, nothing is
			// issued, and the lock still closes with the try block.
			if (invoiceDynamicObject == null) {
				view.showErrorNotification(ResManager.loadKDString("创建待开发票失败", "IssueInvoiceHelper_2", "imc-sim-formplugin"));
				return;
			}
			// 首先设置开票来源，再进行下面的开票处理
			String issueSource = (String) view.getModel().getValue("issuesource");
			// The form's issue source is applied first, and a non-empty pageCacheNewEquipmentType
			// page cache value then overrides it.
			if (issueSource != null) {
				invoiceDynamicObject.set("issuesource", issueSource);
			}
			if (!StringUtils.isEmpty(plugin.getPageCache().get("pageCacheNewEquipmentType"))) {
				invoiceDynamicObject.set("issuesource", plugin.getPageCache().get("pageCacheNewEquipmentType"));
			}
			// 重开操作特殊处理
			if (invalidPrimaryKey != null) {
				// The reissue path hands everything to singleReIssueInvoice, so the scan, red-tip
				// and drawer steps below never run for it.
				singleReIssueInvoice(plugin, invalidInvoiceDynamicObject, invoiceDynamicObject);
			} else {
				// 扫码开票
				if (view.getFormShowParameter().getCustomParams().get("scan_pk") != null) {
					// Scan issuing pre-assigns a global id so the scan record can reference the
					// invoice. The scan record is saved with status "1" before doIssueInvoice
					// runs, so that link stays even if issuing fails.
					DynamicObject scanDynamicObject = BusinessDataServiceHelper.loadSingle(
							view.getFormShowParameter().getCustomParams().get("scan_pk"),
							"sim_scan_invoice");
					invoiceDynamicObject.set("buyertype", "7");
					invoiceDynamicObject.set("wxid", scanDynamicObject.get("wxid"));
					//预生成ID
					long longId = DBServiceHelper.genGlobalLongId();
					invoiceDynamicObject.set("id", longId);
					scanDynamicObject.set("invoiceid", longId);
					scanDynamicObject.set("status", "1");
					ImcSaveServiceHelper.save(scanDynamicObject);
				}

				// 判断红票是否需要进行相应提示
				boolean isNeed = BotpHelper.isRedNeedShowArTip(invoiceDynamicObject);
				// The red-invoice tip is shown for 8000 before issuing continues; it does not
				// block the request.
				if (isNeed) {
					view.showTipNotification(BotpHelper.getRedFiTip(), 8000);
				}
				// 全电设置开票人
				if (InvoiceUtils.isAllEInvoice(invoiceType) || isElePaperInvoice) {
					// 纸票全电设置开票人账号
					final String account = (String) plugin.getView().getModel().getValue("account");
					// The trimmed account is always stored. The drawer is looked up only when the
					// account is non-blank and the tax number is not on the Lqpt channel.
					invoiceDynamicObject.set("account", StringUtils.trimToEmpty(account));
					final String taxNo = (String) view.getModel().getValue("salertaxno");
					// Lqpt渠道的税号不设置开票人
					if (StringUtils.isNotBlank(account) && !EnterpriseHelper.isLqptChannel(taxNo)) {
						invoiceDynamicObject.set("drawer", AllEleAuthHelper.getDrawerByAccount((String) view.getModel().getValue("salertaxno"), StringUtils.trimToEmpty(account)));
					}
				}
				MsgResponse msgResponse = IssueInvoiceService.doIssueInvoice(invoiceDynamicObject);
				// 处理开票结果
				handleDoIssueInvoiceResponse(plugin, view, msgResponse, batchFid, invoiceDynamicObject);
			}
		} catch (MsgException e1) {
			// A MsgException carries a user-facing message, so it is shown as is; any other
			// exception is shown through the formatted "开票异常" text with the exception's string
			// form.
			LOGGER.error("CreateInvoiceFailed_" + e1.getErrorMsg(), e1);
			view.showErrorNotification(e1.getErrorMsg());
		} catch (Exception e) {
			LOGGER.error("CreateInvoiceFailed_" + e, e);
			view.showErrorNotification(String.format(ResManager.loadKDString("开票异常 %s", "IssueInvoiceHelper_3", "imc-sim-formplugin"), e));
		}
	}

	/**
	 * 构建新发票
	 *
	 * @param plugin 页插
	 * @param view   视图
	 * @param itemJsonArray 项目 json 数组
	 * @return {@link DynamicObject}
	 */
	public DynamicObject buildNewInvoice(AbstractFormPlugin plugin, IFormView view, String itemJsonArray) {
		// 构建单据对象
		String orderNo = (String) plugin.getView().getModel().getValue("orderno");
		// A blank order number skips the duplicate check. An existing sim_vatinvoice with the same
		// order number stops the build, which is why the submitted path refreshes orderno
		// afterwards.
		if (StringUtils.isNotBlank(orderNo)
				&& QueryServiceHelper.exists("sim_vatinvoice", new QFilter("orderno", "=", orderNo).toArray())) {
			throw new KDBizException(ResManager.loadKDString("已存在同样流水号的发票，请前往待开发票列表进行开票操作", "IssueInvoiceHelper_4",
					"imc-sim-formplugin"));
		}
		// The object built from the view then gets the form's order number and operator name
		// written over it.
		DynamicObject invoiceDynamicObject = new ViewBuildInvoiceHelper().buildInvoiceByView(plugin,view, itemJsonArray,"sim_vatinvoice");
		invoiceDynamicObject.set("orderno", view.getModel().getValue("orderno"));
		invoiceDynamicObject.set("operator", view.getModel().getValue("operatorname"));
		// 清空发票号码和发票代码
		invoiceDynamicObject.set("invoicecode", "");
		invoiceDynamicObject.set("invoiceno", "");
		invoiceDynamicObject.set("issuetime", null);
		// 冗余红蓝信息
		String originalInvoiceCode = invoiceDynamicObject.getString("originalinvoicecode");
		String originalInvoiceNo = invoiceDynamicObject.getString("originalinvoiceno");
		String redReason = invoiceDynamicObject.getString("redreason");
		// The cached red reason is used only when both original code and number are present and no
		// reason was entered. The key is the plain concatenation, so code 1100 and number 00012345
		// read "110000012345redreason".
		if (StringUtils.isNotBlank(originalInvoiceCode) && StringUtils.isNotBlank(originalInvoiceNo) && StringUtils.isBlank(redReason)) {
			String redReasonFromCache = CacheHelper.get(originalInvoiceCode + originalInvoiceNo + "redreason");
			if (StringUtils.isNotBlank(redReasonFromCache)) {
				LOGGER.info(String.format("redReasonFromCache:%s", redReasonFromCache));
				invoiceDynamicObject.set("redreason", redReasonFromCache);
			}
		}
		// The buyer type defaults to "0" and takes the page cache red_blue_invoice_buyer_type
		// value when that is non-empty.
		if (StringUtils.isEmpty(plugin.getPageCache().get("red_blue_invoice_buyer_type"))) {
			invoiceDynamicObject.set("buyertype", "0");
		} else if (!StringUtils.isEmpty(plugin.getPageCache().get("red_blue_invoice_buyer_type"))) {
			invoiceDynamicObject.set("buyertype", plugin.getPageCache().get("red_blue_invoice_buyer_type"));
		}
		// The user id must parse as a long; a non-numeric id throws NumberFormatException, which
		// reaches the generic catch in singleIssueInvoice.
		invoiceDynamicObject.set("invoicingoperator", Long.parseLong(RequestContext.get().getUserId()));
		// === 开票关联赋初始值 ===
		// 关联下游业务回写状态
		invoiceDynamicObject.set("issuewritebackstatus", "0");
		invoiceDynamicObject.set("abolishwritebackstatus", "2");

		//清空全电减税
		if (!TaxedTypeEnum.all_e_reduced_tax.getValue().equals(view.getModel().getValue("taxedtype"))) {
			// Reduction tax type is kept only when the form's taxedtype equals the all-electronic
			// reduced-tax value; any other taxed type clears it.
			invoiceDynamicObject.set("reductiontaxtype", null);
		}
		return invoiceDynamicObject;
	}

	/**
	 * 再次开票
	 *
	 * @param invalidInvoice      无效发票
	 * @param newReIssueInvoice 新建发票重新开票
	 */
	private void singleReIssueInvoice(AbstractFormPlugin plugin, DynamicObject invalidInvoice, DynamicObject newReIssueInvoice) {
		// The flushed invoice is linked to the new order number and marked reissuestatus "2" only
		// while singleIssueReOrderNo is absent from the page cache. The save happens before
		// issuing, so the link survives a failed issue.
		if (StringUtils.isEmpty(plugin.getPageCache().get("singleIssueReOrderNo"))) {
			invalidInvoice.set("reorderno", newReIssueInvoice.getString("orderno"));
			invalidInvoice.set("reissuestatus", "2");
			ImcSaveServiceHelper.save(invalidInvoice);
		}
		// Buyer type "5" overwrites whatever the builders set.
		newReIssueInvoice.set("buyertype", "5");
		MsgResponse msgResponse = IssueInvoiceService.doIssueInvoice(newReIssueInvoice);
		// 处理开票结果
		if (ErrorType.SUCCESS.getCode().equalsIgnoreCase(msgResponse.getErrorCode())) {
			plugin.getView().returnDataToParent("singleReIssueSuccess");
			plugin.getView().close();
		} else if (ErrorType.SUBMITED.getCode().equalsIgnoreCase(msgResponse.getErrorCode())) {
			// 已提交开票，提示稍后查看发票数据
			ViewUtil.openConfirmOK("LYOpenInvoiceCommitCallBack", ResManager.loadKDString("数据已提交开票，稍后可在销项发票池→发票查询页面查看发票数据", "IssueInvoiceHelper_10", "imc-sim-formplugin"), plugin,
					ResManager.loadKDString("确认", "IssueInvoiceHelper_11", "imc-sim-formplugin"));
		} else {
			issueFailed(plugin, plugin.getView(), msgResponse, null, newReIssueInvoice);
		}
	}

	/**
	 * Handles the print-confirm dialog's close. Its return data must be a PrintInvoiceDTO with a
	 * printer name, otherwise printing stops with an error.
	 */
	public static void handleInvoicePrinterConfirm(AbstractFormPlugin formPlugin, ClosedCallBackEvent event) {
		PrintInvoiceDTO printInvoiceDTO = event.getReturnData() == null ? null : (PrintInvoiceDTO) event.getReturnData();
		if (printInvoiceDTO == null || StringUtils.isEmpty(printInvoiceDTO.getPrinter_name())) {
			throw new KDBizException(ResManager.loadKDString("没有检测到可用的打印机(请先检查打印机状态，可以在开票查询页面打印发票)", "IssueInvoiceHelper_5", "imc-sim-formplugin"));
		}
		//来源于开发票页面
		String devNo = ObjectUtils.defaultIfNull(formPlugin.getView().getModel().getValue(
				"jqbh"), "").toString();
		// The device number from the DTO is preferred; the form's jqbh is the fallback, and "" is
		// used when both are missing.
		ComponentResponse<String> componentResponse = PaperPrintHelper.printInvoice(printInvoiceDTO, StringUtils.isNotEmpty(printInvoiceDTO.getJqbh()) ? printInvoiceDTO.getJqbh() : devNo);
		QFilter qFilter = new QFilter("invoicecode", "=", printInvoiceDTO.getFpdm());
		qFilter.and("invoiceno", "=", printInvoiceDTO.getFphm());
		// Error code 5012 is reported as "not printed"; any other unsuccessful response reports
		// the component's description. Either way, the print flag stays unchanged.
		if ("5012".equals(componentResponse.getErrcode())) {
			throw new KDBizException(ResManager.loadKDString("发票未打印", "IssueInvoiceHelper_6", "imc-sim-formplugin"));
		} else if (!componentResponse.isSucess()) {
			throw new KDBizException(String.format(ResManager.loadKDString("发票打印失败: %s", "IssueInvoiceHelper_7", "imc-sim-formplugin"),
					componentResponse.getDescription()));
		}
		String invoiceTableName;
		// Vehicle forms keep invoices in a separate entity, so the lookup by code and number
		// targets that table for them.
		if (formPlugin instanceof VehicleInvoiceFormPlugin) {
			invoiceTableName = "sim_vatinvoice_vehicles";
		} else {
			invoiceTableName = "sim_vatinvoice";
		}
		DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(invoiceTableName, "id,printflag", qFilter.toArray());
		// The print flag is set to "1" only when an invoice with that code and number exists; a
		// missing row still leads to the success dialog.
		if (dynamicObject != null) {
			dynamicObject.set("printflag", "1");
			SaveServiceHelper.update(dynamicObject);
		}
		Map<String, Object> customParams = new HashMap<>();
		customParams.put("invoicecode", printInvoiceDTO.getFpdm());
		customParams.put("invoiceno", printInvoiceDTO.getFphm());
		ViewUtil.openDialog(formPlugin, ResManager.loadKDString("发票打印成功", "IssueInvoiceHelper_8", "imc-sim-formplugin"), customParams, "sim_show_invoice_dialog", "sim_show_invoice_dialog");
	}

	/**
	 * 处理开票结果
	 *
	 * @param formPlugin           开票页面插件
	 * @param view                 页面视图
	 * @param msgResponse          处理结果
	 * @param batchFid             批次ID
	 * @param invoiceDynamicObject 开票对象
	 */
	private void handleDoIssueInvoiceResponse(AbstractFormPlugin formPlugin, IFormView view, MsgResponse msgResponse, String batchFid, DynamicObject invoiceDynamicObject) {
		// Success goes to issueSuccess when there is no batch id or the buyer type is "13".
		// Otherwise, a batch issue just returns a message to the parent list and closes.
		if (ErrorType.SUCCESS.getCode().equalsIgnoreCase(msgResponse.getErrorCode())) {
			if (StringUtils.isEmpty(batchFid) || "13".equals(invoiceDynamicObject.getString("buyertype"))) {
				// 开票成功后的页面处理
				issueSuccess(formPlugin, view, msgResponse, invoiceDynamicObject);
			} else {
				view.returnDataToParent(ResManager.loadKDString("待开发票开票成功，请进入开票查询查看", "IssueInvoiceHelper_9", "imc-sim-formplugin"));
				view.close();
			}
		} else if (ErrorType.SUBMITED.getCode().equalsIgnoreCase(msgResponse.getErrorCode())) {
			// 已提交开票，提示稍后查看发票数据
			ViewUtil.openConfirmOK("LYOpenInvoiceCommitCallBack", ResManager.loadKDString("数据已提交开票，稍后可在销项发票池→发票查询页面查看发票数据", "IssueInvoiceHelper_10", "imc-sim-formplugin"), formPlugin,
					ResManager.loadKDString("确认", "IssueInvoiceHelper_11", "imc-sim-formplugin"));
			// 刷新流水号,界面上保存的为流水号没有保存待开发票，若此时发起开票会被“已存在同样流水号的发票，请前往待开发票列表进行开票操作”弹框拦住无法再次开票，所以刷新流水号
			view.getModel().setValue("orderno", UUID.next());
		} else {
			// 开票失败，根据不同的情况做出对应的提示和操作
			issueFailed(formPlugin, view, msgResponse, batchFid, invoiceDynamicObject);
		}
	}

	/**
	 * 处理开票失败
	 *
	 * @param formPlugin           开票页面插件
	 * @param view                 页面视图
	 * @param msgResponse          返回信息
	 * @param batchFid             批次ID
	 * @param invoiceDynamicObject 开票对象
	 */
	private void issueFailed(AbstractFormPlugin formPlugin, IFormView view, MsgResponse msgResponse, String batchFid, DynamicObject invoiceDynamicObject) {
		// 开票失败，根据不同的情况做出对应的提示和操作
		if (StringUtils.isEmpty(batchFid)) {
            // 单票或者重开操作 开票失败，需要重新生成待开发票，以便再次开票
			invoiceDynamicObject.set("issuestatus", IssueStatusEnum.failed.getCode());
			// For single or reissue failures, the object is saved as a failed pending invoice with
			// the error text as its result. The form closes, and the pending list opens with that
			// error so the invoice can be issued again there.
			invoiceDynamicObject.set("result", msgResponse.getErrorMsg());
			ImcSaveServiceHelper.save(invoiceDynamicObject);
			// 再次开票并关闭开票页面
			formPlugin.getView().close();
			jumpWaitInvoiceListPage(formPlugin, String.format(ResManager.loadKDString("开票失败： %s，您可以进入待开发票重新发起开票", "IssueInvoiceHelper_13", "imc-sim-formplugin"), msgResponse.getErrorMsg()), null);
		} else {
            // Batch failures only show a notification; the existing batch record is neither saved
            // nor changed here.
            view.showErrorNotification(String.format(ResManager.loadKDString("开票失败： %s", "IssueInvoiceHelper_14", "imc-sim-formplugin"), msgResponse.getErrorMsg()));
		}
	}

	/**
	 * 跳转待开发票列表页面
	 *
	 * @param formPlugin     页插
	 * @param showErrorMsg   展示错误信息
	 * @param showSuccessMsg 展示成功信息
	 */
	public static void jumpWaitInvoiceListPage(AbstractFormPlugin formPlugin, String showErrorMsg, String showSuccessMsg) {
		// Either message may be null; both are passed to the pending list as custom parameters.
		// The list opens in a new main tab, and "sim_invoice_wait" is returned to the parent.
		Map<String, Object> customParams = new HashMap<>();
		customParams.put("showErrorMsg", showErrorMsg);
		customParams.put("showSuccessMsg", showSuccessMsg);
		ViewUtil.openListPageByMainPage(formPlugin, null, customParams, "sim_invoice_wait",
				"sim_invoice_wait", ShowType.MainNewTabPage);
		formPlugin.getView().returnDataToParent("sim_invoice_wait");
	}

	/**
	 * 开票成功后的处理
	 *
	 * @param formPlugin       开票页面插件
	 * @param view             页面视图
	 * @param msgResponse      开票信息
	 * @param invoiceDynamicObject 开票单据
	 */
	private void issueSuccess(AbstractFormPlugin formPlugin, IFormView view, MsgResponse msgResponse, DynamicObject invoiceDynamicObject) {
		String originInvoice = formPlugin.getPageCache().get("originInvoice");
		// An originInvoice value in the page cache marks a red-flush issue and routes it to the
		// red result handling; otherwise the blue result handling runs.
		if (StringUtils.isEmpty(originInvoice)) {
			issueInvoiceSuccess(formPlugin, msgResponse);
		} else {
			issueInvoiceSuccessRed(formPlugin, view, msgResponse);
		}
		//刷新流水号
		view.getModel().setValue("orderno", UUID.next());
		// 采用客户端回调获取下一个发票号码
		view.addClientCallBack("setNextInvoiceCodeNo", 100);
		formPlugin.getView().setEnable(Boolean.TRUE, "specialtype");
		// 单票开票 发票类型回显
		if (null != formPlugin.getPageCache().get("fromSingleIssue")
				&& !StringUtils.isEmpty(RequestContext.get().getUserId())) {
			CacheHelper.put(CreateInvoiceBaseControl.getSingleIssueCacheInvoiceTypeKey()
					, invoiceDynamicObject.getString("invoicetype"));
			view.getModel().setValue("invoicetype", invoiceDynamicObject.getString("invoicetype"));
		}
	}

	/**
	 * 开票成功相关的处理
	 *
	 * @param formPlugin  开票页面插件
	 * @param msgResponse 事件响应
	 */
	private void issueInvoiceSuccess(AbstractFormPlugin formPlugin, MsgResponse msgResponse) {
		//以弹框展示开票结果
		JSONObject parseObject = JSONObject.parseObject(msgResponse.getRespData());
		Map<String, Object> customParams = new HashMap<>(8);
		customParams.put("invoicecode", parseObject.get("invoicecode"));
		customParams.put("invoiceno", parseObject.get("invoiceno"));

		Map<String, Object> showDataMap = new HashMap<>(4);
		// The custom HTML control receives event key "sethsbz" with hsbz "1".
		showDataMap.put("eventkey", "sethsbz");
		showDataMap.put("hsbz", "1");
		ViewUtil.bindDataToHtml(formPlugin, showDataMap, "customcontrolap");

		String invoiceType = formPlugin.getView().getModel().getValue("invoicetype").toString();
		Object isElePaper = formPlugin.getView().getModel().getValue("iselepaper");
		// Types in the etc list and electronic-paper invoices show the result dialog. Paper types
		// open print confirmation unless the response's issue source is a block-chain or host-mode
		// device. Any other type opens no dialog, and the form is reset in every case.
		if (InvoiceUtils.getEtcInvoiceType().contains(invoiceType) || AllEleAuthHelper.isElePaper(isElePaper)) {
			ViewUtil.openDialog(formPlugin, customParams, "sim_show_invoice_dialog", null);
		} else if (InvoiceUtils.getPaperInvoiceType().contains(invoiceType)) {
			if (!EquipmentHelper.isBlockChainOrHostModeDevice(parseObject.getString("issuesource"))) {
				customParams.put("invoicetype", invoiceType);
				customParams.put("jqbh", formPlugin.getView().getModel().getValue("jqbh"));
				customParams.put("terminalno", formPlugin.getView().getModel().getValue("terminalno"));
				ViewUtil.openDialog(formPlugin, customParams, "sim_invoice_print_confirm", "callback_sim_invoice_print_confirm");
			} else {
				ViewUtil.openDialog(formPlugin, customParams, "sim_show_invoice_dialog", null);
			}
		}

		resetView(formPlugin);
	}

	private void resetView(AbstractFormPlugin formPlugin) {
		String invoiceType = (String) formPlugin.getView().getModel().getValue("invoicetype");
		// Clears the address, lease, building and estate fields so the next invoice starts without
		// them.
		formPlugin.getView().getModel().setValue("simpleaddress", null);
		formPlugin.getView().getModel().setValue("detailaddress", null);
		formPlugin.getView().getModel().setValue("crosscitysign", null);
		formPlugin.getView().getModel().setValue("areaunit", null);
		formPlugin.getView().getModel().setValue("startleasedate", null);
		formPlugin.getView().getModel().setValue("endleasedate", null);
		formPlugin.getView().getModel().setValue("buildingname", null);
		formPlugin.getView().getModel().setValue("landtaxno", null);
		formPlugin.getView().getModel().setValue("estateid", null);
		formPlugin.getView().getModel().setValue("approvedprice", null);
		formPlugin.getView().getModel().setValue("actualturnover", null);
		formPlugin.getView().getModel().setValue("estatecode", null);
		// 标记征税方式、开票类型、发票类型已变更
		formPlugin.getPageCache().put("has_change_zsfs", "yes");
		formPlugin.getPageCache().put("has_change_issue_type", "yes");
		formPlugin.getPageCache().put("has_change_invoice_type", "yes");
		formPlugin.getView().setEnable(Boolean.TRUE, "remark", "specialtype");
		CreateInvoiceCustomViewControl.updateTitleToCustomView(formPlugin, "salernamediy", "");
		// 非全电且非电子纸票时刷新后重新选择蓝票
		Object isElePaper = formPlugin.getView().getModel().getValue("iselepaper");
		// Both branches flush page data. Only non-all-electronic, non-electronic-paper forms also
		// reselect a blue invoice with "026".
		if (!InvoiceUtils.isAllEInvoice(invoiceType) && !AllEleAuthHelper.isElePaper(isElePaper)) {
			CreateInvoiceControl.flushPageData(formPlugin);
			CreateInvoiceControl.selectBlueInvoice("026", formPlugin, formPlugin.getView());
		} else {
			// 刷新页面数据
			CreateInvoiceControl.flushPageData(formPlugin);
		}
	}

	/**
	 * 开票成功红冲相关的处理
	 *
	 * @param formPlugin  开票页面插件
	 * @param view        页面视图
	 * @param msgResponse 事件响应
	 */
	private void issueInvoiceSuccessRed(AbstractFormPlugin formPlugin, IFormView view, MsgResponse msgResponse) {
		// Only CreateInvoicePlugin pages show red results and reset in place. Every other plugin
		// returns "success" to its parent and closes.
		if (formPlugin instanceof CreateInvoicePlugin) {
			//以弹框展示红冲结果
			JSONObject parseObject = JSONObject.parseObject(msgResponse.getRespData());
			Map<String, Object> customParams = new HashMap<>(8);
			customParams.put("invoicecode", parseObject.get("invoicecode"));
			customParams.put("invoiceno", parseObject.get("invoiceno"));
			String invoiceType = formPlugin.getView().getModel().getValue("invoicetype").toString();
			// Unlike the blue path, the electronic-paper flag is not consulted here, and the print
			// confirmation gets no terminal number.
			if (InvoiceUtils.getEtcInvoiceType().contains(invoiceType)) {
				ViewUtil.openDialog(formPlugin, ResManager.loadKDString("发票红冲成功", "IssueInvoiceHelper_15", "imc-sim-formplugin"), customParams, "sim_show_invoice_dialog", null);
			} else if (InvoiceUtils.getPaperInvoiceType().contains(invoiceType)) {
				if (!EquipmentHelper.isBlockChainOrHostModeDevice(parseObject.getString("issuesource"))) {
					customParams.put("invoicetype", invoiceType);
					customParams.put("jqbh", formPlugin.getView().getModel().getValue("jqbh"));
					ViewUtil.openDialog(formPlugin, customParams, "sim_invoice_print_confirm", "callback_sim_invoice_print_confirm");
				} else {
					ViewUtil.openDialog(formPlugin, ResManager.loadKDString("发票红冲成功", "IssueInvoiceHelper_15", "imc-sim-formplugin"), customParams,
							"sim_show_invoice_dialog", null);
				}
			}
			// Before flushing, the page cache sets issuetype "0" and issue_type_old_value "1" and
			// marks taxation method and issue type as changed, so the flush switches the form back
			// to blue issuing.
			formPlugin.getPageCache().put("has_change_zsfs", "yes");
			formPlugin.getPageCache().put("issuetype", "0");
			formPlugin.getPageCache().put("issue_type_old_value", "1");
			formPlugin.getPageCache().put("has_change_issue_type", "yes");
			// 红冲后刷新页面数据并切回蓝票
			CreateInvoiceControl.flushPageData(formPlugin);
			CreateInvoiceControl.selectBlueInvoice("026", formPlugin, formPlugin.getView());
		} else {
			view.returnDataToParent("success");
			view.close();
		}
	}

	/*
	 * 开具蓝票之前检查：
	 * true -> 不需要选择发票卷接着开票
	 * false -> 弹出发票卷选择
	 */
	public boolean preIssueInvoice(AbstractFormPlugin plugin) {
		// Returns true unless a roll choice dialog was opened. All-electronic and electronic-paper
		// invoices skip every check.
		boolean flag = true;
		Object isElePaper = plugin.getView().getModel().getValue("iselepaper");
		if (!InvoiceUtils.isAllEInvoice((String) plugin.getView().getModel().getValue("invoicetype"))
				&& !AllEleAuthHelper.isElePaper(isElePaper)) {
			String equipmentNo = plugin.getView().getModel().getValue("jqbh") == null ? ""
					: plugin.getView().getModel().getValue("jqbh").toString();
			// Paper issuing needs a device number, so an empty jqbh throws before the device type
			// lookup.
			if (StringUtils.isEmpty(equipmentNo)) {
				throw new KDBizException(ResManager.loadKDString("设备编号不能为空", "IssueInvoiceHelper_16",
						"imc-sim-formplugin"));
			}
			String invoiceType = plugin.getView().getModel().getValue("invoicetype").toString();
			String equipmentType = EquipmentHelper.getEquipmentTypeByNo(equipmentNo);
			if (EquipmentHelper.checkIsSupportSelectInvoiceRoll(invoiceType, equipmentType)) {
				// The loading mask wraps only the roll query; an exception from the query leaves
				// it shown.
				plugin.getView().showLoading(new LocaleString(ResManager.loadKDString("正在获取发票卷...", "IssueInvoiceHelper_17", "imc-sim-formplugin")));
				PaperInvoiceRollInfoDTO paperInvoiceRollInfoDTO = EquipmentHelper.queryPaperInvoiceRollInfo(invoiceType, equipmentNo);
				plugin.getView().hideLoading();
				// Only more than one roll opens the choice dialog and returns false, with
				// "callback_sim_invoice_volumn_info_and_issueinvoice" as its close callback. A
				// null result or a single roll returns true and lets issuing continue directly.
				if (paperInvoiceRollInfoDTO != null && paperInvoiceRollInfoDTO.getVolumn().size() > 1) {
					flag = false;
					ViewUtil.openDialog(plugin, BeanUtil.objectToMap(paperInvoiceRollInfoDTO), "sim_invoice_volumn_info",
							"callback_sim_invoice_volumn_info_and_issueinvoice");
				}
			}
		}
		return flag;
	}
}
