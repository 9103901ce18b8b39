/*
 * Lists invoices fetched from the tax platform that may match a pending invoice request, and lets
 * the user link one to the request, issue the request again, or return it. The query uses the
 * buyer tax number, invoice type, rounded amounts and the date range from the request's issue time
 * to today. It then drops invoice numbers already stored in sim_vatinvoice. Each step that needs a
 * platform login records a requestPath in the form's custom params, and closedCallBack resumes
 * that step when the login form returns. A page-cache entry under the class name holds back the
 * empty-result prompt until the query has really run. Linking fetches three file URLs, reports
 * success to the platform, applies the issue response and hands the custom params back to the
 * parent form.
 */
package kd.imc.sim.formplugin.invoicebatch;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.bdm.common.constant.InvoiceType;
import kd.imc.bdm.common.constant.allele.AllEleInterfaceTypeEnum;
import kd.imc.bdm.common.dto.allele.AllEleResponseDTO;
import kd.imc.bdm.common.dto.allele.AllEleTaxPlatformResponseDTO;
import kd.imc.bdm.common.helper.AllEleServiceHelper;
import kd.imc.bdm.common.helper.OrgHelper;
import kd.imc.bdm.common.message.constant.RpaErrorType;
import kd.imc.bdm.common.message.model.MsgResponse;
import kd.imc.bdm.common.service.AwsFpyService;
import kd.imc.bdm.common.util.DateUtils;
import kd.imc.bdm.common.util.ViewUtil;
import kd.imc.sim.common.dto.allele.AllEleQueryInvoiceBodyDTO;
import kd.imc.sim.common.dto.allele.AllEleQueryInvoiceBodyResponseDTO;
import kd.imc.sim.common.dto.allele.AllEleUpdateInvoiceStatusRequestDTO;
import kd.imc.sim.common.helper.AllEleQueryListHelper;
import kd.imc.sim.common.helper.ExecutorServiceHelper;
import kd.imc.sim.common.helper.issueinvoice.IssueInvoiceMqHelper;
import kd.imc.sim.common.service.IssueInvoiceService;
import kd.imc.sim.formplugin.issuing.control.InvoiceQueryControl;

import org.apache.commons.lang3.StringUtils;

public class InvoiceBatchAllEleRelatePlugin extends AbstractFormPlugin {

    /**
     * Status sent to the platform when a listed invoice is linked; the request then carries the
     * selected row's number and date.
     */
    private static final Integer issueSuccess = 1;

    /**
     * Status sent when the user chooses to issue again; the request then carries a blank invoice
     * number and date.
     */
    private static final Integer issueFailed = 3;

	@Override
	public void afterCreateNewData(EventObject e) {
		// This map is also passed to isNeedLogin and returned to the parent, so the requestPath
		// and callbackId entries written into it later travel with it.
		Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
		String opt = (String) customParams.get("opt");
		String labelText;
		// Any opt other than btn_revoke_ori, including null, hides the revoke button and keeps the
		// issue button.
		if ("btn_revoke_ori".equals(opt)) {
			labelText = ResManager.loadKDString("如果未找到发票，可点击【退回开票申请单】按钮，重新下推开票。",
					"InvoiceBatchAllEleRelatePlugin_0", "imc-sim-formplugin", new Object[0]);
			this.getView().setVisible(false, "barinvoice");
		}
		else {
			labelText = ResManager.loadKDString("如果未找到发票，可点击【开票】按钮，重新发起开票。",
					"InvoiceBatchAllEleRelatePlugin_1", "imc-sim-formplugin", new Object[0]);
			this.getView().setVisible(false, "btn_revoke_ori");
		}
		Label label = this.getControl("labeltext");
		label.setText(labelText);
		// The requestPath "queryList" tells closedCallBack to run the query again after login.
		// While login is pending, the "login" marker makes afterBindData skip the empty-list
		// prompt.
		customParams.put("requestPath", "queryList");
		if (!AllEleServiceHelper.isNeedLogin(this, customParams)) {
			this.queryList();
		} else {
			this.getPageCache().put(this.getClass().getName(), "login");
		}
		String result = (String) customParams.get("result");
		// For the success-without-result case, both action buttons are hidden and the hint text is
		// cleared, leaving linking as the only action.
		if (RpaErrorType.RPA_91339_INV_SUCCESS_NO_RESULT.getMessage().equals(result)) {
			this.getView().setVisible(false, "barinvoice", "btn_revoke_ori");
			label.setText("");
			Label label1 = this.getControl("labelap1");
			label1.setText(ResManager.loadKDString("发票与订单关联。", "InvoiceBatchAllEleRelatePlugin_2",
					"imc-sim-formplugin", new Object[0]));
		}
	}

	@Override
	public void afterBindData(EventObject e) {
		String result = (String) this.getView().getFormShowParameter().getCustomParam("result");
		if (RpaErrorType.RPA_91339_INV_SUCCESS_NO_RESULT.getMessage().equals(result)) { // 开票成功无返回结果
			return;
		}
		// The marker is "login" or "error" when the query did not complete, so an empty grid
		// proves nothing and no prompt is shown.
		String error = this.getPageCache().get(this.getClass().getName());
		if (StringUtils.isNotBlank(error)) {
			return;
		}
		DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
		// When the query found nothing, the confirm for the current opt opens at once; a Yes
		// answer reaches confirmCallBack just as a button click would.
		if (entryEntity.size() == 0) {
			if ("btn_revoke_ori".equals(this.getView().getFormShowParameter().getCustomParam("opt"))) {
				ViewUtil.openNormalConfirm(this, ResManager.loadKDString("是否已核实本页面发票与待开发票不符，需要退回开票申请单？",
						"InvoiceBatchAllEleRelatePlugin_3", "imc-sim-formplugin", new Object[0]),
						"btn_revoke_ori");
			}
			else {
				ViewUtil.openNormalConfirm(this, ResManager.loadKDString("是否已核实本页面发票与待开发票不符，需要继续开票？",
						"InvoiceBatchAllEleRelatePlugin_4", "imc-sim-formplugin", new Object[0]),
						"barinvoice");
			}
		}
	}

	private void queryList() {
    	try {
    		Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
    		
    		// Builds the page query. Each amount is rounded to two decimals half-up, so 12.345
    		// becomes 12.35, and a missing amount is sent as zero.
    		AllEleQueryInvoiceBodyDTO query = new AllEleQueryInvoiceBodyDTO();
    		query.setRequest_path(AllEleInterfaceTypeEnum.PAGE_QUERY_INVOICE_BODY.getRequestPath());
    		query.setBuyerTaxNo((String)customParams.get("buyertaxno"));
    		// requireNonNull throws a NullPointerException when the type code has no base code,
    		// and parseInt then turns that base code into the numeric type.
    		query.setInvoiceType(Integer.parseInt(Objects.requireNonNull(InvoiceType.getBaseCodeByInvoiceTypeCode((String)customParams.get("invoicetype")))));
    		query.setStartDate((String)customParams.get("issuetime"));
    		query.setEndDate(DateUtils.format(new Date()));
    		BigDecimal invoiceAmount = (BigDecimal)customParams.get("invoiceamount");
    		query.setInvoiceAmount(invoiceAmount == null ? BigDecimal.ZERO : invoiceAmount.setScale(2, BigDecimal.ROUND_HALF_UP));
    		BigDecimal totalTax = (BigDecimal)customParams.get("totaltax");
    		query.setTotalTaxAmount(totalTax == null ? BigDecimal.ZERO : totalTax.setScale(2, BigDecimal.ROUND_HALF_UP));
    		BigDecimal totalAmount = (BigDecimal)customParams.get("totalamount");
    		query.setTotalAmount(totalAmount == null ? BigDecimal.ZERO : totalAmount.setScale(2, BigDecimal.ROUND_HALF_UP));
    		
    		// Collects every page of results for the seller tax number.
    		List<AllEleQueryInvoiceBodyResponseDTO> allList = AllEleQueryListHelper.getAllList((String)customParams.get("salertaxno"), query, AllEleQueryInvoiceBodyResponseDTO.class);
    		List<String> invoiceNoArr = allList.stream().map(AllEleQueryInvoiceBodyResponseDTO::getInvoiceNo).collect(Collectors.toList());
    		
	        //过滤已开票发票
	        QFilter qFilter = new QFilter("invoicecode", "=", "")
	                .and(OrgHelper.getIdFilter(invoiceNoArr, "invoiceno"));
	        DynamicObjectCollection invoiceCollection = QueryServiceHelper.query("sim_vatinvoice",
	                "invoiceno", qFilter.toArray());
	        Set<String> invoiceNoSet = invoiceCollection.stream()
	                .map(invoiceRecord -> invoiceRecord.getString("invoiceno"))
	                .collect(Collectors.toSet());
	        allList = allList.stream()
	                .filter(invoiceItem -> !invoiceNoSet.contains(invoiceItem.getInvoiceNo())).collect(Collectors.toList());
	        
	        if (allList.size() == 0) {
	        	return;
	        }
	        // Rows are created in one batch and filled by index, so grid row i matches allList
	        // entry i.
	        this.getModel().batchCreateNewEntryRow("entryentity", allList.size());
	        for (int i = 0; i < allList.size(); i++) {
	        	AllEleQueryInvoiceBodyResponseDTO invoice = allList.get(i);
	        	this.getModel().setValue("invoiceno", invoice.getInvoiceNo(), i);
	        	this.getModel().setValue("issuetime", invoice.getInvoiceDate(), i);
	        	this.getModel().setValue("buyername", invoice.getBuyerName(), i);
	        	this.getModel().setValue("totalamount", invoice.getTotalAmount(), i);
	        	this.getModel().setValue("totaltax", invoice.getTotalTaxAmount(), i);
	        }
	    } catch (KDBizException error) {
	    	this.getPageCache().put(this.getClass().getName(), "error");
	    }
    }
	
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		this.addClickListeners("barinvoice", "btn_revoke_ori", "btnok");
	}
	
	@Override
	public void click(EventObject evt) {
		Control source = (Control)evt.getSource();
		switch (source.getKey()) {
		case "btnok":
			EntryGrid entryGrid = this.getControl("entryentity");
			int[] selectRows = entryGrid.getSelectRows();
			// At least one selected row is required, because writebackInvoice reads the first
			// selected row.
			if (selectRows.length == 0) {
				this.getView().showTipNotification(ResManager.loadKDString("请选择一行数据。", "InvoiceBatchAllEleRelatePlugin_5",
						"imc-sim-formplugin", new Object[0]));
				return;
			}
			
			ViewUtil.openNormalConfirm(this, ResManager.loadKDString("是否已核实本页面发票与待开发票一致，需关联待开及发票数据？",
					"InvoiceBatchAllEleRelatePlugin_6", "imc-sim-formplugin", new Object[0]), 
					"btnok");
			break;
		case "barinvoice":
			ViewUtil.openNormalConfirm(this, ResManager.loadKDString("是否已核实本页面发票与待开发票不符，需要继续开票？",
					"InvoiceBatchAllEleRelatePlugin_4", "imc-sim-formplugin", new Object[0]),
					"barinvoice");
			break;
		case "btn_revoke_ori":
			ViewUtil.openNormalConfirm(this, ResManager.loadKDString("是否已核实本页面发票与待开发票不符，需要退回开票申请单？",
					"InvoiceBatchAllEleRelatePlugin_3", "imc-sim-formplugin", new Object[0]),
					"btn_revoke_ori");
			break;
		}
	}
	
	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		// Only the login form's return is handled. A null response means the login did not
		// succeed, and an error is shown.
		if ("bdm_tax_login".equals(closedCallBackEvent.getActionId())) {
			AllEleTaxPlatformResponseDTO response = (AllEleTaxPlatformResponseDTO) closedCallBackEvent.getReturnData();
			if (null != response) {
				Map<String, Object> customParams = response.getCustomParams();
				String requestPath = (String) customParams.get("requestPath");
				switch (requestPath) {
				case "queryList":
					// The marker is cleared before querying again so that afterBindData(null) can
					// prompt if the list is still empty. It never reads its event argument.
					this.getPageCache().remove(this.getClass().getName());
					this.queryList();
					this.afterBindData(null);
					break;
				case "viewinvoice":
					this.queryInvoiceFile();
					break;
				case "btnok":
					// The pending invoice is loaded again by id; the grid selection made before
					// login is still used.
					Object pk = this.getView().getFormShowParameter().getCustomParam("id");
					DynamicObject invoice = BusinessDataServiceHelper.loadSingle(pk, "sim_vatinvoice");
					this.writebackInvoice(invoice);
					break;
				}
                
            }
			else {
				this.getView().showErrorNotification(
						ResManager.loadKDString("登录失败，请检查数电账号", "InvoiceBatchAllEleRelatePlugin_7", "imc-sim-formplugin", new Object[0]));
			}
		}
	}
	
	@Override
	public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
		// Any answer other than Yes does nothing.
		if (MessageBoxResult.Yes != messageBoxClosedEvent.getResult()) {
			return;
		}
		Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
		DynamicObject invoice = BusinessDataServiceHelper.loadSingle(customParams.get("id"), "sim_vatinvoice");
		
		// The callbackId tells the parent form which action closed this form.
		customParams.put("callbackId", messageBoxClosedEvent.getCallBackId());
		switch (messageBoxClosedEvent.getCallBackId()) {
		case "btnok":
			customParams.put("requestPath", "btnok");
			// If login is needed, writebackInvoice runs later from closedCallBack under the
			// requestPath btnok.
			if (!AllEleServiceHelper.isNeedLogin(this, customParams)) {
				this.writebackInvoice(invoice);
			}
			break;
		case "barinvoice":
		    // changeBaseInvoiceStates throws on a platform failure, so the invoice is queued and
		    // the form closes only after the platform accepts status 3.
		    changeBaseInvoiceStates(invoice, issueFailed);
			IssueInvoiceMqHelper.submitInvoice2MQ(new DynamicObject[]{invoice});
			this.getView().returnDataToParent(customParams);
			this.getView().close();
			break;
		case "btn_revoke_ori":
			// Returning the request only hands the params back; the parent acts on the callbackId.
			this.getView().returnDataToParent(customParams);
			this.getView().close();
			break;
		}
	}

    /**
     * Posts an invoice status update for the request's orderno under the seller tax number. For
     * the failed status the number and date are blank; otherwise they come from the first selected
     * row. A failed response becomes a KDBizException carrying the platform's description, which
     * stops the caller.
     */
    private void changeBaseInvoiceStates(DynamicObject invoice, Integer status) {
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        AllEleUpdateInvoiceStatusRequestDTO request = new AllEleUpdateInvoiceStatusRequestDTO();
        request.setRequest_path(AllEleInterfaceTypeEnum.UPDATE_INVOICE_STATUS.getRequestPath());
        request.setStatus(status);
        request.setSerialNo((String) formShowParameter.getCustomParam("orderno"));
        if (issueFailed.equals(status)) {
            request.setInvoiceNo("");
            request.setInvoiceDate("");
        } else {
            EntryGrid entryGrid = this.getControl("entryentity");
            int selectRow = entryGrid.getSelectRows()[0];
            request.setInvoiceNo((String) this.getModel().getValue("invoiceno", selectRow));
            request.setInvoiceDate((String) this.getModel().getValue("issuetime", selectRow));
        }
        // On the success path these are the URLs writebackInvoice has just set on the invoice.
        request.setOfdUrl(invoice.getString("fileurl"));
        request.setPdfUrl(invoice.getString("pdffileurl"));
        request.setXmlUrl(invoice.getString("xmlfileurl"));
        AllEleResponseDTO<Object> response = AllEleServiceHelper.doPost((String)formShowParameter.getCustomParam("salertaxno"), request, null);
        if (!response.getSuccess()) {
            throw new KDBizException(response.getDescription());
        }
    }
	
	/**
	 * 回写发票信息
	 */
	private void writebackInvoice(DynamicObject invoice) {
		EntryGrid entryGrid = this.getControl("entryentity");
		int selectRow = entryGrid.getSelectRows()[0];
		// A temporary invoice built from the selected row is what the file-URL queries receive.
		DynamicObject invoiceDown = this.createDownFileInvoice(selectRow);
		
		// Mirrors an issue response: an empty code, the selected number and issue time, and the
		// OFD URL added below.
		JSONObject responseJson = new JSONObject();
		responseJson.put("invoicecode", "");
		responseJson.put("invoiceno", this.getModel().getValue("invoiceno", selectRow));
		responseJson.put("issuetime", this.getModel().getValue("issuetime", selectRow));
		
		ExecutorService executorService = ExecutorServiceHelper.newFixedExcecutorService();
		// One task loops over three file kinds and counts down once for each. A failed query
		// leaves the URL empty and still counts down, so await returns after all three attempts.
		CountDownLatch countdownlatch = new CountDownLatch(3);
		// A PDF URL cached on the row by queryInvoiceFile is reused for kind 2 instead of querying
		// again; a blank value falls back to the query.
		String pdfFileUrl = (String) this.getModel().getValue("pdffileurl", selectRow);
		executorService.execute(() -> {
			for (int i = 1; i <= 3; i++) {
				String url = "";
                try {
                    if (i != 2 || StringUtils.isBlank(pdfFileUrl)) {
                        url = InvoiceQueryControl.queryUrl(invoiceDown, i);
                    } else {
                        url = pdfFileUrl;
                    }
                } catch(Exception ignored) {
                }
				// Index 1 fills fileurl and the response JSON, 2 fills pdffileurl and 3 fills
				// xmlfileurl. The same index selects the file kind in queryUrl, where 2 is the
				// PDF, as queryInvoiceFile also uses.
				switch (i) {
				case 1:
					responseJson.put("fileurl", url);
					invoice.set("fileurl", url);
					break;
				case 2:
					invoice.set("pdffileurl", url);
					break;
				case 3:
					invoice.set("xmlfileurl", url);
					break;
				}
				countdownlatch.countDown();
			}
		});
		
		try {
			countdownlatch.await();
			// The executor is shut down only after await returns normally.
			executorService.shutdown();
		}
		catch (Exception e) {
			throw new KDBizException(e.toString());
		}
		
        // The status update runs after the URLs are set, so the request carries them.
        changeBaseInvoiceStates(invoice, issueSuccess);
		invoice.set("issuesource", "12");
		// Handles a success message built from the collected JSON, as if the platform had issued
		// this invoice.
		IssueInvoiceService.handleIssueResponse(invoice, MsgResponse.valueOfSuccess(responseJson.toJSONString()));
		
		Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
		// Marks the close as a link so the parent can tell it apart from reissue or return.
		customParams.put("callbackId", "btnok");
		this.getView().returnDataToParent(customParams);
		this.getView().close();
	}
	
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
		String operateKey = afterDoOperationEventArgs.getOperateKey();
		if ("viewinvoice".equals(operateKey)) {
			Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
			customParams.put("requestPath", "viewinvoice");
			// When login is needed, the PDF is opened later from closedCallBack under the
			// requestPath viewinvoice.
			if (!AllEleServiceHelper.isNeedLogin(this, customParams)) {
				this.queryInvoiceFile();
			}
		}
    }
	
	/**
	 * Opens the PDF of the first selected row and caches its URL on the row, where
	 * writebackInvoice reuses it.
	 */
	private void queryInvoiceFile() {
		EntryGrid entryGrid = this.getControl("entryentity");
		int[] selectRows = entryGrid.getSelectRows();
		if (selectRows.length == 0) {
			this.getView().showTipNotification(ResManager.loadKDString("请选择一行数据。", "InvoiceBatchAllEleRelatePlugin_5",
					"imc-sim-formplugin", new Object[0]));
			return;
		}
		int selectRow = selectRows[0];
		DynamicObject invoice = this.createDownFileInvoice(selectRow);
		String pdfUrl = InvoiceQueryControl.queryUrl(invoice, 2);
		this.getModel().setValue("pdffileurl", pdfUrl, selectRow);
		// The URL is passed through replaceUrl only for opening; the cached value is the one
		// queryUrl returned.
		this.getView().openUrl(AwsFpyService.replaceUrl(pdfUrl));
	}
	
	/**
	 * Builds an unsaved sim_vatinvoice holding only what the file query needs. The row's issue
	 * time must be in the form yyyy-MM-dd HH:mm:ss to parse.
	 */
	private DynamicObject createDownFileInvoice(int selectRow) {
		DynamicObject invoice = BusinessDataServiceHelper.newDynamicObject("sim_vatinvoice");
		invoice.set("issuetime", DateUtils.stringToDate((String) this.getModel().getValue("issuetime", selectRow), "yyyy-MM-dd HH:mm:ss"));
		invoice.set("invoiceno", this.getModel().getValue("invoiceno", selectRow));
		invoice.set("specialtype", "");
		invoice.set("salertaxno", this.getView().getFormShowParameter().getCustomParam("salertaxno"));
		return invoice;
	}
}
