/*
 * Validates vehicle sales invoices and rejects each one at the first field that breaks a rule.
 * validate walks each data entity, skips imported records already marked issued, and hands the
 * rest to checkVehicleInvoice. That method routes by invoice type: paper vehicle invoices get
 * GBK-measured length checks plus version, seller and device checks, while other types get plain
 * character-length checks. Both paths end in checkAmount for total, tax and rate. Every check
 * reports by throwing MsgException, which validate turns into an error on that entity; the
 * *Message methods instead return the text, so results can be gathered.
 */
package kd.imc.sim.formplugin.vehicle.validator;

import java.math.BigDecimal;
import java.util.Arrays;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.imc.bdm.common.constant.InvoiceType;
import kd.imc.bdm.common.enums.IssueStatusEnum;
import kd.imc.bdm.common.message.constant.ErrorType;
import kd.imc.bdm.common.message.exception.MsgException;
import kd.imc.bdm.common.util.BigDecimalUtil;
import kd.imc.bdm.common.util.GBKUtils;
import kd.imc.sim.common.service.InvoiceCheckService;
import kd.imc.sim.common.utils.ApiVerifyUtil;
import kd.imc.sim.common.utils.DeviceUtil;
import kd.imc.sim.common.utils.MathUtils;
import kd.imc.sim.common.utils.TaxCalcUtil;

/**
 * Platform validator whose checks are public and static, so they can also be called directly on a
 * DynamicObject outside the validation pass.
 */
public class VehicleInvoiceValidator extends AbstractValidator {

    // 校验器
    @Override
    public void validate() {
        // Each entity is checked on its own; because every rule throws, at most one error message
        // is added per entity, for the first rule it fails.
        for (ExtendedDataEntity dataEntity : dataEntities) {
            // 获取业务数据包
            DynamicObject vehicleInvoice = dataEntity.getDataEntity();
            // 来源为导入（3）且开票状态为ok时无需校验
            if ("3".equals(vehicleInvoice.getString("billsource"))
                    && IssueStatusEnum.ok.getCode().equals(vehicleInvoice.getString("issuestatus"))) {
                // Skipped only when both hold: source code "3" and issue status equal to
                // IssueStatusEnum.ok's code; an imported record with any other status is still
                // fully checked.
                continue;
            }
            try {
                checkVehicleInvoice(vehicleInvoice);
            } catch (MsgException e) {
                // Only MsgException is caught; any other runtime exception from the checks leaves
                // the loop and is not turned into an entity error.
                addErrorMessage(dataEntity,e.getErrorMsg());
            }
        }
    }

    /**
     * Shared by validate and direct callers; throws MsgException on the first failure and returns
     * normally when all checks pass. On the electronic path it also writes to the entity, so
     * calling it is not free of side effects.
     */
    public static void checkVehicleInvoice(DynamicObject vehicleInvoice){
        // 发票种类
        String invoiceType = vehicleInvoice.getString("invoicetype");
        // Type is required before routing; a blank type stops here rather than falling into either
        // field set.
        checkNull(invoiceType,ResManager.loadKDString("发票种类", "VehicleInvoiceValidator_41", "imc-sim-formplugin"));
        // Case-insensitive match against the paper vehicle invoice type code; any other non-blank
        // type, including an unknown code, takes the electronic path.
        boolean isGold3VehicleInvoice = InvoiceType.PAPER_VEHICLE_INVOICE.getTypeCode().equalsIgnoreCase(invoiceType);
        if(isGold3VehicleInvoice){
            checkGold3Fields(vehicleInvoice);
        }else{
            checkEleFields(vehicleInvoice);
        }
    }


    /**
     * 电子发票校验字段
     * @param vehicleInvoice
     */
    private static void checkEleFields(DynamicObject vehicleInvoice){
        // 开票类型 0:蓝 1:红
        String issueType = vehicleInvoice.getString("issuetype");
        checkNull(issueType,ResManager.loadKDString("开票类型", "VehicleInvoiceValidator_6", "imc-sim-formplugin"));
        // 车辆识别代号/车架号码
        checkNullAndCharLength(vehicleInvoice.getString("vehicleidcode"),30,ResManager.loadKDString("车辆识别代号/车架号码", "VehicleInvoiceValidator_12", "imc-sim-formplugin"));
        // 厂牌型号
        checkNullAndCharLength(vehicleInvoice.getString("brandmodel"),50,ResManager.loadKDString("厂牌型号", "VehicleInvoiceValidator_8", "imc-sim-formplugin"));
        // 产地
        checkNullAndCharLength(vehicleInvoice.getString("producingarea"),50,ResManager.loadKDString("产地", "VehicleInvoiceValidator_9", "imc-sim-formplugin"));
        // 合格证号
        checkNullAndCharLength(vehicleInvoice.getString("certificatenum"),30,ResManager.loadKDString("合格证号", "VehicleInvoiceValidator_10", "imc-sim-formplugin"));
        // 发动机号
        checkNullAndCharLength(vehicleInvoice.getString("enginenum"),50,ResManager.loadKDString("发动机号", "VehicleInvoiceValidator_11", "imc-sim-formplugin"));
        // 车辆类型
        checkNullAndCharLength(vehicleInvoice.getString("vehicletype"),20,ResManager.loadKDString("车辆类型", "VehicleInvoiceValidator_7", "imc-sim-formplugin"));
        // 生产企业名称
        checkNullAndCharLength(vehicleInvoice.getString("producingname"),100,ResManager.loadKDString("生产企业名称", "VehicleInvoiceValidator_13", "imc-sim-formplugin"));
        // 机动车uuid
        checkNullAndCharLength(vehicleInvoice.getString("uuid"),30,ResManager.loadKDString("机动车uuid", "VehicleInvoiceValidator_39", "imc-sim-formplugin"));
        // 进口证明书号
        checkCharLength(vehicleInvoice.getString("importcertificate"),30,ResManager.loadKDString("进口证明书号", "VehicleInvoiceValidator_24", "imc-sim-formplugin"));
        // 商检单号
        checkCharLength(vehicleInvoice.getString("commodityinspectionnum"),30,ResManager.loadKDString("商检单号", "VehicleInvoiceValidator_25", "imc-sim-formplugin"));
        // 吨位
        checkCharLength(vehicleInvoice.getString("totalton"),10,ResManager.loadKDString("吨位", "VehicleInvoiceValidator_37", "imc-sim-formplugin"));
        // 限乘人数
        checkCharLength(vehicleInvoice.getString("limitepeople"),5,ResManager.loadKDString("限乘人数", "VehicleInvoiceValidator_38", "imc-sim-formplugin"));
        // 完税凭证号码
        checkCharLength(vehicleInvoice.getString("overtaxcode"),30,ResManager.loadKDString("完税凭证号码", "VehicleInvoiceValidator_40", "imc-sim-formplugin"));
        // 购买方名称
        checkNullAndCharLength(vehicleInvoice.getString("buyername"),100,ResManager.loadKDString("购买方名称", "VehicleInvoiceValidator_2", "imc-sim-formplugin"));
        // 纳税人识别号
        checkCharLength(vehicleInvoice.getString("buyertaxno"),20,ResManager.loadKDString("纳税人识别号/统一社会信用代码/身份证号码", "VehicleInvoiceValidator_42", "imc-sim-formplugin"));
        // 开票人
        checkCharLength(vehicleInvoice.getString("drawer"),16,ResManager.loadKDString("开票人", "VehicleInvoiceValidator_21", "imc-sim-formplugin"));
        // 税收分类编码
        checkNullAndCharLength(vehicleInvoice.getString("goodscode"),19,ResManager.loadKDString("税收分类编码", "VehicleInvoiceValidator_22", "imc-sim-formplugin"));
        // 优惠政策类型
        checkNull(vehicleInvoice.getString("taxpremark"),ResManager.loadKDString("优惠政策类型", "VehicleInvoiceValidator_23", "imc-sim-formplugin"));
        // The total is read here and again inside checkAmount; this test runs first, so a total
        // that BigDecimalUtil.greaterZero rejects gets the blue-only message rather than
        // checkAmount's zero or sign messages.
        BigDecimal totalAmount = vehicleInvoice.getBigDecimal("totalamount");
        // 小于等于0 不让开具
        if (!BigDecimalUtil.greaterZero(totalAmount)) {
            throw new MsgException(ResManager.loadKDString("机动车发票（数电纸票）暂只支持开具蓝字发票","VehicleInvoiceValidator_44","imc-sim-formplugin"));
        }
        // Same total, tax and rate rules as the paper path; the two paths differ only in the field
        // checks above. Once this passes, version is cleared on the entity, so a value left from
        // the paper form, where checkGold3Fields requires it, is not kept.
        checkAmount(vehicleInvoice, issueType);
        // 清空版本号
        vehicleInvoice.set("version",null);
    }

    /**
     * 金三发票校验字段
     * @param vehicleInvoice
     */
    private static void checkGold3Fields(DynamicObject vehicleInvoice){
        // 0:旧版
        String version = vehicleInvoice.getString("version");
        // Version is required only on this path; the electronic path clears it instead.
        checkNull(version, ResManager.loadKDString("版本号","VehicleInvoiceValidator_1", "imc-sim-formplugin"));
        // Only the exact string "0" counts as old; any other non-blank version is treated as the
        // newer layout, which changes the buyer tax number label and drops the buyer card number
        // rule.
        boolean isOldVersion = "0".equals(version);
        // 购买方名称
        checkNullAndLength(vehicleInvoice.getString("buyername"), 100, ResManager.loadKDString("购买方名称", "VehicleInvoiceValidator_2", "imc-sim-formplugin"));
        // 购买方纳税人识别号
        checkNullAndLength(vehicleInvoice.getString("buyertaxno"), 20, isOldVersion ? ResManager.loadKDString("购买方纳税人识别号", "VehicleInvoiceValidator_3", "imc-sim-formplugin") : ResManager.loadKDString("纳税人识别号/统一社会信用代码/身份证号码", "VehicleInvoiceValidator_4", "imc-sim-formplugin"));
        // Buyer card number is required and limited to 22 only for the old version; for other
        // versions it is not checked at all.
        if(isOldVersion){
            // 旧版本时必录
            checkNullAndLength(vehicleInvoice.getString("buyercardno"), 22, ResManager.loadKDString("版本号为旧版时，身份证号码/组织机构代码", "VehicleInvoiceValidator_5", "imc-sim-formplugin"));
        }
        // 开票类型0：蓝字发票 1：红字发票
        String issueType = vehicleInvoice.getString("issuetype");
        // Issue type is checked after the buyer fields, so a record missing several fields reports
        // the buyer error first; the order of calls here decides which message the user sees.
        checkNull(issueType, ResManager.loadKDString("开票类型", "VehicleInvoiceValidator_6", "imc-sim-formplugin"));
        // 车辆类型
        checkNullAndLength(vehicleInvoice.getString("vehicletype"), 40, ResManager.loadKDString("车辆类型", "VehicleInvoiceValidator_7", "imc-sim-formplugin"));
        // 厂牌型号
        checkNullAndLength(vehicleInvoice.getString("brandmodel"), 60, ResManager.loadKDString("厂牌型号", "VehicleInvoiceValidator_8", "imc-sim-formplugin"));
        // 产地
        checkNullAndLength(vehicleInvoice.getString("producingarea"), 32, ResManager.loadKDString("产地", "VehicleInvoiceValidator_9", "imc-sim-formplugin"));
        // 合格证号
        checkNullAndLength(vehicleInvoice.getString("certificatenum"), 50, ResManager.loadKDString("合格证号", "VehicleInvoiceValidator_10", "imc-sim-formplugin"));
        // 发动机号
        checkNullAndLength(vehicleInvoice.getString("enginenum"), 60, ResManager.loadKDString("发动机号", "VehicleInvoiceValidator_11", "imc-sim-formplugin"));
        // 车辆识别代号/车架号码
        checkNullAndLength(vehicleInvoice.getString("vehicleidcode"), 23, ResManager.loadKDString("车辆识别代号/车架号码", "VehicleInvoiceValidator_12", "imc-sim-formplugin"));
        // 生产企业名称
        checkNullAndLength(vehicleInvoice.getString("producingname"), 40, ResManager.loadKDString("生产企业名称", "VehicleInvoiceValidator_13", "imc-sim-formplugin"));
        // 销方名称
        checkNullAndLength(vehicleInvoice.getString("salername"), 100, ResManager.loadKDString("销方名称", "VehicleInvoiceValidator_19", "imc-sim-formplugin"));
        // 销方税号
        checkNullAndLength(vehicleInvoice.getString("salertaxno"), 20, ResManager.loadKDString("销方税号", "VehicleInvoiceValidator_20", "imc-sim-formplugin"));
        // 开票人
        checkNullAndLength(vehicleInvoice.getString("drawer"), 10, ResManager.loadKDString("开票人", "VehicleInvoiceValidator_21", "imc-sim-formplugin"));
        // 税收分类编码
        checkNullAndLength(vehicleInvoice.getString("goodscode"), 19, ResManager.loadKDString("税收分类编码", "VehicleInvoiceValidator_22", "imc-sim-formplugin"));
        // 优惠政策类型
        String taxPremark = vehicleInvoice.getString("taxpremark");
        checkNull(taxPremark,ResManager.loadKDString("优惠政策类型", "VehicleInvoiceValidator_23", "imc-sim-formplugin"));
        // 进口证明书号
        checkLength(vehicleInvoice.getString("importcertificate"),36,ResManager.loadKDString("进口证明书号", "VehicleInvoiceValidator_24", "imc-sim-formplugin"));
        // 商检单号
        checkLength(vehicleInvoice.getString("commodityinspectionnum"),32,ResManager.loadKDString("商检单号", "VehicleInvoiceValidator_25", "imc-sim-formplugin"));
        // Amounts are checked before the device, so a wrong tax figure is reported even when the
        // device number is also missing.
        checkAmount(vehicleInvoice, issueType);
        // 设备编号
        String jqbh = vehicleInvoice.getString("jqbh");
        checkNull(jqbh, ResManager.loadKDString("设备编号", "VehicleInvoiceValidator_28", "imc-sim-formplugin"));
        // The device type is derived from the device number by DeviceUtil; only "2" and "3" are
        // accepted, and anything else, including a null result, ends validation with the message
        // below.
        String equipmentType = DeviceUtil.getDevType(vehicleInvoice.getString("jqbh"));
        // 设备类型须为2或3
        if (!"2".equals(equipmentType) && !"3".equals(equipmentType)) {
            throw new MsgException(ErrorType.EMPTY_PARAM.getCode(), ResManager.loadKDString("仅支持金税盘开具机动车销售统一发票。", "VehicleInvoiceValidator_29", "imc-sim-formplugin"));
        }

    }


    /**
     * 校验价税合计、税额与税率
     * @param vehicleInvoice
     * @param issueType
     */
    private static void checkAmount(DynamicObject vehicleInvoice, String issueType) {

        // 价税合计
        BigDecimal totalAmount = vehicleInvoice.getBigDecimal("totalamount");
        // MathUtils.isNullOrZero is applied to both total and tax, so a missing value and zero
        // give the same message; negative values pass here and are judged by the sign rules at the
        // end.
        if (MathUtils.isNullOrZero(totalAmount)) {
            throw new MsgException(ErrorType.EMPTY_PARAM.getCode(), ResManager.loadKDString("价税合计不能为0", "VehicleInvoiceValidator_14", "imc-sim-formplugin"));
        }
        // 税额
        BigDecimal totalTax = vehicleInvoice.getBigDecimal("totaltax");
        if (MathUtils.isNullOrZero(totalTax)) {
            throw new MsgException(ErrorType.EMPTY_PARAM.getCode(), ResManager.loadKDString("税额不能为0", "VehicleInvoiceValidator_15", "imc-sim-formplugin"));
        }
        // 税率
        String taxRate = vehicleInvoice.getString("taxrate");
        // taxrate stays a string throughout: both the list lookup and TaxCalcUtil receive the
        // text, not a parsed number.
        checkNull(taxRate, ResManager.loadKDString("税率", "VehicleInvoiceValidator_16", "imc-sim-formplugin"));
        // 如果税率不合法  抛出异常
        if (!Arrays.asList(ApiVerifyUtil.getFloatTaxRate()).contains(taxRate)) {
            // Membership is an exact string comparison against ApiVerifyUtil.getFloatTaxRate(), so
            // the same number written differently, for example with extra trailing zeros, is
            // rejected unless that exact text is in the list.
            throw new MsgException(ErrorType.EMPTY_PARAM.getCode(), ResManager.loadKDString("税率不合法", "VehicleInvoiceValidator_17", "imc-sim-formplugin"));
        }
        // 校验税额是否正确
        BigDecimal calcTax = TaxCalcUtil.calTax(totalAmount, BigDecimal.ZERO, vehicleInvoice.getString("taxrate"), true);
        // Tax is recomputed from the total by TaxCalcUtil.calTax (zero as the second argument,
        // true as the last) and compared with compareTo, which ignores scale: 1.5 and 1.50 match,
        // 1.50 and 1.51 do not. There is no tolerance.
        if (calcTax.compareTo(totalTax) != 0) {
            // The computed tax is printed as returned, while the supplied tax is shown rounded
            // half-up to two places, so a supplied 1.505 appears as 1.51.
            throw new MsgException(String.format(ResManager.loadKDString("税额错误，实际税额%1$s,传入税额%2$s", "VehicleInvoiceValidator_33", "imc-sim-formplugin"), calcTax.toString(), totalTax.setScale(2, BigDecimal.ROUND_HALF_UP).toString()));
        }
        //蓝票不可有负数  红票不可有正数
        if (issueType.equals("0") && totalAmount.compareTo(BigDecimal.ZERO) < 0) {
            // Sign rules run after the tax comparison, so a mismatched tax is reported before a
            // wrong sign.
            throw new MsgException(ResManager.loadKDString("开票类型为蓝票时，合计金额不能小于0", "VehicleInvoiceValidator_26", "imc-sim-formplugin"));
        }
        // Any issue type other than "0" or "1" skips both sign rules; both callers have already
        // checked that issueType is not blank, so these equals calls do not see null.
        if (issueType.equals("1") && totalAmount.compareTo(BigDecimal.ZERO) > 0) {
            throw new MsgException(ResManager.loadKDString("开票类型为红票时，合计金额不能大于0", "VehicleInvoiceValidator_27", "imc-sim-formplugin"));
        }
    }

    /**
     * 汉字1个字符长度,长度校验
     * @param val 待校验值
     * @param length 最大长度
     * @param description 描述
     */
    public static void checkCharLength(String val, int length, String description){
        // Counts String.length, so each Chinese character, letter or digit counts as one: with
        // limit 5, "汉字ABC" (length 5) passes and "汉字ABCD" (6) fails. Unlike checkLength there is
        // no blank shortcut; an empty string passes because its length is 0.
        if(val.length() > length){
            throw new MsgException( String.format(ResManager.loadKDString("%1$s长度不能超过%2$s（一个汉字1个字符长度）", "VehicleInvoiceValidator_43", "imc-sim-formplugin"), description, length));
        }
    }

    /**
     * Blank is rejected first, so the length message only appears for non-blank values.
     */
    public static void checkNullAndCharLength(String val,int length,String description){
        checkNull(val,description);
        checkCharLength(val,length,description);
    }

    public static void checkNullAndLength(String val, int length, String description){
        checkNull(val,description);
        checkLength(val,length,description);
    }

    /**
     * Uses StringUtils.isBlank, so any value that method treats as blank is reported as missing,
     * with the description filling the %s slot.
     */
    public static void checkNull(String val, String description) {
        if (StringUtils.isBlank(val)) {
            throw new MsgException(String.format(ResManager.loadKDString("%s不能为空", "VehicleInvoiceValidator_34", "imc-sim-formplugin"), description));
        }
    }

    /**
     * Optional-field variant: blank values return without a length check. Length comes from
     * GBKUtils.getGBKLength rather than String.length, so the same text can count differently here
     * than in checkCharLength; the message fills InvoiceCheckService.GBK_LEN_ERR_MSG_TEMPLATE with
     * description, then limit.
     */
    public static void checkLength(String val, int length, String description) {
        if (StringUtils.isBlank(val)) return;
        if (GBKUtils.getGBKLength(val) > length) {
            throw new MsgException(String.format(InvoiceCheckService.GBK_LEN_ERR_MSG_TEMPLATE,description,length));
        }
    }

    /**
     * Non-throwing counterpart of checkNullAndLength. Because checkLengthMessage returns "" for
     * blank input, a blank value yields only the empty-value text, and a non-blank value yields
     * either "" or the length text ending in ";".
     */
    public static String checkNullAndLengthMessage(String val,int length, String description){
        return checkNullMessage(val,description) + checkLengthMessage(val,length,description);
    }

    /**
     * Returns "" when the value is present, so results can be appended; unlike the length message,
     * this text carries no trailing ";".
     */
    public static String checkNullMessage(String val,String description){
        if (StringUtils.isBlank(val)) {
            return String.format(ResManager.loadKDString("%s不能为空", "VehicleInvoiceValidator_34", "imc-sim-formplugin"),description);
        }
        return "";
    }

    public static String checkLengthMessage(String val,int length, String description){
        if (StringUtils.isBlank(val)) return "";
        if (GBKUtils.getGBKLength(val) > length) {
            // The trailing ";" separates this message when several results are joined into one
            // string.
            return String.format(InvoiceCheckService.GBK_LEN_ERR_MSG_TEMPLATE,description,length) + ";";
        }
        return "";
    }

    /**
     * Combines presence and numeric checks: blank gives the empty-value text, a non-blank value
     * that BigDecimalUtil.isNumber rejects gives the numeric-type text, and anything else gives
     * "". At most one of the two messages is returned.
     */
    public static String checkIsNumberMessage(String val,String description){
        if (StringUtils.isBlank(val)) {
            return String.format(ResManager.loadKDString("%s不能为空", "VehicleInvoiceValidator_34", "imc-sim-formplugin"),description);
        }
        if(!BigDecimalUtil.isNumber(val)){
            return String.format(ResManager.loadKDString("%s必须为数值类型", "VehicleInvoiceValidator_35", "imc-sim-formplugin"),description);
        }
        return "";
    }

}
