package kd.imc.sim.formplugin.bill.originalbill;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.imc.bdm.common.constant.InvoiceType;
import kd.imc.bdm.common.constant.table.GoodsInfoConstant;
import kd.imc.bdm.common.helper.ExcelHelper;
import kd.imc.bdm.common.model.FileField;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.bdm.common.util.TaxUtils;
import kd.imc.sim.common.enums.SeatClassTypeEnum;
import kd.imc.sim.common.enums.TransportTypeEnum;
import kd.imc.sim.common.enums.TravelerCardTypeEnum;
import kd.imc.sim.common.helper.BillValidaterHelper;
import kd.imc.sim.common.service.InvoiceAllESpecialCheckService;
import kd.imc.sim.untrans.SimFormPluginConstellationUntrans;

import org.apache.commons.collections.CollectionUtils;
import org.apache.poi.ss.usermodel.Row;

public class OriginalBillImportPlugin extends AbstractOriginalBillImportPlugin implements SimFormPluginConstellationUntrans {



    /**
     * 全电旅客运输校验（必填信息校验、行数校验等）
     *
     * @param fieldMap 导入字段对应表字段
     */
    private boolean checkAllEleTraveler(Row row, Map<String, Object> originalBillMap, DynamicObject billObject, Map<String, FileField> extraFieldMap, Map<String, String> errMap,Map<String, FileField> fieldMap) {
        boolean checkFlag = true;
        // 出行人判断
        List<Map<String, Object>> travelerList = (List<Map<String, Object>>)originalBillMap.get("travelers");
        if (CollectionUtils.isEmpty(travelerList)) {
            checkFlag = false;
        } else {
            DynamicObjectCollection itemObjectCollection = billObject.getDynamicObjectCollection("sim_original_bill_item");
            int count = BillValidaterHelper.countItemNumMethod(itemObjectCollection, null);
            if (count > 1) {
                checkFlag = false;
                String errorMsg = ResManager.loadKDString("旅客运输只支持一行商品明细","BillValidaterHelper_129", "imc-sim-service");
                ExcelHelper.setErrorMessage(row, extraFieldMap.get("billno"), errorMsg, errMap);
            }

        }
        // 其他必填信息及格式校验
        for (Map<String, Object> travelerMap : travelerList) {
            // 出行人
            if (checkMapValueNull(travelerMap, "traveler")) {
                checkFlag = false;
                ExcelHelper.setErrorMessage(row,extraFieldMap.get("traveler"), ResManager.loadKDString("出行人不能为空","OriginalBillImportPlugin_269", "imc-sim-formplugin"),errMap);
            }
            // 出行人证件类型
            if (checkMapValueNull(travelerMap, "travelercardtype")) {
                checkFlag = false;
                ExcelHelper.setErrorMessage(row,extraFieldMap.get("travelercardtype"), ResManager.loadKDString("出行人证件类型不能为空","OriginalBillImportPlugin_270", "imc-sim-formplugin"),errMap);
            }
            // 出行人证件号码
            if (checkMapValueNull(travelerMap, "travelercardno")) {
                checkFlag = false;
                ExcelHelper.setErrorMessage(row,extraFieldMap.get("travelercardno"), ResManager.loadKDString("出行人证件号码不能为空","OriginalBillImportPlugin_271", "imc-sim-formplugin"),errMap);
            }
            // 出行日期
            if (checkMapValueNull(travelerMap, "traveldate")) {
                checkFlag = false;
                ExcelHelper.setErrorMessage(row,extraFieldMap.get("traveldate"), ResManager.loadKDString("出行日期不能为空","OriginalBillImportPlugin_272", "imc-sim-formplugin"),errMap);
             }
            // 出发地
            if (checkMapValueNull(travelerMap, "travelerstartplace")) {
                checkFlag = false;
                ExcelHelper.setErrorMessage(row,extraFieldMap.get("travelerstartplace"), ResManager.loadKDString("出发地不能为空","OriginalBillImportPlugin_273", "imc-sim-formplugin"),errMap);
            }
            // 到达地
            if (checkMapValueNull(travelerMap,  "travelerendplace")) {
                checkFlag = false;
                ExcelHelper.setErrorMessage(row,extraFieldMap.get("travelerendplace"), ResManager.loadKDString("到达地不能为空","OriginalBillImportPlugin_211", "imc-sim-formplugin"),errMap);
            }
            // 交通工具类型
            if (checkMapValueNull(travelerMap, "travelertransporttype")) {
                checkFlag = false;
                ExcelHelper.setErrorMessage(row,extraFieldMap.get("travelertransporttype"), ResManager.loadKDString("交通工具类型不能为空","OriginalBillImportPlugin_274", "imc-sim-formplugin"),errMap);
            } else {
                // 交通工具类型校验取值
                String transportType = (String) travelerMap.get("travelertransporttype");
                List<String> list = TransportTypeEnum.getTransportDescList();
                if (!list.contains(transportType)) {
                    checkFlag = false;
                    ExcelHelper.setErrorMessage(row,extraFieldMap.get("travelertransporttype"), ResManager.loadKDString("交通工具类型应该是飞机、火车、长途汽车、公共交通、出租车、汽车、船舶、其他中的一种","OriginalBillImportPlugin_275", "imc-sim-formplugin"),errMap);
                }

                // 等级（仅交通工具类型为飞机、火车和船舶时）
                if (TransportTypeEnum.FLIGHT.getDesc().equals(transportType) || TransportTypeEnum.TRAIN.getDesc().equals(transportType) || TransportTypeEnum.SHIP.getDesc().equals(transportType)) {
                    if (checkMapValueNull(travelerMap, "travelerseatclass")) {
                        checkFlag = false;
                        ExcelHelper.setErrorMessage(row,extraFieldMap.get("travelerseatclass"), ResManager.loadKDString("等级不能为空","OriginalBillImportPlugin_276", "imc-sim-formplugin"),errMap);

                    } else {
                        String seatClass = (String) travelerMap.get("travelerseatclass");
                        List<String> seatClassList = SeatClassTypeEnum.getSeatClassNameByDesc(transportType);
                        if (!seatClassList.contains(seatClass)) {
                            checkFlag = false;
                            ExcelHelper.setErrorMessage(row,extraFieldMap.get("travelerseatclass"), ResManager.loadKDString("交通工具类与座位等级两者不匹配","OriginalBillImportPlugin_277", "imc-sim-formplugin"),errMap);
                        }
                    }
                }
            }

        }

        // 全电导入处理证件类型和交通工具类型
        if (checkFlag) {
            dealFormatTravelerDataMethod(billObject);
        }

        return checkFlag;

    }

    /**
     * 处理交通工具类型和证件类型
     */
    private void dealFormatTravelerDataMethod(DynamicObject billObject) {
        DynamicObjectCollection travelerCollection = billObject.getDynamicObjectCollection("travelers");
        for (DynamicObject travelerObject : travelerCollection) {
            String travelerCardType = travelerObject.getString("travelercardtype");
            travelerObject.set("travelercardtype", TravelerCardTypeEnum.getCodeByDesc(travelerCardType));
            String transportType = travelerObject.getString("travelertransporttype");
            travelerObject.set("travelertransporttype", TransportTypeEnum.getCodeByDesc(transportType));
        }
    }


    /**
     * 校验自产农产品销售发票的发票类型、优惠政策标识、优惠政策内容及税率
     */
    private boolean checkFarmProduceSale(Map<String, Object> originalBill, Map<String, FileField> fieldMap, Map<String, String> errMap, List<Map<String, Object>> itemList) {
        String invoiceType = (String) originalBill.get("invoicetype");
        boolean isSuccess = true;
        if (!InvoiceType.ALL_E_NORMAL.getTypeCode().equals(invoiceType)) {
            isSuccess = false;
            Row invoiceRow = (Row) originalBill.get("row");
            ExcelHelper.setErrorMessage(invoiceRow, fieldMap.get("invoicetype"),
                    ResManager.loadKDString("该发票类型不支持自产农产品收购发票", "OriginalBillImportPlugin_309", "imc-sim-formplugin"),errMap);
        }
        if (itemList == null || itemList.isEmpty()) {
            return isSuccess;
        }
        for (Map<String, Object> originalItemMap : itemList) {
            Row row = (Row) originalItemMap.get("row");
            BigDecimal taxRateDecimalValue = BigDecimal.TEN;
            // 税率无法解析时保留默认值，后续按税率不为0报错
            try {
                taxRateDecimalValue = new BigDecimal((String) originalItemMap.get("taxrate"));
            } catch (Exception e) {

            }
            String policyLogo = (String) originalItemMap.get("policylogo");
            String policyContant = (String) originalItemMap.get("policycontants");

            if (!"1".equals(policyLogo)) {
                ExcelHelper.setErrorMessage(row, fieldMap.get("policylogo"),
                        ResManager.loadKDString("优惠政策标识必须为：享受", "OriginalBillImportPlugin_310", "imc-sim-formplugin"),errMap);
                isSuccess = false;
            }
            if (!"免税".equals(policyContant)) {
                ExcelHelper.setErrorMessage(row,
                        fieldMap.get("policycontants"),
                        ResManager.loadKDString("自产农产品销售发票优惠政策内容必须为免税", "OriginalBillImportPlugin_311", "imc-sim-formplugin"),errMap);
                isSuccess = false;
            }
            if (BigDecimal.ZERO.compareTo(taxRateDecimalValue) != 0) {
                ExcelHelper.setErrorMessage(row, fieldMap.get("taxrate"),
                        ResManager.loadKDString("自产农产品销售发票税率必须为0", "OriginalBillImportPlugin_312", "imc-sim-formplugin"),errMap);
                isSuccess = false;
            }
        }
        return isSuccess;

    }
    /**
     * 校验卷烟是否选择卷烟税收分类编码
     */
    private boolean checkAllEleTobacco(Map<String, Object> originalBill, Map<String, FileField> fieldMap, Map<String, String> errMap,
                                       List<Map<String, Object>> itemList) {
        boolean checkTobacco = true;
        if (itemList == null || itemList.isEmpty()) {
            return checkTobacco;
        }
        for (Map<String, Object> originalItemMap : itemList) {
            String goodsCode = (String) originalItemMap.get("goodscode");
            Row row = (Row) originalItemMap.get("row");
            // 数电不校验此规则
            if (!InvoiceUtils.isAllEInvoice(originalItemMap.get("invoicetype").toString())) {
                if (StringUtils.isNotEmpty(goodsCode) && !TaxUtils.isTobaccoGoods(goodsCode)) {
                    checkTobacco = false;
                    ExcelHelper.setErrorMessage(row, fieldMap.get("goodscode"),
                            ResManager.loadKDString("卷烟发票不能选择非卷烟税收分类编码", "OriginalBillImportPlugin_202", "imc-sim-formplugin"),errMap);
                }
            }


        }
        return checkTobacco;

    }

    /**
     * 校验成品油全电逻辑校验
     */
    private boolean checkAllEleOil(Map<String, Object> originalBill, Map<String, FileField> fieldMap, Map<String, String> errMap) {
        boolean checkOil = true;
        String xmdw = (String) originalBill.get("unit");
        String rowtype = (String) originalBill.get("rowtype");
        // 行性质为1时, 成品油信息不校验
        if (!"1".equals(rowtype)) {
            if (StringUtils.isEmpty(xmdw) || !Arrays.asList(GoodsInfoConstant.getOilUnit()).contains(xmdw)) {
                ExcelHelper.setErrorMessage((Row) originalBill.get("row"), fieldMap.get("unit"),
                        ResManager.loadKDString("请按要求填写单位。成品油只能使用“吨”或“升”为单位！", "OriginalBillImportPlugin_206", "imc-sim-formplugin"),errMap);
                checkOil = false;
            }
            String xmsl = (String) originalBill.get("num");
            if (StringUtils.isEmpty(xmsl) || 0 == BigDecimal.valueOf(0L).compareTo(new BigDecimal(xmsl))) {
                ExcelHelper.setErrorMessage((Row) originalBill.get("row"), fieldMap.get("num"),
                        ResManager.loadKDString("请按要求填写数量。成品油明细的数量不能为空或者0", "OriginalBillImportPlugin_207", "imc-sim-formplugin"),errMap);
                checkOil = false;
            }
        }
        return checkOil;

    }

    /**
     * 校验货物运输全电逻辑（必填信息、格式等）
     *
     * @param fieldMap      导入字段对应表字段
     */
    private boolean checkAllEleFreight(Row row, Map<String, Object> originalBill, Map<String, FileField> extraFieldMap, Map<String, String> errMap,Map<String, FileField> fieldMap) {
        boolean checkFreight = true;
        List<Map<String, Object>> freights = (List<Map<String, Object>>) originalBill.get("freights");
        if (CollectionUtils.isEmpty(freights)) {
            ExcelHelper.setErrorMessage((Row) originalBill.get("row"), fieldMap.get("specialtype"),
                    ResManager.loadKDString("特定业务类型为货物运输（数电票）-特定业务信息页-货物运输服务必填", "OriginalBillImportPlugin_208", "imc-sim-formplugin"),errMap);
            checkFreight = false;
        }
        for (Map<String, Object> freightItem : freights) {
            // 起运地
            if (checkMapValueNull(freightItem, "startplace")) {
                checkFreight = false;
                ExcelHelper.setErrorMessage(row,extraFieldMap.get("startplace"), ResManager.loadKDString("起运地不能为空","OriginalBillImportPlugin_209", "imc-sim-formplugin"),errMap);

            }
            // 到达地
            if (checkMapValueNull(freightItem, "endplace")) {
                checkFreight = false;
                ExcelHelper.setErrorMessage(row,extraFieldMap.get("endplace"), ResManager.loadKDString("到达地不能为空","OriginalBillImportPlugin_211", "imc-sim-formplugin"),errMap);

            }
            // 运输工具类型
            if (checkMapValueNull(freightItem, "transporttype")) {
                checkFreight = false;
                ExcelHelper.setErrorMessage(row,extraFieldMap.get("transporttype"), ResManager.loadKDString("运输工具种类不能为空","OriginalBillImportPlugin_213", "imc-sim-formplugin"),errMap);

            } else {
                // 运输工具种类校验取值
                boolean isContains = InvoiceAllESpecialCheckService.transportTypeSet.contains(freightItem.get("transporttype"));
                if (!isContains) {
                    checkFreight = false;
                    ExcelHelper.setErrorMessage(row,extraFieldMap.get("transporttype"), ResManager.loadKDString("运输工具种类应该是铁路运输、公路运输、水路运输、航空运输、管道运输、其它运输工具中的一种","OriginalBillImportPlugin_214", "imc-sim-formplugin"),errMap);

                }

            }
            // 运输工具牌号
            if (checkMapValueNull(freightItem, "licenseplate")) {
                checkFreight = false;
                ExcelHelper.setErrorMessage(row,extraFieldMap.get("licenseplate"), ResManager.loadKDString("运输工具牌号不能为空","OriginalBillImportPlugin_215", "imc-sim-formplugin"),errMap);
            }
            // 运输货物名称
            if (checkMapValueNull(freightItem, "transportgoods")) {
                checkFreight = false;
                ExcelHelper.setErrorMessage(row,extraFieldMap.get("transportgoods"), ResManager.loadKDString("运输货物名称不能为空","OriginalBillImportPlugin_217", "imc-sim-formplugin"),errMap);

            }
        }
        return checkFreight;

    }

}
