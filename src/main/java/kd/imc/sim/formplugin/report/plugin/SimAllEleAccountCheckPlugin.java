/*
 * Reconciles the invoices this platform issued for one organisation against the invoice list the
 * tax service returns for the same seller, date range and invoice type. A new form is pre-filled
 * with the current organisation, its seller details and a month-to-date range. The query toolbar
 * item validates those filters and starts a background task that fetches the tax-side list. When
 * that task's window closes, the callback loads the matching platform invoices and compares the
 * two sets by invoice number. It then writes a summary label and one grid row per invoice.
 * Clicking a row's hyperlink opens the invoice's PDF or its stored invoice view.
 */
package kd.imc.sim.formplugin.report.plugin;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.constant.InvoiceType;
import kd.imc.bdm.common.constant.allele.AllEleInterfaceTypeEnum;
import kd.imc.bdm.common.helper.AllEleServiceHelper;
import kd.imc.bdm.common.message.exception.MsgException;
import kd.imc.bdm.common.service.AwsFpyService;
import kd.imc.bdm.common.util.DateUtils;
import kd.imc.bdm.common.util.PropertieUtil;
import kd.imc.sim.common.dto.AllEleAccountCheckDto;
import kd.imc.sim.common.dto.allele.AllEleQueryInvoiceBodyDTO;
import kd.imc.sim.common.dto.allele.AllEleQueryInvoiceBodyResponseDTO;
import kd.imc.sim.formplugin.issuing.control.InvoiceQueryControl;
import kd.imc.sim.schedule.report.AllEleInvoiceBodyQueryTask;

/**
 * @Description 电子发票对账
 */
public class SimAllEleAccountCheckPlugin extends AbstractFormPlugin implements HyperLinkClickListener {
    /**
     * Values written to each grid row's check-status column: "1" when the platform and tax records
     * agree, "0" otherwise.
     */
    private static final String CHECK_SUCCESS = "1";
    private static final String CHECK_FAIL = "0";
    /**
     * Failure-reason codes: "0" means both sides have the invoice but the fields differ, "1" means
     * only the platform has it, and "2" means only the tax side has it.
     */
    private static final String REASON_DETAIL_ERROR = "0";
    private static final String REASON_TAX_NOT_EXIST = "1";
    private static final String REASON_DB_NOT_EXIST = "2";

    private static final Log LOGGER = LogFactory.getLog(SimAllEleAccountCheckPlugin.class);

    @Override
    public void registerListener(EventObject e) {
        // Both listeners must be registered before any event arrives, or toolbar clicks and grid
        // hyperlinks are never routed back to this plugin.
        addItemClickListeners("toolbarap");
        EntryGrid entryGrid = this.getView().getControl("entryentity");
        entryGrid.addHyperClickListener(this);
    }

    /**
     * Loads the login organisation's full record. The organisation, seller name and seller tax
     * number are filled only when the record exists and has enterprise info; otherwise all three
     * stay empty and the query is rejected later by the filter checks.
     */
    public void afterCreateNewData(EventObject e) {
        long orgPk = RequestContext.get().getOrgId();
        DynamicObject[] array = BusinessDataServiceHelper.load("bdm_org", PropertieUtil.getAllPropertiesSplitByComma("bdm_org", true), new QFilter("id", "=", orgPk).toArray());
        if (array.length > 0) {
            DynamicObject epInfo = array[0].getDynamicObject("epinfo");
            if (null != epInfo) {
                getModel().setValue("orgname", array[0]);
                getModel().setValue("saler", epInfo.getString("name"));
                getModel().setValue("salertaxno", epInfo.getString("number"));
            }
        }

        // 时间
        Date today = DateUtils.getDayStart(new Date());
        // Default range runs from the first day of the current month to the start of today. For
        // example, on the 17th it covers the 1st through the 17th, which stays inside the 31-day
        // limit.
        getModel().setValue("starttime", DateUtils.getFirstDateOfMonth(today));
        getModel().setValue("endtime", today);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        String itemKey = evt.getItemKey();

        // Only the query button is handled. Validation runs first, so nothing is dispatched while
        // any required filter is missing.
        if ("query".equals(itemKey)) {
            try {
                checkFilters();
                // The task is dispatched only when the helper reports that no login is needed for
                // this seller tax number.
                if (!checkIsNeedLogin()) {
                    AllEleInvoiceBodyQueryTask.dispatchTask(this, getRequestDto());
                }
            } catch (KDBizException exception) {
                throw exception;
            } catch (Exception e) {
                LOGGER.error("AllEleAccountCheck" + e.getMessage(), e);
                throw new KDBizException(String.format(ResManager.loadKDString("对账失败：%s","SimAllEleAccountCheckPlugin_12", "imc-sim-formplugin", new Object[0]), e.getMessage()));
            }
        }
    }

    /**
     * Fails with a message when no e-invoice account is configured for the form's seller tax
     * number. Otherwise it returns the helper's decision on whether a login is required. It is
     * also used by the hyperlink handler before a file lookup.
     */
    private boolean checkIsNeedLogin() {
        Object taxNo = getModel().getValue("salertaxno");
        QFilter qFilter = new QFilter("taxno", "=", taxNo);
        DynamicObject account = BusinessDataServiceHelper.loadSingle("bdm_einvoice_account", "alleinvoiceaccount", qFilter.toArray());
        if (account == null) {
            throw new MsgException(String.format(ResManager.loadKDString("税号:[%s]未查询到账号信息，请前往基础资料-企业管理-数电配置进行相关配置", "SimAllEleAccountCheckPlugin_1", "imc-sim-formplugin", new Object[0]), taxNo));
        }
        HashMap<String, Object> param = Maps.newHashMap();
        param.put("salertaxno", taxNo);
        return AllEleServiceHelper.isNeedLogin(this, param);
    }

    @Override
    public void closedCallBack(final ClosedCallBackEvent event) {
        // Reacts only to a close whose action id is "dispatchTask". Failures here are shown as an
        // error notification instead of being thrown, because the user is no longer inside the
        // original click.
        String actionId = event.getActionId();
        if ("dispatchTask".equals(actionId)) {
            try {
                dispatchTaskCloseCallback(this, event.getReturnData());
            } catch (Exception e) {
                LOGGER.error("dispatchTask" + e.getMessage(), e);
                this.getView().showErrorNotification(String.format(ResManager.loadKDString("对账失败：%s", "SimAllEleAccountCheckPlugin_12", "imc-sim-formplugin", new Object[0]), e.getMessage()));
            }
        }
    }

    /**
     * Expects the return data to be a map whose "taskinfo" entry is a serialized task. It does
     * nothing when the data is null, the entry is blank, the task has not ended, or the task
     * carries no data. On success, the "responseLists" entries are converted to response objects
     * through a JSON round trip. On failure, the task's "errMsg" is shown.
     */
    private void dispatchTaskCloseCallback(SimAllEleAccountCheckPlugin listPlugin, Object returnData) {
        Map<String, Object> result = (Map<String, Object>) returnData;
        if (result == null) {
            return;
        }
        String taskInfoStr = (String) result.get("taskinfo");
        if (StringUtils.isNotBlank(taskInfoStr)) {
            TaskInfo taskInfo = SerializationUtils.fromJsonString(taskInfoStr, TaskInfo.class);
            if (taskInfo.isTaskEnd() && StringUtils.isNotBlank(taskInfo.getData())) {
                Map<String, Object> data = SerializationUtils.fromJsonString(taskInfo.getData(), Map.class);
                Boolean success = (Boolean) data.get("success");
                if (success) {
                    List<Map<String, Object>> responseList = (List<Map<String, Object>>) data.get("responseLists");
                    List<AllEleQueryInvoiceBodyResponseDTO> queryInvoices = JSONObject.parseArray(JSONObject.toJSONString(responseList), AllEleQueryInvoiceBodyResponseDTO.class);
                    // Platform invoices are loaded now, from the form's current filter values, not
                    // from the values that were in place when the task was dispatched.
                    DynamicObject[] invoiceArray = queryInovicesFromDB();
                    Map<String, Object> compareResult = compareInvoices(invoiceArray, queryInvoices);
                    showView(compareResult);
                } else {
                    listPlugin.getView().showErrorNotification(String.format(ResManager.loadKDString("对账失败：%s", "SimAllEleAccountCheckPlugin_12", "imc-sim-formplugin", new Object[0]), data.get("errMsg")));
                }
            }
        }
    }

    /**
     * The failure count is derived as total rows minus successes. For example, 10 compared rows
     * with 7 successes show 7 and 3 in the label.
     */
    private void showView(Map<String, Object> compareMap) {
        ArrayList<AllEleAccountCheckDto> compareResult = (ArrayList<AllEleAccountCheckDto>) compareMap.get("compareResult");
        int successNum = (int) compareMap.get("successNum");
        int failNum = compareResult.size() - successNum;

        String description = String.format(ResManager.loadKDString("对账成功：%1$s张发票%2$s对账失败：%3$s张发票",
                "SimAllEleAccountCheckPlugin_13", "imc-sim-formplugin", new Object[0]), successNum, "\t\t\t", failNum);
        Label label = (Label) this.getControl("labelap");
        label.setText(description);

        // Old rows are always cleared first, so a query that returns nothing still leaves an empty
        // grid under the updated label.
        getModel().deleteEntryData("entryentity");
        int size = compareResult.size();
        if (size == 0) {
            return;
        }
        // Rows are created in one batch and then filled by index, so grid order matches the list
        // order built by the comparison.
        getModel().batchCreateNewEntryRow("entryentity", size);
        int i = 0;
        for (AllEleAccountCheckDto dto : compareResult) {
            getModel().setValue("invoiceno", dto.getInvoiceNo(), i);
            getModel().setValue("salername", dto.getSalerName(), i);
            getModel().setValue("org", dto.getOrg(), i);
            getModel().setValue("buyername", dto.getBuyerName(), i);
            getModel().setValue("invoicetype", dto.getInvoiceType(), i);
            getModel().setValue("issuetime", dto.getIssueTime(), i);
            getModel().setValue("totalamount", dto.getTotalAmount(), i);
            getModel().setValue("invoiceamount", dto.getInvoiceAmount(), i);
            getModel().setValue("totaltax", dto.getTotalTax(), i);
            getModel().setValue("checkstatus", dto.getCheckStatus(), i);
            getModel().setValue("failreason", dto.getFailReason(), i);
            getModel().setValue("pdfurl", dto.getPdfUrl(), i);
            i++;
        }
    }

    /***
     * dbInvoices from db
     * taxInvoices from tax
     */
    private Map<String, Object> compareInvoices(DynamicObject[] dbInvoices, List<AllEleQueryInvoiceBodyResponseDTO> taxInvoices) {
        HashMap<String, DynamicObject> dbInvoiceMap = new HashMap<>(8);
        for (DynamicObject dbInvoice : dbInvoices) {
            dbInvoiceMap.put(dbInvoice.getString("invoiceno"), dbInvoice);
        }
        HashMap<String, Object> result = new HashMap<>();
        ArrayList<AllEleAccountCheckDto> compareResult = new ArrayList<>();
        result.put("compareResult", compareResult);
        int successNum = 0;
        for (AllEleQueryInvoiceBodyResponseDTO dto : taxInvoices) {
            String invoiceNo = dto.getInvoiceNo();
            // Tax type 27 maps to the special e-invoice code and every other value maps to the
            // normal code. This mirrors the 27/26 mapping used when the request is built.
            int invoiceType = dto.getInvoiceType();
            String invoiceTypeCode = 27 == invoiceType ?
                    InvoiceType.ALL_E_SPECIAL.getTypeCode() :
                    InvoiceType.ALL_E_NORMAL.getTypeCode();
            DynamicObject invoice = dbInvoiceMap.get(invoiceNo);
            AllEleAccountCheckDto compare = new AllEleAccountCheckDto();
            // A matched invoice takes its type and other columns from the platform record, so its
            // PDF link is available. Only matched invoices that compare equal add to the success
            // count.
            if (null != invoice) {
                boolean isCompareSuccess = compareIsSame(invoice, dto);
                String checkStatus = isCompareSuccess ? CHECK_SUCCESS : CHECK_FAIL;
                compare.setInvoiceType(invoice.getString("invoicetype"));
                fillCompareFromDBInvoice(invoice, compare, checkStatus);
                if (!isCompareSuccess) {
                    compare.setFailReason(REASON_DETAIL_ERROR);
                } else {
                    successNum++;
                }
                compareResult.add(compare);
            } else {
                // A tax-only invoice is built entirely from the tax data, with no organisation and
                // no PDF link. Its issue time is parsed with the full date-time pattern.
                compare.setInvoiceType(invoiceTypeCode);
                compare.setOrg(null);
                compare.setTotalTax(dto.getTotalTaxAmount());
                compare.setTotalAmount(dto.getTotalAmount());
                compare.setInvoiceAmount(dto.getInvoiceAmount());
                compare.setCheckStatus(CHECK_FAIL);
                compare.setBuyerName(dto.getBuyerName());
                compare.setInvoiceNo(dto.getInvoiceNo());
                String invoiceDate = dto.getInvoiceDate();
                compare.setIssueTime(DateUtils.stringToDate(invoiceDate, "yyyy-MM-dd HH:mm:ss"));
                compare.setSalerName(dto.getSalerName());
                compareResult.add(compare);
                compare.setFailReason(REASON_DB_NOT_EXIST);
            }
            // Removal marks the invoice as seen. It has no effect when the number was never in the
            // platform index.
            dbInvoiceMap.remove(invoiceNo);
        }

        // 平台有数据 税局无数据
        // 发票类型 组织 价税合计 发票金额 税额 对账状态 购买方 发票号码 开票时间 销售方名称
        if (dbInvoiceMap.size() > 0) {
            for (Map.Entry<String, DynamicObject> entry : dbInvoiceMap.entrySet()) {
                DynamicObject invoice = entry.getValue();
                AllEleAccountCheckDto compare = new AllEleAccountCheckDto();
                compare.setInvoiceType(invoice.getString("invoicetype"));
                fillCompareFromDBInvoice(invoice, compare, CHECK_FAIL);
                compare.setFailReason(REASON_TAX_NOT_EXIST);
                compareResult.add(compare);
            }
        }

        result.put("successNum", successNum);
        return result;
    }

    /**
     * Copies the displayed columns from a platform invoice, including its PDF address. Callers set
     * the invoice type themselves before calling.
     */
    private void fillCompareFromDBInvoice(DynamicObject invoice, AllEleAccountCheckDto compare, String checkStatus) {
        compare.setOrg(invoice.getDynamicObject("orgid"));
        compare.setTotalTax(invoice.getBigDecimal("totaltax"));
        compare.setTotalAmount(invoice.getBigDecimal("totalamount"));
        compare.setInvoiceAmount(invoice.getBigDecimal("invoiceamount"));
        compare.setCheckStatus(checkStatus);
        compare.setBuyerName(invoice.getString("buyername"));
        compare.setInvoiceNo(invoice.getString("invoiceno"));
        compare.setIssueTime(invoice.getDate("issuetime"));
        compare.setSalerName(invoice.getString("salername"));
        compare.setPdfUrl(invoice.getString("pdffileurl"));
    }

    /***
     * 对比税局data和db data对应字段
     */
    private boolean compareIsSame(DynamicObject dbInvoice, AllEleQueryInvoiceBodyResponseDTO taxInvoice) {
        try {
            if (StringUtils.equals(dbInvoice.getString("buyerproperty"), "0")) {
                String dbBuyerTaxNo = dbInvoice.getString("buyertaxno");
                String buyerTaxNo = taxInvoice.getBuyerTaxNo();
                if (!Objects.equals(dbBuyerTaxNo, buyerTaxNo)) {
                    return false;
                }
            }
            // Only the calendar day is compared. The tax date is cut to its first 10 characters,
            // so a "yyyy-MM-dd HH:mm:ss" value keeps just its "yyyy-MM-dd" part to match the
            // platform's formatted day.
            String dbIssueTime = DateUtils.format(dbInvoice.getDate("issuetime"), "yyyy-MM-dd");
            String invoiceDate = taxInvoice.getInvoiceDate();
            if (StringUtils.isNotBlank(invoiceDate) && invoiceDate.length() >= 10) {
                invoiceDate = invoiceDate.substring(0, 10);
            }
            if (!Objects.equals(dbIssueTime, invoiceDate)) {
                return false;
            }
            BigDecimal totalAmount = taxInvoice.getTotalAmount();
            BigDecimal dbTotalAmount = dbInvoice.getBigDecimal("totalamount");
            // compareTo ignores scale, so 100.0 and 100.00 count as equal, whereas equals would
            // treat them as different.
            if (dbTotalAmount.compareTo(totalAmount) != 0) {
                return false;
            }
            BigDecimal totalTax = taxInvoice.getTotalTaxAmount();
            BigDecimal dbTotalTax = dbInvoice.getBigDecimal("totaltax");
            if (dbTotalTax.compareTo(totalTax) != 0) {
                return false;
            }
            String buyerName = taxInvoice.getBuyerName();
            String dbBuyerName = dbInvoice.getString("buyername");
            // The "（个人）" marker is stripped from both names before comparing, so a name with the
            // marker matches the same name without it.
            if (StringUtils.isNotBlank(buyerName)) {
                buyerName = buyerName.replace("（个人）", "");
            }
            if (StringUtils.isNotBlank(dbBuyerName)) {
                dbBuyerName = dbBuyerName.replace("（个人）", "");
            }
            if (!dbBuyerName.equals(buyerName)) {
                return false;
            }
            BigDecimal invoiceAmount = taxInvoice.getInvoiceAmount();
            BigDecimal dbInvoiceAmount = dbInvoice.getBigDecimal("invoiceamount");
            if (dbInvoiceAmount.compareTo(invoiceAmount) != 0) {
                return false;
            }
        } catch (Exception e) {
            LOGGER.error("compareIsSame" + e.getMessage(), e);
            return false;
        }
        return true;
    }

    /**
     * Checks run in a fixed order: organisation, start date, end date, seller tax number, range
     * length, then invoice type. The first missing or invalid value throws and stops the query.
     */
    private void checkFilters() {
        IDataModel model = getModel();
        // 组织必填
        Object org = model.getValue("orgname");
        if (null == org) {
            throw new KDBizException(ResManager.loadKDString("组织必填", "SimAllEleAccountCheckPlugin_4", "imc-sim-formplugin", new Object[0]));
        }
        Object salertaxno = model.getValue("salertaxno");
        Object startTime = model.getValue("starttime");
        if (startTime == null) {
            throw new KDBizException(ResManager.loadKDString("开始日期必填", "SimAllEleAccountCheckPlugin_5", "imc-sim-formplugin", new Object[0]));
        }
        Object endTime = model.getValue("endtime");
        if (endTime == null) {
            throw new KDBizException(ResManager.loadKDString("结束日期必填", "SimAllEleAccountCheckPlugin_6", "imc-sim-formplugin", new Object[0]));
        }
        // A blank seller tax number means the chosen organisation had no enterprise info, since
        // the seller fields are filled only from that info.
        if (StringUtils.isBlank(salertaxno)) {
            throw new KDBizException(ResManager.loadKDString("所选组织为绑定企业信息，请重新选择", "SimAllEleAccountCheckPlugin_7", "imc-sim-formplugin", new Object[0]));
        }
        Date startDate = (Date) startTime;
        Date endDate = (Date) endTime;
        // Ranges whose day difference exceeds 31 are rejected before any remote request is made.
        int differenceDay = DateUtils.timeDifferenceDay(startDate, endDate);
        //31天
        if (differenceDay > 31) {
            throw new KDBizException(ResManager.loadKDString("时间间隔最大为31天", "SimAllEleAccountCheckPlugin_8", "imc-sim-formplugin", new Object[0]));
        }
        Object invoiceTypeIntValue = getModel().getValue("invoicetypeintvalue");
        if (StringUtils.isBlank(invoiceTypeIntValue)) {
            throw new KDBizException(ResManager.loadKDString("发票类型必填", "SimAllEleAccountCheckPlugin_9", "imc-sim-formplugin", new Object[0]));
        }
    }

    /**
     * Selects platform invoices of the chosen organisation and type issued in the form's range.
     * The upper bound is the day after the end date, exclusive, so every time on the end day is
     * included. For example, an end date of the 17th admits anything issued before the 18th.
     */
    public DynamicObject[] queryInovicesFromDB() {
        Object org = getModel().getValue("orgName");
        Date endTime = (Date) getModel().getValue("endtime");
        QFilter filter = new QFilter("issuetime", ">=", getModel().getValue("starttime"))
                .and("issuetime", "<", DateUtils.addDay(endTime, 1))
                .and("orgid", "=", ((DynamicObject) org).getPkValue())
                .and("invoicetype", "=", getModel().getValue("invoicetypeintvalue"));
        // 数据库发票
        return BusinessDataServiceHelper.load("sim_vatinvoice"
                , PropertieUtil.getAllPropertiesSplitByComma("sim_vatinvoice", false), filter.toArray());
    }

    /**
     * Builds the tax-side query from the same form values: dates as "yyyy-MM-dd", type 27 when the
     * selection equals the special e-invoice code and 26 otherwise, the seller tax number, and the
     * invoice-body page query path.
     */
    private AllEleQueryInvoiceBodyDTO getRequestDto() {
        AllEleQueryInvoiceBodyDTO bodyDto = new AllEleQueryInvoiceBodyDTO();
        Date endTime = (Date) getModel().getValue("endtime");
        Date startTime = (Date) getModel().getValue("starttime");
        String endStr = DateUtils.format(endTime, "yyyy-MM-dd");
        String startStr = DateUtils.format(startTime, "yyyy-MM-dd");
        bodyDto.setStartDate(startStr);
        bodyDto.setEndDate(endStr);
        Object invoiceType = getModel().getValue("invoicetypeintvalue");
        int invoiceTypeIntValue = InvoiceType.ALL_E_SPECIAL.getTypeCode().equals(invoiceType) ? 27 : 26;
        bodyDto.setInvoiceType(invoiceTypeIntValue);
        Object salertaxno = getModel().getValue("salertaxno");
        bodyDto.setSellerTaxNo((String) salertaxno);
        bodyDto.setRequest_path(AllEleInterfaceTypeEnum.PAGE_QUERY_INVOICE_BODY.getRequestPath());
        return bodyDto;
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent event) {
        int rowIndex = event.getRowIndex();
        String pdfUrl = (String) getModel().getValue("pdfurl", rowIndex);
        if (StringUtils.isNotBlank(pdfUrl)) {
            getView().openUrl(AwsFpyService.replaceUrl(pdfUrl));
            return;
        }
        String invoiceNo = (String) getModel().getValue("invoiceno", rowIndex);
        String checkStatus = (String) getModel().getValue("checkstatus", rowIndex);
        String failReason = (String) getModel().getValue("failreason", rowIndex);
        Date issueTime = (Date) getModel().getValue("issuetime", rowIndex);
        String sellerTaxNo = (String) getModel().getValue("salertaxno", rowIndex);
        if (CHECK_SUCCESS.equals(checkStatus) || CHECK_SUCCESS.equals(failReason)) {
            QFilter filter = new QFilter("invoiceno", "=", invoiceNo);
            DynamicObject[] array = BusinessDataServiceHelper.load("sim_vatinvoice", PropertieUtil.getAllPropertiesSplitByComma("sim_vatinvoice", true), filter.toArray());
            if (array.length > 0) {
                InvoiceQueryControl.showInvoiceView(this, array[0]);
            } else {
                throw new KDBizException(String.format(ResManager.loadKDString("未查询到发票：%s", "SimAllEleAccountCheckPlugin_10", "imc-sim-formplugin", new Object[0]), invoiceNo));
            }
        } else {
            // The remote lookup needs an active login. When one is required, the click ends here
            // without opening anything.
            if (checkIsNeedLogin()) {
                return;
            }
            // An unsaved invoice object carries only the number, issue time and seller tax number
            // that the URL lookup needs. It is never stored.
            DynamicObject invoice = BusinessDataServiceHelper.newDynamicObject("sim_vatinvoice");
            invoice.set("invoiceno", invoiceNo);
            invoice.set("issuetime", issueTime);
            invoice.set("salertaxno", sellerTaxNo);
            pdfUrl = InvoiceQueryControl.queryUrl(invoice, 2);
            // The looked-up address is written back to the row, so a later click on the same row
            // opens it without another remote lookup.
            getModel().setValue("pdfurl", pdfUrl, rowIndex);
            if (StringUtils.isNotBlank(pdfUrl)) {
                getView().openUrl(AwsFpyService.replaceUrl(pdfUrl));
            } else {
                getView().showTipNotification(ResManager.loadKDString("未查询到发票文件地址", "SimAllEleAccountCheckPlugin_11", "imc-sim-formplugin", new Object[0]));
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        if ("orgname".equals(e.getProperty().getName())) {
            DynamicObject org = (DynamicObject) e.getChangeSet()[0].getNewValue();
            if (org != null) {
                org = BusinessDataServiceHelper.loadSingle("bdm_org", "epinfo", new QFilter("id", "=", org.getPkValue()).toArray());
                DynamicObject epInfo = org.getDynamicObject("epinfo");
                if (null != epInfo) {
                    Object name = epInfo.get("name");
                    Object taxNo = epInfo.get("number");
                    getModel().setValue("saler", name);
                    getModel().setValue("salertaxno", taxNo);
                }
            } else {
                getModel().setValue("saler", null);
                getModel().setValue("salertaxno", null);
            }
        }
    }
}
