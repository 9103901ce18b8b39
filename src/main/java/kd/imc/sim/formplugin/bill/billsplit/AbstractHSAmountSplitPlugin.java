/*
 * Base form plugin for splitting one bill by tax-inclusive amount. setLimitAmountToView parses the
 * cached bill JSON, reads the organisation's configured limit through getHSAmountLimit, and shows
 * both that limit and the device limit on labels while also caching them. getEquipmentLimit
 * supplies the device limit: zero for all-electronic or electronic-paper invoices, otherwise read
 * from the invoicing device. buildSplitRequestDTO copies the cached bill onto the original bill
 * and builds a request with the fixed rule code imc_split_by_amount. sendSplitDataToCustomView
 * packages a split response under that same bill's id, hands it to the parent view and closes this
 * one.
 */
package kd.imc.sim.formplugin.bill.billsplit;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.imc.bdm.common.dto.split.SplitRequestDTO;
import kd.imc.bdm.common.dto.split.SplitResponseDTO;
import kd.imc.bdm.common.helper.AllEleAuthHelper;
import kd.imc.bdm.common.helper.EquipmentHelper;
import kd.imc.bdm.common.helper.bill.HSAmountSplitHelper;
import kd.imc.bdm.common.message.exception.MsgException;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.bdm.common.util.ViewUtil;
import kd.imc.sim.common.utils.MathUtils;
import kd.imc.sim.formplugin.bill.originalbill.workbench.event.AbstractBillWorkbenchCustomEvent;
import kd.imc.sim.formplugin.bill.originalbill.workbench.event.BillProcessTabCustomEvent;

/**
 * Subclasses share these constants as control, label and page-cache keys; BTN_ADD_ROW and
 * PAGE_CACHE_ADD_ROW have the same value, addrow.
 */
public class AbstractHSAmountSplitPlugin extends AbstractFormPlugin {
    protected static final String BTN_CANCEL = "cancel";
    protected static final String BTN_CONFIRM = "confirm";
    protected static final String BTN_ADD_ROW = "addrow";
    protected static final String BTN_DEL_ROW = "delrow";
    protected static final String DEV_LIMIT_AMOUNT = "limitamount";
    protected static final String LIMIT_HS_AMOUNT = "limithsamount";
    protected static final String ORIGIN_JSHJ = "originamount";
    protected static final String KEY_ENTRY_ENTITY = "entryentity";
    protected static final String TITLE_JSHJ = "totaltaxamount";
    protected static final String TITLE_LENGTH = "rowsizetitle";
    protected static final String TITLE_LAST_TITLE = "lasttitle";
    protected static final String ROW_NAME = "rowname";
    protected static final String ROW_JSHJ = "jshj";
    protected static final String ROW_BSHJE = "bshje";
    protected static final String ROW_TAX = "taxamount";
    protected static final String TIPS = "tips";
    protected static final String PAGE_CACHE_ADD_ROW = "addrow";
    protected static final String PAGE_CACHE_BILL_STR = "cacheBill";
    protected static final String PAGE_CACHE_REQUEST_JSON = "requestJson";
    /**
     * 自定义发票拆分
     */
    public static final String PAGE_CUSTOM_AMOUNT_SPLIT = "sim_bill_split_by_amount";
    /**
     * 按含税金额自动拆分
     */
    public static final String PAGE_AUTO_AMOUNT_SPLIT = "sim_split_amount_auto";
    /**
     * 将设备限额和含税拆分限额显示到界面并写入页面缓存
     * <p>
     * 设备限额为零时视为不限额
     *
     * @return 含税拆分限额
     */
    protected static BigDecimal setLimitAmountToView(AbstractFormPlugin formPlugin, String cacheBill, BigDecimal equipmentLimitAmount) {

        JSONObject billJson = JSON.parseObject(cacheBill);
        BigDecimal hsLimitBigDecimal = getHSAmountLimit(billJson);
        // A configured limit equal to zero at any scale, such as 0.00, is replaced by plain
        // BigDecimal.ZERO.
        if (MathUtils.isZero(hsLimitBigDecimal)) {
            hsLimitBigDecimal = BigDecimal.ZERO;
        }
        // A zero device limit means no limit, so the ceiling 99999999999.99 is used instead. This
        // is what all-electronic invoices get, because getEquipmentLimit returns zero for them.
        if (MathUtils.isZero(equipmentLimitAmount)) {
            equipmentLimitAmount = new BigDecimal("99999999999.99");
        }
        // The label shows two decimals rounded half-up, so 1234.565 appears as 1234.57. The page
        // cache keeps the value without rounding.
        ViewUtil.setLabelViewData(formPlugin.getView(), DEV_LIMIT_AMOUNT, equipmentLimitAmount.setScale(2, RoundingMode.HALF_UP).toPlainString());
        formPlugin.getPageCache().put(DEV_LIMIT_AMOUNT, equipmentLimitAmount.toString());
        ViewUtil.setLabelViewData(formPlugin.getView(), LIMIT_HS_AMOUNT, hsLimitBigDecimal.setScale(2, RoundingMode.HALF_UP).toPlainString());
        formPlugin.getPageCache().put(LIMIT_HS_AMOUNT, hsLimitBigDecimal.toString());
        return hsLimitBigDecimal;
    }

    /**
     * 获取设备限额，按发票种类和机器编号从开票设备中获取
     *
     * @param cacheBillJsonObject 原票json对象
     * @return 设备限额
     */
    protected BigDecimal getEquipmentLimit(JSONObject cacheBillJsonObject) {
        BigDecimal equipmentLimitAmount;
        // 全电发票、全电纸质发票不从设备中获取设备限额
        if (InvoiceUtils.isAllEInvoice(cacheBillJsonObject.getString("invoicetype"))
                || AllEleAuthHelper.isElePaper(cacheBillJsonObject.getString("iselepaper"))) {
            equipmentLimitAmount = BigDecimal.ZERO;
        } else {
            // 按原票的发票种类、机器编号获取设备限额
            equipmentLimitAmount = EquipmentHelper.getDevLimitAmountByInvoiceType(
                    cacheBillJsonObject.getString("invoicetype"),
                    cacheBillJsonObject.getString("jqbh")
            ).setScale(2, RoundingMode.HALF_UP);
            // The check runs after rounding, so a device limit of 0.004 becomes 0.00 and also
            // raises the not-synchronised error.
            if (MathUtils.isZero(equipmentLimitAmount)) {
                throw new MsgException(ResManager.loadKDString("开票设备未同步限额，请先配置设备限额", "AbstractHSAmountSplitPlugin_0", "imc-sim-formplugin"));
            }
        }
        return equipmentLimitAmount;
    }

    protected static BigDecimal getHSAmountLimit(JSONObject billJson) {
        // The split configuration is looked up by the organisation id held in the cached bill. The
        // limit is then chosen from it by the bill's invoice type.
        DynamicObject hsAmountSplitConfigDynamicObject = HSAmountSplitHelper.getHSAmountSplitConfigDynamicObject(BillProcessTabCustomEvent.getCacheBillOrgId(billJson));
        return HSAmountSplitHelper.getUserSetHSAmountLimitByInvoiceType(hsAmountSplitConfigDynamicObject, billJson.getString("invoicetype"));
    }

    protected SplitRequestDTO buildSplitRequestDTO(String billStr, JSONObject requestJson, DynamicObject originBill, List<BigDecimal> splitAmountList) {
        SplitRequestDTO splitRequestDTO = new SplitRequestDTO();
        splitRequestDTO.setAmounts(splitAmountList);
        // The serialized bill is written onto the caller's originBill, which changes that object.
        // Later calls that read originBill, such as sendSplitDataToCustomView using its id, see
        // these values.
        Map<String, Object> billMap = SerializationUtils.fromJsonString(billStr, Map.class);
        DynamicObjectUtil.map2DynamicObject(billMap, originBill);
        // The bill's splitrule and the request's ruleCode are both set to imc_split_by_amount.
        originBill.set("splitrule", "imc_split_by_amount");
        splitRequestDTO.setBill(originBill);

        // Only the entry for this bill's billno is copied from the request's billNoMap. If that
        // key is absent, the mapped value is null.
        JSONObject billNoMapJson = (JSONObject) requestJson.get("billNoMap");
        HashMap<String, String> billNoMap = new HashMap<>(2);
        String key = originBill.getString("billno");
        billNoMap.put(key, billNoMapJson.getString(key));
        splitRequestDTO.setBillNoMap(billNoMap);

        splitRequestDTO.setRuleCode("imc_split_by_amount");
        return splitRequestDTO;
    }

    protected void sendSplitDataToCustomView(JSONObject requestJson, DynamicObject originBill, SplitResponseDTO splitResponseDTO) {
        // 拆分的 返回结果
        Map<String, Object> map = new HashMap<>(4);
        // The split invoices are turned into maps, and allEleSpecialData is applied to them
        // together with originBill before they are returned.
        List<Map<String, Object>> invoiceList = DynamicObjectUtil.dynamicObjectslist2ListMap(splitResponseDTO.getInvoices());
        AbstractBillWorkbenchCustomEvent.allEleSpecialData(originBill, invoiceList);
        Map<String, Object> invoiceMap = new HashMap<>(2);
        // Invoices and relations are both keyed by the original bill id as a string, so the parent
        // can match them to the bill.
        invoiceMap.put(String.valueOf(originBill.getLong("id")), invoiceList);
        map.put("invoiceList", invoiceMap);

        map.put("billNoMap", requestJson.get("billNoMap"));

        Map<String, Object> invoiceRelationMap = new HashMap<>(2);

        invoiceRelationMap.put(String.valueOf(originBill.getLong("id")), AbstractBillWorkbenchCustomEvent.relations2ListMap(splitResponseDTO.getRelations()));
        map.put("invoiceRelationMap", invoiceRelationMap);
        // ruleCode is copied from requestJson, not from the rule code set in buildSplitRequestDTO.
        map.put("ruleCode", requestJson.getString("ruleCode"));
        map.put("taxDeviationBillMap", AbstractBillWorkbenchCustomEvent.queryMergeDeviation(originBill));

        // Data is returned to the parent before the view is closed, so the parent receives the
        // split result.
        getView().returnDataToParent(map);
        getView().close();
    }

}
