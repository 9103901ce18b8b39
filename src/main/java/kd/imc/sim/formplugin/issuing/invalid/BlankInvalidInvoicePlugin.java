/*
 * Loads the device's remaining blank-invoice stock, invoice code and next number into the form,
 * lets the user pick how many to void, then voids them one at a time on a pool thread.
 * setPaperInvoiceRoll fills the form and records device, invoice type and tax number in the page
 * cache, and click and the worker later read those entries back. The worker writes its progress
 * and final result as JSON into a cache entry keyed by the user name. The page polls that entry
 * through the "foreachData" custom event, which redraws progress, offers a retry from the failed
 * index, or saves the voided numbers as invoice records. A second cache entry keyed by device
 * number is set while a run is active.
 */
package kd.imc.sim.formplugin.issuing.invalid;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.bos.util.HttpClientUtils;
import kd.imc.bdm.common.constant.EquipmentType;
import kd.imc.bdm.common.constant.ImcPermItemEnum;
import kd.imc.bdm.common.constant.InvoiceType;
import kd.imc.bdm.common.dto.PaperInvoiceRollInfoDTO;
import kd.imc.bdm.common.enums.IssueStatusEnum;
import kd.imc.bdm.common.helper.ComponentServiceHelper;
import kd.imc.bdm.common.helper.EquipmentHelper;
import kd.imc.bdm.common.helper.PermissionHelper;
import kd.imc.bdm.common.message.constant.ErrorType;
import kd.imc.bdm.common.message.exception.MsgException;
import kd.imc.bdm.common.message.model.MsgResponse;
import kd.imc.bdm.common.model.SaleInfo;
import kd.imc.bdm.common.util.CacheHelper;
import kd.imc.bdm.common.util.EquipmentUtil;
import kd.imc.bdm.common.util.RandomString;
import kd.imc.bdm.common.util.TaxUtils;
import kd.imc.bdm.common.util.ViewUtil;
import kd.imc.sim.common.helper.BwServerInvoiceHelper;
import kd.imc.sim.common.helper.HostModeInvoiceHelper;
import kd.imc.sim.common.helper.LyServerInvoiceHelper;
import kd.imc.sim.common.helper.issueinvoice.IssueInvoiceMqHelper;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 空白作废界面初始化类
 */
public class BlankInvalidInvoicePlugin extends AbstractFormPlugin {
    /**
     * 已知字段
     */
    private static final String PAGE_KEY_BTNOK = "btnok";
    /**
     * Model field keys. KEY_JQBH and KEY_SELLER_TAX_NO are also page-cache keys. KEY_INVOICE_TYPE
     * is written to the page cache in invoiceTypeChange, separately from PAGE_CACHE_INVOICE_TYPE,
     * which is the entry the worker reads.
     */
    private static final String KEY_INVOICE_COUNT = "invoicecount";
    private static final String KEY_INVOICE_TYPE = "invoicetype";
    private static final String KEY_INVOICE_CODE = "fpdm";
    private static final String KEY_START_NO = "startno";
    private static final String KEY_INVALID_START_NO = "invalidstartno";
    private static final String KEY_INVALID_END_NO = "invalidendno";
    private static final String KEY_JQBH = "jqbh";
    private static final String KEY_TERMINALNO = "terminalno";
    private static final String KEY_INVALID_COUNT = "invalidcount";
    private static final String KEY_SELLER_TAX_NO = "salertaxno";
    private static final String ABOLISH_SELF = "abolishself";
    private static final String KEY_CUSTOM_CONTROL = "customcontrolap";
    private static final Log logger = LogFactory.getLog(BlankInvalidInvoicePlugin.class);

    /**
     * Prefixed with the user name to form the cache key that carries progress and results from the
     * worker thread to the polling page. It is removed once the page has consumed a success or a
     * failure.
     */
    private static final String IMC_SIM_INVALID_CACHE = "imc_invalid_cache";
    /**
     * Suffixed with the device number while a void run is active; doBlank removes it after its
     * loop ends.
     */
    private static final String IMC_SIM_INVALID_DEV_CACHE = "imc_invalid_dev_cache";
    private static final String BLANK_INVALID_STATUS_SUCCESS = "success";
    private static final String PAGE_CACHE_INVALID_COUNT = "page_cache_invalid_count";
    /**
     * Holds the 1-based index of the invoice that failed, so a retry resumes at that position
     * instead of at 1.
     */
    private static final String PAGE_CACHE_RETRY_START_INDEX = "retryStartIndex";
    private static final String PAGE_CACHE_INVOICE_TYPE = "page_cache_invoice_type";
    private static final String PAGE_CACHE_TAX_NO = "page_cache_tax_no";

    /**
     * Sets the organization to the current request's org before initView, because initDialogData
     * reads the org from the model and stops with a prompt if it is empty.
     */
    @Override
    public void afterCreateNewData(EventObject event) {
        getModel().setValue("org", RequestContext.get().getOrgId());
        initView();
    }

    /**
     * Prepares the form for the current org. It looks up the seller info, keeps its tax number for
     * the terminal list in jqbhChange, fills the device and terminal choices, and loads
     * normal-paper stock for the default device when one is configured. If the seller lookup
     * throws, the message is shown and nothing else is set, so the device fields stay empty.
     */
    private void initDialogData() {
        // 默认隐藏轮训窗口
        getView().setVisible(Boolean.FALSE, KEY_CUSTOM_CONTROL);
        Long orgID = getOrgID(this.getModel());
        if (null == orgID) {
            return;
        }
        SaleInfo saleInfo;
        try {
            saleInfo = TaxUtils.getSaleInfoByOrg(orgID);
        } catch (Exception e) {
            this.getView().showMessage(e.getMessage());
            return;
        }
        // Cached separately from KEY_SELLER_TAX_NO, which is only written once setPaperInvoiceRoll
        // runs. jqbhChange needs this entry even when no default device exists.
        getPageCache().put(PAGE_CACHE_TAX_NO, saleInfo.getSaleTaxNo());
        EquipmentUtil.initEquipmentAndTerminal(this, orgID, saleInfo.getSaleTaxNo(), KEY_JQBH, KEY_TERMINALNO, true);
        // A count of 1 makes the start and end of the void range equal on first load.
        if (!StringUtils.isEmpty(saleInfo.getDefaultDev())) {
            setPaperInvoiceRoll(InvoiceType.PAPER_NOMAL_INVOICE.getTypeCode(), saleInfo.getDefaultDev(),
                saleInfo.getSaleTaxNo(), 1, saleInfo.getDefaultTerminal());
        }
    }

    /**
     * 获取卷信息
     *
     * @param invoiceType
     * @param devNo
     * @param invalidCount
     */
    private void setPaperInvoiceRoll(String invoiceType, String devNo, String taxNo, int invalidCount,
        String terminalNo) {
        // Records device, type and tax number in the page cache before any remote call, so click
        // and the worker see the latest selection even when the stock query fails. The stock
        // source is chosen by device type. A non-success response or a null component result
        // leaves the form fields unchanged with no message, while an exception shows an error
        // notification. The loading mask is hidden in the finally block on every path.
        logger.error("空白作废_setPaperInvoiceRoll_" + invoiceType + "_devNo_" + devNo);
        getPageCache().put(KEY_JQBH, devNo);
        getPageCache().put(PAGE_CACHE_INVOICE_TYPE, invoiceType);
        getPageCache().put(KEY_SELLER_TAX_NO, taxNo);
        getView().showLoading(
            new LocaleString(ResManager.loadKDString("获取设备信息中,请稍候", "BlankInvalidInvoicePlugin_0", "imc-sim-formplugin")));
        // 按设备类型获取发票库存信息
        try {
            String equipmentType = EquipmentHelper.getEquipmentTypeByNo(devNo);
            if (EquipmentHelper.isBlockChainOrHostModeDevice(equipmentType)) {
                MsgResponse msgResponse = HostModeInvoiceHelper.getInvoiceStock(taxNo, invoiceType, devNo);
                if (ErrorType.SUCCESS.getCode().equals(msgResponse.getErrorCode())) {
                    success(invalidCount, msgResponse);
                }
            } else if ("8".equals(equipmentType)) {
                MsgResponse msgResponse = BwServerInvoiceHelper.getInvoiceStock(devNo, terminalNo, invoiceType, devNo,
                    taxNo);
                if (ErrorType.SUCCESS.getCode().equals(msgResponse.getErrorCode())) {
                    success(invalidCount, msgResponse);
                }
            } else if (EquipmentType.isLyServer(equipmentType)) {
                MsgResponse msgResponse = LyServerInvoiceHelper.getInvoiceStock(devNo, terminalNo, invoiceType, devNo,
                    taxNo);
                if (ErrorType.SUCCESS.getCode().equals(msgResponse.getErrorCode())) {
                    success(invalidCount, msgResponse);
                }
            } else if ("3".equals(equipmentType)) {
                // For type "3" no device is queried. A reply is built locally with a remainder of
                // 500, a random 12-character invoice code and first number 00000001, then parsed
                // the same way as a real reply.
                MsgResponse msgResponse = new MsgResponse();
                String invoiceCode = RandomString.nextString(12, true, false);
                msgResponse.setRespData("{\"remainder\":\"500\", \"invoice_code\":" + invoiceCode
                    + ", \"invoice_num\":\"00000001\"}");
                success(invalidCount, msgResponse);
            } else {
                // Any other type is queried through the component helper. Its DTO carries the same
                // three values as the JSON replies.
                PaperInvoiceRollInfoDTO paperInvoiceRollInfoDTO =
                    EquipmentHelper.queryComponentEquipmentInfo(invoiceType, devNo, 0);
                if (paperInvoiceRollInfoDTO != null) {
                    showData(paperInvoiceRollInfoDTO.getInfo().getRemainder(),
                        paperInvoiceRollInfoDTO.getInfo().getInvoice_code(),
                        paperInvoiceRollInfoDTO.getInfo().getInvoice_num(), invalidCount);
                }
            }
        } catch (Exception e) {
            getView().showErrorNotification(
                String.format(ResManager.loadKDString("获取设备信息失败 %s", "BlankInvalidInvoicePlugin_13", "imc-sim-formplugin"), e.getMessage()));
        } finally {
            getView().hideLoading();
        }
    }

    /**
     * 获取设备信息成功后赋值
     *
     * @param invalidCount
     * @param msgResponse
     */
    private void success(int invalidCount, MsgResponse msgResponse) {
        // Expects the reply JSON to hold "remainder", "invoice_code" and "invoice_num"; a missing
        // key reaches showData as null.
        String res = msgResponse.getRespData();
        JSONObject retJson = JSONObject.parseObject(res);
        showData(retJson.getString("remainder"), retJson.getString("invoice_code"), retJson.getString("invoice_num"),
            invalidCount);
    }

    /**
     * Writes stock count, code and numbers to the form, then derives the end number. Both start
     * fields receive the device's next number, so a blank void always begins at the device's
     * current position.
     */
    private void showData(String stockNum, String invoiceCode, String invoiceNum, int invalidCount) {
        getView().getModel().setValue(KEY_INVOICE_COUNT, stockNum);
        getView().getModel().setValue(KEY_INVOICE_CODE, invoiceCode);
        getView().getModel().setValue(KEY_START_NO, invoiceNum);
        getView().getModel().setValue(KEY_INVALID_START_NO, invoiceNum);
        getView().getModel().setValue(KEY_INVALID_END_NO, invoiceNum);
        getView().getModel().setValue(KEY_INVALID_COUNT, invalidCount);
        // 结束票号，根据作废份数动态赋值
        int endNo = Integer.parseInt("1" + invoiceNum) + invalidCount - 1;
        // Prefixing "1" keeps leading zeros through the int arithmetic. With invoiceNum "00000001"
        // and invalidCount 3, "100000001" becomes 100000003, and dropping the first character
        // yields "00000003".
        String endNoStr = String.valueOf(endNo);
        getView().getModel().setValue(KEY_INVALID_END_NO, endNoStr.substring(1));
    }

    /**
     * Only the OK button is registered here. Other input arrives through propertyChanged and the
     * custom control's events.
     */
    @Override
    public void registerListener(EventObject evt) {
        addClickListeners(PAGE_KEY_BTNOK);
    }

    /**
     * Acts only on the OK button. The checks come first: org present, permission, invoice code and
     * start number filled, terminal valid for the device, and void count not above the remaining
     * stock. Each failed message check shows a notification and returns. It then probes the device
     * lock, reloads the stock with the chosen count, shows the progress control and hands the loop
     * to a pool thread starting at index 1.
     */
    @Override
    public void click(EventObject evt) {
        IFormView view = this.getView();
        Control source = (Control)evt.getSource();

        if (PAGE_KEY_BTNOK.equals(source.getKey())) {
            Long orgID = getOrgID(this.getModel());
            if (null == orgID) {
                return;
            }
            // 校验权限
            PermissionHelper.checkPermission("sim", "sim_invoice_valid_list", orgID, ImcPermItemEnum.IMC_EMPTY_INVALID);

            String invoiceCode = (String)view.getModel().getValue(KEY_INVOICE_CODE);
            String invoiceNo = (String)view.getModel().getValue(KEY_START_NO);
            Object invoiceCount = view.getModel().getValue(KEY_INVOICE_COUNT);
            Object invalidCount = view.getModel().getValue(KEY_INVALID_COUNT);

            if (StringUtils.isEmpty(invoiceCode)) {
                view.showErrorNotification(
                    ResManager.loadKDString("空白作废发票代码不能为空", "BlankInvalidInvoicePlugin_2", "imc-sim-formplugin"));
                return;
            }
            if (StringUtils.isEmpty(invoiceNo)) {
                view.showErrorNotification(
                    ResManager.loadKDString("空白作废发票起始号码不能为空", "BlankInvalidInvoicePlugin_3", "imc-sim-formplugin"));
                return;
            }
            // The device number comes from the page cache written by setPaperInvoiceRoll or
            // jqbhChange, not from the form field.
            String jqbh = getPageCache().get(KEY_JQBH);
            String terminalNo = (String)this.getModel().getValue(KEY_TERMINALNO);
            SaleInfo saleInfo = TaxUtils.getSaleInfoByOrg(orgID);
            EquipmentHelper.checkTerminalNo(jqbh, saleInfo.getSaleTaxNo(), terminalNo);

            // Both fields must hold numeric text. The comparison uses the parsed ints, so a void
            // count of 6 against a stock of 5 is rejected.
            int invoiceCountInteger = Integer.parseInt(invoiceCount.toString());
            int invalidCountInteger = Integer.parseInt(invalidCount.toString());
            if (invalidCountInteger > invoiceCountInteger) {
                view.showErrorNotification(
                    ResManager.loadKDString("作废份数不能大于发票剩余份数", "BlankInvalidInvoicePlugin_4", "imc-sim-formplugin"));
                return;
            }
            // Stored so bindCustomViewValue can work out how many remain after a failure.
            getPageCache().put(PAGE_CACHE_INVALID_COUNT, Integer.toString(invalidCountInteger));

            // 按税号和设备编号加锁，设备正在开票时不执行空白作废
            String lockKey =
                IssueInvoiceMqHelper.getIssueInvoiceLockKey(saleInfo.getSaleTaxNo(), getPageCache().get(KEY_JQBH));
            // The lock is released when this try block closes, which is before the void loop
            // starts. It therefore checks that no issuing run holds the device key at this moment,
            // waiting at most 1000 ms, rather than covering the loop itself.
            try (DLock lock = DLock.create(lockKey)) {
                if (!lock.tryLock(1000)) {
                    logger.error("空白作废时正在开票");
                    getView().showErrorNotification(ResManager
                        .loadKDString("当前设备正在进行开票，请稍候", "BlankInvalidInvoicePlugin_5", "imc-sim-formplugin"));
                    return;
                }
            }
            // Refreshes stock, code and numbers from the device with the chosen count, so the
            // worker starts from the device's current number. This also rewrites the page-cache
            // entries the worker reads.
            setPaperInvoiceRoll(getPageCache().get(PAGE_CACHE_INVOICE_TYPE),
                view.getModel().getValue(KEY_JQBH).toString(), getPageCache().get(KEY_SELLER_TAX_NO),
                invalidCountInteger, view.getModel().getValue(KEY_TERMINALNO) == null ? ""
                    : view.getModel().getValue(KEY_TERMINALNO).toString());
            getView().setVisible(Boolean.TRUE, KEY_CUSTOM_CONTROL);
            // Index 1 is shown at once so the progress panel has content before the first poll
            // returns. executeOnce then runs foreachInvalidRequest on a pool thread, so this
            // request returns while the page polls the cache.
            bindCustomViewValue(1, 1, invoiceCode, invoiceNo, "", "");
            // 空白作废操作新线程进行
            ThreadPools.executeOnce("for:BlankInvalidInvoiceSuccessPlugin",
                () -> foreachInvalidRequest(1));
        }
    }

    /**
     * Prompts the user and returns null when no org is chosen. The model may hold a reference
     * object, whose "id" is read, or a raw Long.
     */
    private Long getOrgID(IDataModel model) {
        Object value = model.getValue("org");
        if (null == value) {
            getView().showMessage(ResManager.loadKDString("请先选择组织", "BlankInvalidInvoicePlugin_6", "imc-sim-formplugin"));
            return null;
        }
        Long orgId;
        if (value instanceof DynamicObject) {
            orgId = ((DynamicObject)value).getLong("id");
        } else {
            orgId = (Long)value;
        }
        return orgId;
    }

    /**
     * 绑定控件的值
     */
    private void bindCustomViewValue(int index, int timeFlag, String invoiceCode, String invoiceNo, String status,
        String description) {

        // Builds the payload the custom control renders under "eventKey" "updatePrint". On
        // "failed" it computes counts from the 1-based index: with 5 requested and a failure at
        // index 3, 2 succeeded and 3 remain, and 3 is stored as the retry start. The progress
        // cache is then removed, so the next poll does not redraw the same failure. Any other
        // status shows a preparing text for index 0, or otherwise the index being processed.
        logger.error("空白作废" + index);
        Map<String, Object> showMap = new HashMap<>(8);
        showMap.put("eventKey", "updatePrint");
        showMap.put("invoicecode", invoiceCode);
        showMap.put("invoiceno", invoiceNo);
        showMap.put("timeflag", timeFlag);
        showMap.put("printtype",
            ResManager.loadKDString("空白作废", "BlankInvalidInvoicePlugin_7", "imc-sim-formplugin"));
        showMap.put("time", System.currentTimeMillis());
        if ("failed".equals(status)) {
            String invalidCount = getPageCache().get(PAGE_CACHE_INVALID_COUNT);
            // 成功张数
            int successCount = index - 1;
            // 剩余张数
            int blankCount = Integer.parseInt(invalidCount) - successCount;
            getPageCache().put(PAGE_CACHE_RETRY_START_INDEX, String.valueOf(index));
            showMap.put("printseq", String.format(
                ResManager.loadKDString("第%1$s张空白作废失败，作废成功%2$s张，剩余%3$s张未作废，请重试或退出...", "BlankInvalidInvoicePlugin_14", "imc-sim-formplugin"),
                index, successCount, blankCount));
            showMap.put("printreason", description);
            showMap.put("status", "failed");
            CacheHelper.remove(RequestContext.get().getUserName() + IMC_SIM_INVALID_CACHE);
        } else {
            showMap.put("printseq", index == 0
                ? ResManager.loadKDString("开始准备空白作废", "BlankInvalidInvoicePlugin_9", "imc-sim-formplugin")
                : String.format(ResManager.loadKDString("正在空白作废第%s张发票...", "BlankInvalidInvoicePlugin_10", "imc-sim-formplugin"), index));
            showMap.put("status", "ok");
        }
        CustomControl printControl = (CustomControl)this.getControl(KEY_CUSTOM_CONTROL);
        printControl.setData(showMap);
    }

    /**
     * 执行空白作废
     *
     * @param startIndex
     */
    public void foreachInvalidRequest(int startIndex) {
        // Reads its inputs from the page cache and model at call time, so a retry uses whatever
        // device, type and counts are current then. The device marker is set here and removed by
        // doBlank.
        String invoiceType = getPageCache().get(PAGE_CACHE_INVOICE_TYPE);
        String devNo = getPageCache().get(KEY_JQBH);
        String taxNo = getPageCache().get(KEY_SELLER_TAX_NO);
        // The cast requires the model to hold an Integer for the void count.
        Integer invalidCount = (Integer)getView().getModel().getValue(KEY_INVALID_COUNT);
        Object invoiceNo = getView().getModel().getValue(KEY_START_NO);
        Object terminalNo = getView().getModel().getValue(KEY_TERMINALNO);
        logger.error(String.format("空白作废_invoiceType_%s_devNo_%s_startIndex_%d", invoiceType, devNo, startIndex));
        logger.error(String.format("空白作废_invalidCount_%d", invalidCount));
        // 放入缓存，标记设备正在空白作废，结束后删除
        CacheHelper.put(IMC_SIM_INVALID_DEV_CACHE + devNo, devNo);
        Object invoiceCode = getView().getModel().getValue(KEY_INVOICE_CODE);

        doBlank(startIndex, invoiceType, devNo, taxNo, invalidCount, invoiceNo, terminalNo, invoiceCode);
    }

    /**
     * 逐张执行空白作废，进度和结果写入缓存供页面轮询
     *
     * @param startIndex
     * @param invoiceType
     * @param devNo
     * @param taxNo
     * @param invalidCount
     * @param invoiceNo
     * @param terminalNo
     * @param invoiceCode
     */
    public void doBlank(int startIndex, String invoiceType, String devNo, String taxNo, Integer invalidCount,
        Object invoiceNo, Object terminalNo, Object invoiceCode) {
        // Loops from startIndex to invalidCount inclusive, voiding one number per pass. Before
        // each call it writes the current index, code and number to the user's progress cache so
        // polls can show which invoice is in work. The first failure marks that entry "failed",
        // saves the numbers already voided in this run and leaves the loop. If every pass
        // succeeds, a summary with status "success" replaces the entry. The device marker is
        // removed after the loop either way. invoiceNoList holds only numbers from this run, so a
        // retry never saves earlier successes again.
        boolean isFailed = false;
        JSONObject json = new JSONObject();
        ArrayList<String> invoiceNoList = new ArrayList<>();

        String equipmentType = EquipmentHelper.getEquipmentTypeByNo(devNo);
        for (int i = startIndex; i <= invalidCount; i++) {
            json.put("index", i);
            json.put("invoicecode", invoiceCode);
            // Uses the same leading-"1" arithmetic as showData. With start "00000010" and i = 3,
            // 100000010 + 2 gives 100000012, so "00000012" is voided.
            String invoiceNoStr = "1" + invoiceNo;
            int no = Integer.parseInt(invoiceNoStr) + (i - 1);
            String substring = String.valueOf(no).substring(1);
            json.put("invoiceno", substring);
            invoiceNoList.add(substring);
            try {
                // 放入缓存，记录当前空白作废进度
                CacheHelper.put(RequestContext.get().getUserName() + IMC_SIM_INVALID_CACHE, json.toJSONString());

                // The host-mode and block-chain call gets only tax number, type and device, not
                // the computed number. The type "8" and server branches pass the computed number
                // and the current invoice code.
                if (EquipmentHelper.isBlockChainOrHostModeDevice(equipmentType)) {
                    MsgResponse msgResponse =
                        HostModeInvoiceHelper.blankInvoiceAbolish(taxNo, invoiceType, devNo);
                    logger.info("空白作废结果:" + msgResponse.getRespData());
                    if (!ErrorType.SUCCESS.getCode().equals(msgResponse.getErrorCode())) {
                        throw new MsgException(msgResponse.getErrorCode(),
                            ResManager.loadKDString("作废失败", "BlankInvalidInvoicePlugin_11", "imc-sim-formplugin"));
                    }
                } else if ("8".equals(equipmentType)) {
                    // 百望云空白作废接口
                    String dqInvoiceCode = getView().getModel().getValue(KEY_INVOICE_CODE) == null ? ""
                        : getView().getModel().getValue(KEY_INVOICE_CODE).toString();
                    // The invoice code is read again from the model rather than taken from the
                    // invoiceCode argument.
                    MsgResponse msgResponse = BwServerInvoiceHelper.blankInvoiceAbolish(taxNo,dqInvoiceCode,
                        invoiceType, substring, devNo, terminalNo == null ? "" : terminalNo.toString());
                    logger.info("空白作废结果:" + msgResponse.getRespData());
                    if (!ErrorType.SUCCESS.getCode().equals(msgResponse.getErrorCode())) {
                        throw new MsgException(msgResponse.getErrorCode(),
                            ResManager.loadKDString("作废失败", "BlankInvalidInvoicePlugin_11", "imc-sim-formplugin"));
                    }
                } else if (EquipmentType.isLyServer(equipmentType)) {
                    // LyServer空白作废接口
                    String dqInvoiceCode = getView().getModel().getValue(KEY_INVOICE_CODE) == null ? ""
                        : getView().getModel().getValue(KEY_INVOICE_CODE).toString();
                    MsgResponse msgResponse = LyServerInvoiceHelper.blankInvoiceAbolish(taxNo,dqInvoiceCode,
                        invoiceType, substring, devNo);
                    logger.info("空白作废结果:" + msgResponse.getRespData());
                    if (!ErrorType.SUCCESS.getCode().equals(msgResponse.getErrorCode())) {
                        throw new MsgException(msgResponse.getErrorCode(),
                            ResManager.loadKDString("作废失败", "BlankInvalidInvoicePlugin_11", "imc-sim-formplugin"));
                    }
                } else if ("3".equals(equipmentType)) {
                    // For type "3" no remote call is made. Each pass waits three seconds and
                    // counts as a success, and any exception from the sleep is ignored.
                    try {
                        Thread.sleep(3000);
                        logger.info("虚拟ukey直接成功");
                    } catch (Exception e) {
                    }
                } else {
                    // 调用下层组件进行空白作废
                    JSONObject result = JSONObject.parseObject("{}");
                    // The component request sets "czlx" to "6" and "hxbzdh" to the terminal number
                    // or an empty string. Its "sjd" payload holds the getTypeCodeHx code and the
                    // current user name. Only an "errcode" of "6011" counts as success; any other
                    // value becomes a MsgException with that code. Timeouts of 10000 and 15000 ms
                    // are passed.
                    JSONObject param = JSONObject.parseObject("{}");
                    result.put("czlx", "6");
                    result.put("hxbzdh", StringUtils.isEmpty((String)terminalNo) ? "" : (String)terminalNo);
                    param.put("kpzl", InvoiceType.getTypeCodeHx(invoiceType));
                    param.put("zfr", RequestContext.get().getUserName());
                    result.put("sjd", param);
                    // 请求下层组件
                    String url = ComponentServiceHelper.getComponentRequestUrl(devNo);
                    logger.info("空白作废请求报文:" + result.toJSONString());
                    String data = HttpClientUtils.postjson(url, null, result.toJSONString(), 10000, 15000);
                    JSONObject jsonObject = JSONObject.parseObject(data);
                    logger.info("空白作废结果:" + jsonObject.toJSONString());
                    if (!"6011".equals(jsonObject.getString("errcode"))) {
                        throw new MsgException(jsonObject.getString("errcode"),
                            ResManager.loadKDString("作废失败", "BlankInvalidInvoicePlugin_11", "imc-sim-formplugin"));
                    }
                }
            } catch (Exception e) {
                // Every exception in the pass lands here, including the MsgException raised for an
                // unsuccessful reply.
                logger.error("空白作废失败", e);
                json.put("status", "failed");
                isFailed = true;
                CacheHelper.put(RequestContext.get().getUserName() + IMC_SIM_INVALID_CACHE, json.toJSONString());
                // 保存本次已作废成功的发票
                invoiceNoList.remove(invoiceNoList.size() - 1);
                // The last list entry is the number that just failed, so it is dropped before
                // saving. With a failure on the first pass the list becomes empty and nothing is
                // saved.
                saveDoneBeforeFailure(invoiceNoList, invoiceCode, invoiceType, devNo, terminalNo);
                break;
            }
        }
        // The summary carries the fields blankInvoiceInsert reads back, plus the code and
        // start/end range from the form for the success dialog.
        if (!isFailed) {
            JSONObject object = new JSONObject();
            object.put("num", invalidCount);
            object.put("invoicecode", getView().getModel().getValue(KEY_INVOICE_CODE));
            object.put("invoiceno", getView().getModel().getValue(KEY_INVALID_START_NO));
            object.put("invoicetype", invoiceType);
            object.put("devno", devNo);
            object.put("terminalno", terminalNo);
            object.put("invoiceendno", getView().getModel().getValue(KEY_INVALID_END_NO));
            object.put("status", BLANK_INVALID_STATUS_SUCCESS);
            object.put("invoiceNolist", invoiceNoList);
            // When the reason is "其他", a non-blank free-text reason replaces it in the summary.
            Object abolisReason = this.getModel().getValue("abolishreason");
            if ("其他".equals(abolisReason)) {
                String abolishself = this.getModel().getValue("abolishself").toString();
                if (StringUtils.isNotBlank(abolishself)) {
                    abolisReason = abolishself;
                }
            }
            object.put("abolisReason", abolisReason);
            CacheHelper.put(RequestContext.get().getUserName() + IMC_SIM_INVALID_CACHE, object.toJSONString());
        }
        // 清理，销毁轮询缓存
        CacheHelper.remove(IMC_SIM_INVALID_DEV_CACHE + devNo);
    }

    /**
     * 保存作废失败前已作废成功的发票
     */
    private void saveDoneBeforeFailure(ArrayList<String> doneList, Object invoiceCode, String invoiceType,
        String devNo, Object terminalNo) {
        // Saves the numbers voided before a failure, so they are recorded even if the user exits
        // instead of retrying. It applies the same reason rule as doBlank. Any save error is
        // logged and not rethrown, so the failure state already in the cache stays as written.
        if (doneList.isEmpty()) {
            return;
        }
        try {
            Object abolisReason = this.getModel().getValue("abolishreason");
            if ("其他".equals(abolisReason)) {
                Object abolishself = this.getModel().getValue("abolishself");
                if (abolishself != null && StringUtils.isNotBlank(abolishself.toString())) {
                    abolisReason = abolishself;
                }
            }
            Long orgID = getOrgID(this.getModel());
            if (null == orgID) {
                return;
            }
            // The list is serialized to a JSON array string because saveBlankInvoice takes the
            // same form the success summary carries.
            saveBlankInvoice(JSONArray.toJSONString(doneList), invoiceCode == null ? null : invoiceCode.toString(),
                invoiceType, devNo, terminalNo == null ? null : terminalNo.toString(),
                abolisReason == null ? null : abolisReason.toString(), orgID);
        } catch (Exception e) {
            logger.error("空白作废保存失败", e);
        }
    }

    /**
     * Handles events from the custom control. "foreachData" is the poll: on success it opens the
     * result dialog with the summary, clears the cache and saves the records, and for any other
     * status it redraws the progress panel. "closePrint" and "exit" hide the panel and reload
     * stock. "retry" starts a new worker at the stored failed index.
     */
    @Override
    public void customEvent(CustomEventArgs event) {
        String eventName = event.getEventName();
        switch (eventName) {
            case "foreachData":
                String data = CacheHelper.get(RequestContext.get().getUserName() + IMC_SIM_INVALID_CACHE);
                logger.error("空白作废_foreachData_" + data);
                // An empty entry means the worker has not written yet or the result was already
                // consumed, so the poll does nothing.
                if (StringUtils.isNotBlank(data)) {
                    JSONObject dObject = JSONObject.parseObject(data);
                    String status = dObject.getString("status");
                    if (BLANK_INVALID_STATUS_SUCCESS.equals(status)) {
                        // 回写功能
                        getView().setVisible(Boolean.FALSE, KEY_CUSTOM_CONTROL);
                        // The whole summary, including the number list, becomes the dialog's
                        // custom parameters.
                        Map<String, Object> customParams = new HashMap<>(dObject);
                        ViewUtil.openDialog(this, customParams, "sim_blank_invalid_success",
                            "sim_blank_invalid_success");
                        // The entry is removed before saving, so a later poll cannot open the
                        // dialog or insert the records a second time.
                        CacheHelper.remove(RequestContext.get().getUserName() + IMC_SIM_INVALID_CACHE);
                        blankInvoiceInsert(dObject);
                    } else {
                        bindCustomViewValue(dObject.getInteger("index"), 1, dObject.getString("invoicecode"),
                            dObject.getString("invoiceno"), dObject.getString("status"),
                            dObject.getString("description"));
                    }
                }
                break;
            case "closePrint":
            case "exit":
                // 关闭提示框
                getView().setVisible(Boolean.FALSE, KEY_CUSTOM_CONTROL);
                // Always reloads as normal paper with a count of 1, so the form shows the device's
                // position after the run.
                setPaperInvoiceRoll(InvoiceType.PAPER_NOMAL_INVOICE.getTypeCode(),
                    getView().getModel().getValue(KEY_JQBH).toString(), getPageCache().get(KEY_SELLER_TAX_NO), 1,
                    getView().getModel().getValue(KEY_TERMINALNO) == null ? ""
                        : getView().getModel().getValue(KEY_TERMINALNO).toString());
                break;
            // The start index is the failed position stored by bindCustomViewValue, so voiding
            // resumes at the invoice that failed.
            case "retry":
                // 失败后重试操作作废，空白作废操作新线程进行
                ThreadPools.executeOnce("for:BlankInvalidInvoiceSuccessRetry",
                    () -> foreachInvalidRequest(Integer.parseInt(getPageCache().get(PAGE_CACHE_RETRY_START_INDEX))));
                break;
            default:
                break;
        }
    }

    /**
     * 保存发票
     *
     * @param json
     */
    public void blankInvoiceInsert(JSONObject json) {
        // Unpacks the success summary written by doBlank. "invoiceNolist" comes back as JSON array
        // text, which saveBlankInvoice parses again.
        String invoiceNolist = json.getString("invoiceNolist");
        String invoicecode = json.getString("invoicecode");
        String invoicetype = json.getString("invoicetype");
        String devno = json.getString("devno");
        String termianlNo = json.getString("terminalno");
        String abolisReason = json.getString("abolisReason");
        Long orgID = getOrgID(this.getModel());
        if (null == orgID) {
            return;
        }
        saveBlankInvoice(invoiceNolist, invoicecode, invoicetype, devno, termianlNo, abolisReason, orgID);
    }

    /**
     * 保存作废单据
     *
     * @param invoiceNolist
     * @param invoicecode
     * @param invoicetype
     * @param devno
     * @param termianlNo
     * @param abolisReason
     * @param orgID
     */
    public void saveBlankInvoice(String invoiceNolist, String invoicecode, String invoicetype,
        String devno, String termianlNo, String abolisReason, Long orgID) {
        // Creates one sim_vatinvoice record per number and saves them in a single call. All
        // records share the same code, type, device, terminal, reason, seller name and tax number
        // from the org's sale info. Each also gets the same fixed status codes, the current user
        // as drawer and the current time.
        SaleInfo saleInfoByOrg = TaxUtils.getSaleInfoByOrg(orgID);
        JSONArray invArr = JSONArray.parseArray(invoiceNolist);
        ArrayList<DynamicObject> dList = new ArrayList<>(invArr.size());
        for (Object invoiceNo : invArr) {
            DynamicObject vatInvoice = BusinessDataServiceHelper.newDynamicObject("sim_vatinvoice");
            vatInvoice.set("invoicecode", invoicecode);
            vatInvoice.set("invoiceno", invoiceNo);
            vatInvoice.set("invoicetype", invoicetype);
            vatInvoice.set("jqbh", devno);
            vatInvoice.set("terminalno", termianlNo);
            vatInvoice.set("issuetype", "0");
            vatInvoice.set("buyertype", "6");
            vatInvoice.set("invoicestatus", "6");
            vatInvoice.set("drawer", RequestContext.get().getUserName());
            vatInvoice.set("createtime", new Date());
            vatInvoice.set("issuetime", new Date());
            vatInvoice.set("abolishtype", "1");
            vatInvoice.set("abolishreason", abolisReason);
            vatInvoice.set("issuestatus", IssueStatusEnum.ok.getCode());
            vatInvoice.set("salername", saleInfoByOrg.getSaleName());
            vatInvoice.set("salertaxno", saleInfoByOrg.getSaleTaxNo());
            vatInvoice.set("orgid", orgID);
            dList.add(vatInvoice);
        }
        SaveServiceHelper.save(dList.toArray(new DynamicObject[0]));
    }

    /**
     * Only the first entry in the change set is read. An org change reruns initView, which reloads
     * seller, devices and stock.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs event) {
        Object newValue = event.getChangeSet()[0].getNewValue();
        String name = event.getProperty().getName();
        switch (name) {
            case "jqbh":
                jqbhChange(newValue);
                break;
            case "terminalno":
                terminalnoChange(newValue);
                break;
            case "invoicetype":
                invoiceTypeChange(newValue);
                break;
            case "invalidcount":
                invalidCountChange(newValue);
                break;
            case "abolishreason":
                abolishReasonChange(getView());
                break;
            case "org":
                initView();
                break;
            default:
                break;
        }
    }

    /**
     * Resets the reason fields, hides the free-text one, and tells the custom control to
     * "loadData". It runs after initDialogData, so a failed seller lookup still reaches these
     * resets.
     */
    private void initView() {
        this.initDialogData();
        this.getModel().setValue("abolishreason", "");
        this.getModel().setValue("abolishself", "");
        getView().setVisible(Boolean.FALSE, ABOLISH_SELF);

        // 绑定动态html标题
        Map<String, Object> titleMap = new HashMap<>(4);
        titleMap.put("eventkey", "loadData");
        ViewUtil.bindDataToHtml(this, titleMap, KEY_CUSTOM_CONTROL);
    }

    /**
     * 作废原因变更
     */
    private void abolishReasonChange(IFormView view) {

        // Shows the free-text reason only for "其他"; any other value clears and hides it.
        String abolisReason = view.getModel().getValue("abolishreason").toString();

        if ("其他".equals(abolisReason)) {
            view.setVisible(Boolean.TRUE, ABOLISH_SELF);
        } else {
            view.getModel().setValue("abolishself", "");
            view.setVisible(Boolean.FALSE, ABOLISH_SELF);
        }
    }

    /**
     * 作废份数输入时，更新结束票号
     *
     * @param newValue
     */
    private void invalidCountChange(Object newValue) {
        // Recomputes only the end number with the leading-"1" arithmetic and leaves the start as
        // it is. With start "00000100" and count 5, the end becomes "00000104". A null value or an
        // empty start number leaves the end unchanged.
        if (null == newValue) {
            return;
        }
        Integer invalidCount = (Integer)newValue;
        Object startNo = getView().getModel().getValue(KEY_START_NO);
        if (null == startNo || StringUtils.isEmpty(startNo.toString())) {
            return;
        }
        int endNo = Integer.parseInt("1" + startNo) + invalidCount - 1;
        String endNoStr = String.valueOf(endNo);
        getView().getModel().setValue(KEY_INVALID_END_NO, endNoStr.substring(1));
    }

    /**
     * 发票类型变化重新获取发票卷信息
     *
     * @param newValue
     */
    private void invoiceTypeChange(Object newValue) {
        // The fields are cleared first, so any value other than "0" or "1" leaves the form empty.
        // "0" maps to normal paper and "1" to special paper. The stock is then reloaded with count
        // 1 for the cached device and tax number.
        clearDropView();
        if ("0".equals(newValue)) {
            // Stored under "invoicetype". setPaperInvoiceRoll separately stores the same code
            // under PAGE_CACHE_INVOICE_TYPE, which is the entry the worker reads.
            getPageCache().put(KEY_INVOICE_TYPE, InvoiceType.PAPER_NOMAL_INVOICE.getTypeCode());
            setPaperInvoiceRoll(InvoiceType.PAPER_NOMAL_INVOICE.getTypeCode(), getPageCache().get(KEY_JQBH),
                getPageCache().get(KEY_SELLER_TAX_NO), 1,
                getView().getModel().getValue(KEY_TERMINALNO) == null ? ""
                    : getView().getModel().getValue(KEY_TERMINALNO).toString());
        } else if ("1".equals(newValue)) {
            getPageCache().put(KEY_INVOICE_TYPE, InvoiceType.PAPER_SPECIAL_INVOICE.getTypeCode());
            setPaperInvoiceRoll(InvoiceType.PAPER_SPECIAL_INVOICE.getTypeCode(), getPageCache().get(KEY_JQBH),
                getPageCache().get(KEY_SELLER_TAX_NO), 1,
                getView().getModel().getValue(KEY_TERMINALNO) == null ? ""
                    : getView().getModel().getValue(KEY_TERMINALNO).toString());
        }
    }

    /**
     * Only type "8" devices reload stock when a terminal is selected, matching jqbhChange, which
     * defers their load until a terminal is chosen. The invoice type falls back to normal paper
     * when none is cached.
     */
    private void terminalnoChange(Object newValue) {
        String terminalno = String.valueOf(newValue);
        String invoiceType = getPageCache().get(PAGE_CACHE_INVOICE_TYPE);
        if (StringUtils.isEmpty(invoiceType)) {
            invoiceType = InvoiceType.PAPER_NOMAL_INVOICE.getTypeCode();
        }
        // 判断是否为百望云服务器（设备信息特殊处理）
        String equipmentType = EquipmentHelper.getEquipmentTypeByNo((String)getModel().getValue(KEY_JQBH));
        if ("8".equals(equipmentType) && !StringUtils.isEmpty(terminalno)) {
            // 百望云设备选择终端编号重新获取剩余份数
            setPaperInvoiceRoll(invoiceType, (String)getModel().getValue(KEY_JQBH), getPageCache().get(KEY_SELLER_TAX_NO),
                1, getView().getModel().getValue(KEY_TERMINALNO) == null ? ""
                    : getView().getModel().getValue(KEY_TERMINALNO).toString());
        }
    }

    /**
     * 设备编号变化重新获取发票卷信息
     *
     * @param newValue
     */
    private void jqbhChange(Object newValue) {
        // Caches the device first, so an empty selection still overwrites the cached value before
        // the fields are cleared. It then refreshes the terminal list using the tax number cached
        // by initDialogData. For any type other than "8", it loads stock with the cached type, or
        // normal paper if none is cached.
        String jqbh = (String)newValue;
        getPageCache().put(KEY_JQBH, jqbh);
        if (StringUtils.isEmpty(jqbh)) {
            clearDropView();
            return;
        }
        EquipmentUtil.showTerminalNo(this, jqbh, getPageCache().get(PAGE_CACHE_TAX_NO), KEY_TERMINALNO, false);
        String invoiceType = getPageCache().get(PAGE_CACHE_INVOICE_TYPE);
        if (StringUtils.isEmpty(invoiceType)) {
            invoiceType = InvoiceType.PAPER_NOMAL_INVOICE.getTypeCode();
        }
        String equipmentType = EquipmentHelper.getEquipmentTypeByNo(jqbh);
        if (!"8".equals(equipmentType)) {
            // 非百望云设备直接获取发票卷信息，百望云设备在选择终端编号后获取
            setPaperInvoiceRoll(invoiceType, newValue.toString(), getPageCache().get(KEY_SELLER_TAX_NO), 1,
                getView().getModel().getValue(KEY_TERMINALNO) == null ? ""
                    : getView().getModel().getValue(KEY_TERMINALNO).toString());
        }
    }

    /**
     * 清空所有下拉列表视图
     */
    private void clearDropView() {
        // 清空发票份数
        getView().getModel().setValue(KEY_INVOICE_COUNT, null);
        // 清空发票代码
        getView().getModel().setValue(KEY_INVOICE_CODE, null);
        // 清空发票起始号码
        getView().getModel().setValue(KEY_START_NO, null);
    }

    /**
     * Any child dialog closing, such as the success dialog opened from the poll, closes this form
     * too.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        this.getView().close();
    }
}
