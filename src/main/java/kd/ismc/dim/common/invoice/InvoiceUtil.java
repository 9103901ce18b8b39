/*
 * Static helpers for invoice handling: they map type codes to enum values, normalise goods codes,
 * decimals and dates, read retry and busy settings and on/off switches, load an invoice by order
 * number, and build the PdfCreateInfo used for PDF generation. Retry and busy values go through
 * getConfigValue. It reads a cached JSON map of all "retry_config" parameters and, on a miss,
 * reloads them from dim_param_config and caches them for a day. Each on/off switch reads one
 * IsmcConfigUtil map and is on only when its value is "1", ignoring case. getPdfCreateInfo
 * combines invoice fields with isPaperInvoice and isUseNewTemplate into one PdfCreateInfo.
 */
package kd.ismc.dim.common.invoice;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.ImmutableSet;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.ismc.dim.common.constant.InvoiceType;
import kd.ismc.dim.common.message.exception.MsgException;
import kd.ismc.dim.common.model.InvoiceTypeEnum;
import kd.ismc.dim.common.model.PdfCreateInfo;
import kd.ismc.dim.common.util.CacheHelper;
import kd.ismc.dim.common.util.IsmcConfigUtil;
import kd.ismc.dim.common.util.PropertieUtil;

public class InvoiceUtil {

    /**
     * Cache key under which getConfigValue stores the whole retry parameter map, and also the
     * config_type value it queries on a cache miss.
     */
    private static final String RETRY_CONFIG_TYPE = "retry_config";

    private static final String RETRY_NUM = "retry_num";

    private static final String RETRY_BUSY_TIME = "retry_busy_time";

    private static final Log LOGGER = LogFactory.getLog(InvoiceUtil.class
    );


    /**
     * Compares the exact string against four literals; anything else, including null or empty,
     * yields UNKNOWN_TYPE. For example "004" gives PAPERY_SPECIAL, while "4" gives UNKNOWN_TYPE
     * because there is no trimming or numeric parsing.
     */
    public static InvoiceTypeEnum getInvoiceType(String invoiceTypeCode) {
        if (StringUtils.isEmpty(invoiceTypeCode)) {
            return InvoiceTypeEnum.UNKNOWN_TYPE;
        }
        if ("026".compareTo(invoiceTypeCode) == 0) {
            return InvoiceTypeEnum.ELECTRONIC_NORMAL;
        } else if ("028".compareTo(invoiceTypeCode) == 0) {
            return InvoiceTypeEnum.ELECTRONIC_SPECIAL;
        } else if ("004".compareTo(invoiceTypeCode) == 0) {
            return InvoiceTypeEnum.PAPERY_SPECIAL;
        } else if ("007".compareTo(invoiceTypeCode) == 0) {
            return InvoiceTypeEnum.PAPERY_NORMAL;
        } else {
            return InvoiceTypeEnum.UNKNOWN_TYPE;
        }
    }

    /**
     * Right-pads with '0' to 19 characters, so "1010101" becomes "1010101000000000000"; rightPad
     * returns codes of 19 or more characters unchanged, and null or empty input gives "".
     */
    public static String paddingGoodscode(String code) {
        if (StringUtils.isEmpty(code)) {
            return "";
        }
        return org.apache.commons.lang.StringUtils.rightPad(code, 19, '0');
    }

    /**
     * Null or empty counts as zero; BigDecimal.compareTo ignores scale, so "0.00" is also zero; a
     * non-numeric string makes the constructor throw NumberFormatException.
     */
    public static boolean isStrValEqualZero(String strDecimal) {
        if (StringUtils.isEmpty(strDecimal)) {
            return true;
        }
        BigDecimal dec = new BigDecimal(strDecimal);
        return dec.compareTo(BigDecimal.ZERO) == 0;
    }

    /**
     * Only strings containing a '-' change: every dash is removed and the first eight characters
     * are kept, so a value shaped like yyyy-MM-dd HH:mm:ss becomes yyyyMMdd.
     */
    public static String transDateFormate(String date) {
        if (StringUtils.isEmpty(date)) {
            return date;
        }
        int index = date.indexOf('-');
        if (index == -1) {
            return date;
        }
        return date.replaceAll("-", "").substring(0, 8);
    }

    /**
     * Reads the first dim_param_config row whose config_key is "retry_time" and parses it,
     * defaulting to 5 when there is no row; unlike getRetryNum it bypasses the cache and lets a
     * parse failure propagate.
     */
    public static int getRetryTimes() {
        DynamicObject[] array = BusinessDataServiceHelper.load("dim_param_config",
                "config_value"
                , new QFilter("config_key", "=", "retry_time").toArray());
        if (array.length == 0) {
            return 5;
        }
        String retryTime = array[0].getString("config_value");
        return Integer.parseInt(retryTime);
    }

    /**
     * Falls back to 500 both when "retry_num" is absent and when lookup or parsing throws; the
     * exception is logged, not rethrown.
     */
    public static int getRetryNum() {
        try {
            Integer retryValue = getConfigValue(RETRY_NUM);
            if(retryValue==null){
                return 500;
            }
            return retryValue;
        } catch (Exception e) {
            LOGGER.error("getRetryInfoError:" + e.getMessage(), e);
        }
        return 500;
    }

    /**
     * Passes the configured busy time as the third argument of CacheHelper.put on key
     * "DimConsumerBusy", the same position getConfigValue uses for its one-day lifetime; a value
     * of 0 or less skips the put.
     */
    public static void consumeBusy() {
        int busyTime = getBusyTime();
        if (busyTime > 0) {
            CacheHelper.put("DimConsumerBusy", "id", busyTime);
        }
    }

    /**
     * The configured busy time acts here only as a switch: a configured 0 disables marking, and
     * otherwise the caller's time is used, provided it is positive.
     */
    public static void consumeBusy(int time) {
        int busyTime = getBusyTime();
        if (0 != busyTime) {
            if (time > 0) {
                CacheHelper.put("DimConsumerBusy", "id", time);
            }
        }
    }

    /**
     * Defaults to 1 when "retry_busy_time" is unset or its lookup throws.
     */
    private static int getBusyTime() {
        try {
            Integer busyValue = getConfigValue(RETRY_BUSY_TIME);
            if(busyValue==null){
                return 1;
            }
            return busyValue;
        } catch (Exception e) {
            LOGGER.error("getRetryInfoError:" + e.getMessage(), e);
        }
        return 1;
    }

    /**
     * The flag is true only for "1" in any case; a missing key gives null and therefore false.
     */
    public static boolean isMockBwServer() {
        Map<String, String> dimImcConfig = IsmcConfigUtil.getValue("dim_mock_config");
        String mockBwConfig = dimImcConfig.get("mock_bw_server");
        return "1".equalsIgnoreCase(mockBwConfig);
    }

    /**
     * Reads a config group and a key that share the same name.
     */
    public static boolean isTrusteeWeCreate() {
        Map<String, String> dimImcConfig = IsmcConfigUtil.getValue("isTrusteeWeCreate");
        String mockBwConfig = dimImcConfig.get("isTrusteeWeCreate");
        return "1".equalsIgnoreCase(mockBwConfig);
    }

    public static boolean isDownloadJpg() {
        Map<String, String> dimImcConfig = IsmcConfigUtil.getValue("dim_pdf_config");
        String downloadJpg = dimImcConfig.get("dim_download_jpg");
        return "1".equalsIgnoreCase(downloadJpg);
    }

    public static boolean isProxyDownloadOfd() {
        Map<String, String> dimImcConfig = IsmcConfigUtil.getValue("dim_imc_config");
        String proxyDownload = dimImcConfig.get("dim_proxy_download_ofd");
        return "1".equalsIgnoreCase(proxyDownload);
    }

    public static boolean isSignS3Together() {
        Map<String, String> dimImcConfig = IsmcConfigUtil.getValue("dim_pdf_config");
        String sealS3 = dimImcConfig.get("dim_seal_s3");
        return "1".equalsIgnoreCase(sealS3);
    }

    /**
     * Loads every property of iim_vat_invoice rows whose orderno matches and returns the first; a
     * null or empty result raises MsgException naming the order number.
     */
    public static DynamicObject getInvoiceByOrderNo(String orderNo) {
        QFilter allFilter = new QFilter("orderno", "=", orderNo);
        DynamicObject[] array = BusinessDataServiceHelper.load("iim_vat_invoice",
                PropertieUtil.getAllPropertiesSplitByComma("iim_vat_invoice", true),
                allFilter.toArray());
        if (null == array || array.length == 0) {
            throw new MsgException(String.format("流水号：%s对应的发票数据未找到", orderNo));
        }
        return array[0];
    }

    /**
     * Turns the not-found MsgException into a null return, logging the order number at info level;
     * other exceptions still propagate.
     */
    public static DynamicObject getInvoiceByOrderOrNull(String orderNo) {
        try {
            return getInvoiceByOrderNo(orderNo);
        } catch (MsgException e) {
            LOGGER.info(String.format("%s:数据不存在,插入新数据", orderNo));
        }
        return null;
    }

    /**
     * A non-blank cached value for the key is parsed and returned directly. Otherwise every
     * retry_config row is loaded, the full map is re-cached for 86400 seconds (24*60*60), and the
     * matching value is returned, or null if no row has the key. Because a key missing from the
     * rows is never cached, each call for it reaches the database.
     */
    private static Integer getConfigValue(String config_key){
        String  cacheStr = CacheHelper.get(RETRY_CONFIG_TYPE);
        if(StringUtils.isNotBlank(cacheStr)){
            JSONObject cacheJSON = JSONObject.parseObject(cacheStr);
            String  cacheValue = cacheJSON.getString(config_key);
            if(StringUtils.isNotBlank(cacheValue)){
                return Integer.parseInt(cacheValue);
            }
        }
        QFilter filter = new QFilter("config_type", "=", RETRY_CONFIG_TYPE);
        DynamicObject[] array = BusinessDataServiceHelper.load("dim_param_config", "config_key,config_value"
                , filter.toArray());
        HashMap<String, String> param = new HashMap<>();
        Integer result = null;
        for(DynamicObject config: array){
            param.put(config.getString("config_key"),config.getString("config_value"));
            // If several rows share the key, the last one loaded wins for both the cached map and
            // the result.
            if(config_key.equals(config.getString("config_key"))){
              result = Integer.parseInt(config.getString("config_value"));
            }
        }
        CacheHelper.put(RETRY_CONFIG_TYPE, JSONObject.toJSONString(param),24 * 60 * 60);
        return result;

    }

    /**
     * Built anew on each call from three InvoiceType codes; isPaperInvoice tests membership
     * against it.
     */
    public static Set<String> getPaperInvoiceType(){
        return ImmutableSet.of(
                InvoiceType.PAPER_SPECIAL_INVOICE.getTypeCode(),
                InvoiceType.PAPER_VOLUME_INVOICE.getTypeCode(),
                InvoiceType.PAPER_NOMAL_INVOICE.getTypeCode());
    }

    public static boolean isPaperInvoice(String invoiceType){
        return getPaperInvoiceType().contains(invoiceType);
    }

    /**
     * Holds the paper special and electrical special type codes; isSpecialInvoice tests membership
     * against it.
     */
    public static Set<String> getSpecialInvoiceType(){
        return ImmutableSet.of(
                InvoiceType.PAPER_SPECIAL_INVOICE.getTypeCode(),
                InvoiceType.ELECTRICAL_SPECIAL_INVOICE.getTypeCode());
    }

    public static boolean isSpecialInvoice(String invoiceType){
        return getSpecialInvoiceType().contains(invoiceType);
    }

    public static boolean useFastFail() {
        Map<String, String> dimImcConfig = IsmcConfigUtil.getValue("dim_imc_config");
        String proxyDownload = dimImcConfig.get("dim_fast_fail");
        return "1".equalsIgnoreCase(proxyDownload);
    }

    public static boolean useSmartMode() {
        Map<String, String> dimImcConfig = IsmcConfigUtil.getValue("dim_imc_config");
        String proxyDownload = dimImcConfig.get("dim_smart_mode");
        return "1".equalsIgnoreCase(proxyDownload);
    }

    public static boolean isNewConvertImage() {
        Map<String, String> dimImcConfig = IsmcConfigUtil.getValue("dim_imc_config");
        String newCreateImageConfig = dimImcConfig.get("dim_create_jpg");
        return "1".equalsIgnoreCase(newCreateImageConfig);
    }

    /**
     * Specialtype "02" selects the buyer tax number and otherwise the seller's; that number,
     * paired with jqbh, decides the template. Issuesource "3" sets the virtual-ukey flag,
     * otherwise it keeps its default false.
     */
    public static PdfCreateInfo getPdfCreateInfo(DynamicObject invoice){
        PdfCreateInfo pdfInfo = PdfCreateInfo.getInfo();
        String specialType = invoice.getString("specialtype");
        String jqbh = invoice.getString("jqbh");
        String taxNo;
        if("02".equals(specialType)){
            pdfInfo.setSGInvoice(true);
            taxNo = invoice.getString("buyertaxno");
        }else{
            pdfInfo.setSGInvoice(false);
            taxNo = invoice.getString("salertaxno");
        }
        pdfInfo.setUseNewTempalte(isUseNewTemplate(taxNo,jqbh));
        String issueSource = invoice.getString("issuesource");
        if("3".equalsIgnoreCase(issueSource)){
            pdfInfo.setVirtualUkey(true);
        }
        pdfInfo.setPaperInvoice(isPaperInvoice(invoice.getString("invoicetype")));
        // When volumeInvoiceCreate is "1", type "025" overrides the paper flag set just above to
        // false, status "6" also sets the cancel-label flag, and the code-and-number string is
        // built as invoicecode, "-", invoiceno.
        if("1".equals(IsmcConfigUtil.getValue("volumeInvoiceCreate","volumeInvoiceCreate"))){
            if("025".equals(invoice.getString("invoicetype"))){
                pdfInfo.setPaperInvoice(false);
                if("6".equals(invoice.getString("invoicestatus"))){
                    pdfInfo.setAddCancelLable(true);
                }
                pdfInfo.setInvoiceCodeAndNo(invoice.getString("invoicecode")+"-"+invoice.getString("invoiceno"));
            }
        }
        pdfInfo.setOrderNo(invoice.getString("orderno"));
        pdfInfo.setInvoice(invoice);
        pdfInfo.setIssueSource(issueSource);
        pdfInfo.setInvoiceTypeCode(invoice.getString("invoicetype"));
        pdfInfo.setInventoryMark("1".equalsIgnoreCase(invoice.getString("inventorymark")));
        return pdfInfo;
    }

    /**
     * The taxNo+jqbh key takes priority: a non-blank combined value alone decides, so "1" there
     * returns false even if the taxNo entry is "2". Only "2" selects the new template, and a null
     * taxNo or jqbh makes concat throw.
     */
    public static boolean isUseNewTemplate(String taxNo,String jqbh){
        Map<String, String> dimImcConfig = IsmcConfigUtil.getValue("dim_pdf_template_config");
        String concatKey = taxNo.concat(jqbh);
        String dim_pdf_template_config = dimImcConfig.get(concatKey);
        if(StringUtils.isNotBlank(dim_pdf_template_config)){
            return "2".equalsIgnoreCase(dim_pdf_template_config);
        }
        String taxNoConfig = dimImcConfig.get(taxNo);
        return "2".equalsIgnoreCase(taxNoConfig);

    }

}
