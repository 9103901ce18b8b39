package kd.imc.sim.formplugin.bill.originalbill;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.imc.bdm.common.constant.InvoiceType;
import kd.imc.bdm.common.helper.ExcelHelper;
import kd.imc.bdm.common.message.exception.MsgException;
import kd.imc.bdm.common.model.FileField;
import kd.imc.sim.common.service.InvoiceCheckService;
import kd.imc.sim.untrans.SimFormPluginConstellationUntrans;

import org.apache.commons.collections.CollectionUtils;
import org.apache.poi.ss.usermodel.Row;

public class OriginalBillImportPlugin extends AbstractOriginalBillImportPlugin implements SimFormPluginConstellationUntrans {

    /**
     * 校验代收车船税发票数据，
     * 代收车船税特殊票种 发票类型只能是普通电票 一行明细 单位 必须是 辆
     *
     * @param row              行
     * @param originalBillMap  原始发票最终data
     * @param originalBillObject 原始发票最终动态实体
     * @return 校验是否通过 true false
     */
    private boolean checkAllEleVesselVehiche(Row row, Map<String, Object> originalBillMap, DynamicObject originalBillObject,
                                             Map<String, FileField> extraFieldMap, Map<String, String> errMap, Map<String, FileField> fieldMap) {
        boolean checkFlag = true;
        //代收车船税 分录数据
        List<Map<String, Object>> vesselVehicheShipList = (List)originalBillMap.get("vehichevesselships");
        if (CollectionUtils.isEmpty(vesselVehicheShipList)) {
            checkFlag = false;
            String errorMsg = ResManager.loadKDString("特殊票种类型为：代收车船税时，明细分录数据不能为空!",
                    "BillValidaterHelper_134", "imc-sim-service");
            ExcelHelper.setErrorMessage(row, extraFieldMap.get("billno"), errorMsg, errMap);
            return checkFlag;
        } else {
            //票种校验 普票电子
            String invoiceType = originalBillObject.getString("invoicetype");
            if (!InvoiceType.ALL_E_NORMAL.getTypeCode().equals(invoiceType)) {
                checkFlag = false;
                String errorMsg = ResManager.loadKDString("代收车船税特殊票种只允许开具数电票（普通发票）",
                        "BillValidaterHelper_131", "imc-sim-service");
                ExcelHelper.setErrorMessage(row, extraFieldMap.get("billno"), errorMsg, errMap);
            }
            //明细数量校验 限一行
            int count = vesselVehicheShipList.size();
            if (count > 1) {
                checkFlag = false;
                String errorMsg = ResManager.loadKDString("代收车船税分录数据只限一行",
                        "BillValidaterHelper_130", "imc-sim-service");
                ExcelHelper.setErrorMessage(row, extraFieldMap.get("billno"), errorMsg, errMap);
            }
            //商品行 单位 必须是 辆
            DynamicObjectCollection dynamicObjectCollection = originalBillObject.getDynamicObjectCollection("sim_original_bill_item");
            for (DynamicObject itemObject : dynamicObjectCollection) {
                String unit = itemObject.getString("unit");
                String rowtype = itemObject.getString("rowtype");
                if ("2".equals(rowtype) && !"辆".equals(unit)) {
                    checkFlag = false;
                    String errorMsg = ResManager.loadKDString("导入的商品明细，单位栏必须为:辆",
                            "BillValidaterHelper_133", "imc-sim-service");
                    ExcelHelper.setErrorMessage(row, extraFieldMap.get("billno"), errorMsg, errMap);
                }
            }
        }
        int seq = 1;
        for (Map<String, Object> vesselShipMap : vesselVehicheShipList) {
            //保险单号
            if (checkMapValueNull(vesselShipMap, "policyno")) {
                checkFlag = false;
                ExcelHelper.setErrorMessage(row, extraFieldMap.get("policyno"), ResManager.loadKDString("保险单号不能为空"
                        , "OriginalBillImportPlugin_288", "imc-sim-formplugin"), errMap);
            } else {
                String policyNoLenError = String.format(ResManager.loadKDString("代收车船税明细第%s行，保险单号不能超过40个字符"
                        , "OriginalBillImportPlugin_289", "imc-sim-formplugin"),seq);
                String policyNo = vesselShipMap.get("policyno").toString();
                if (policyNo.length() > 40){
                    checkFlag = false;
                    ExcelHelper.setErrorMessage(row, extraFieldMap.get("policyno"), policyNoLenError, errMap);
                }
            }
            //税款所属期起
            if (checkMapValueNull(vesselShipMap, "periodstartdate")) {
                checkFlag = false;
                ExcelHelper.setErrorMessage(row, extraFieldMap.get("periodstartdate"), ResManager.loadKDString("税款所属期起不能为空"

                        , "OriginalBillImportPlugin_304", "imc-sim-formplugin"), errMap);
            } else{
                String periodStartDate = vesselShipMap.get("periodstartdate").toString();
                boolean flag = InvoiceCheckService.isValidDateFormat(periodStartDate);
                if (!flag) {
                    checkFlag = false;
                    ExcelHelper.setErrorMessage(row, extraFieldMap.get("periodstartdate"), ResManager.loadKDString("税款所属期起，格式不正确，必须是：yyyy-MM"

                            , "OriginalBillImportPlugin_306", "imc-sim-formplugin"), errMap);
                }
            }
            //税款所属期止
            if (checkMapValueNull(vesselShipMap, "periodenddate")) {
                checkFlag = false;
                ExcelHelper.setErrorMessage(row, extraFieldMap.get("periodenddate"), ResManager.loadKDString("税款所属期止不能为空"

                        , "OriginalBillImportPlugin_305", "imc-sim-formplugin"), errMap);
            } else{
                String periodEndDate = vesselShipMap.get("periodenddate").toString();
                boolean flag = InvoiceCheckService.isValidDateFormat(periodEndDate);
                if (!flag) {
                    checkFlag = false;
                    ExcelHelper.setErrorMessage(row, extraFieldMap.get("periodenddate"), ResManager.loadKDString("税款所属期止，格式不正确，必须是：yyyy-MM"

                            , "OriginalBillImportPlugin_307", "imc-sim-formplugin"), errMap);
                }
            }
            //税款所属期
            String periodDate = vesselShipMap.get("periodstartdate") + " " + vesselShipMap.get("periodenddate");
            if (StringUtils.isBlank(periodDate)) {
                checkFlag = false;
                ExcelHelper.setErrorMessage(row, extraFieldMap.get("perioddate"), ResManager.loadKDString("税款所属期不能为空"

                        , "OriginalBillImportPlugin_290", "imc-sim-formplugin"), errMap);
            } else {
                String periodDateLenError = String.format(ResManager.loadKDString("代收车船税明细第%s行，税款所属期格式不正确，必须是：yyyy-MM+空格+yyyy-MM"
                        , "OriginalBillImportPlugin_291", "imc-sim-formplugin"),seq);
                try {
                    InvoiceCheckService.checkFormat(periodDate, periodDateLenError);
                } catch (MsgException msgException) {
                    checkFlag = false;
                    ExcelHelper.setErrorMessage(row, extraFieldMap.get("perioddate"), periodDateLenError, errMap);
                }
                String periodDateComparedError = String.format(ResManager.loadKDString("代收车船税明细第%s行，税款所属期结束日期不能够早于开始日期"
                        , "OriginalBillImportPlugin_302", "imc-sim-formplugin"),seq);
                try {
                    InvoiceCheckService.checkComparedDate(periodDate, periodDateComparedError);
                } catch (MsgException msgException) {
                    checkFlag = false;
                    ExcelHelper.setErrorMessage(row, extraFieldMap.get("perioddate"), periodDateComparedError, errMap);
                }
            }
            //车牌号/船舶登记号
            if (checkMapValueNull(vesselShipMap, "shipsno")) {
                checkFlag = false;
                ExcelHelper.setErrorMessage(row, extraFieldMap.get("shipsno"), ResManager.loadKDString("车牌号、船舶登记号不能为空"
                        , "OriginalBillImportPlugin_292", "imc-sim-formplugin"), errMap);
            } else {
                String shipsNoLenError = String.format(ResManager.loadKDString("代收车船税明细第%s行，车牌号/船舶登记号不能超过40个字符"
                        , "OriginalBillImportPlugin_293", "imc-sim-formplugin"),seq);
                String shipsNo = vesselShipMap.get("shipsno").toString();
                if (shipsNo.length() > 40){
                    checkFlag = false;
                    ExcelHelper.setErrorMessage(row, extraFieldMap.get("shipsno"), shipsNoLenError, errMap);
                }
            }
            //车辆识别代码/车架号码
            if (checkMapValueNull(vesselShipMap, "vehiclecode")) {
                checkFlag = false;
                ExcelHelper.setErrorMessage(row, extraFieldMap.get("vehiclecode"), ResManager.loadKDString("车辆识别代码、车架号码不能为空"
                        , "OriginalBillImportPlugin_294", "imc-sim-formplugin"), errMap);
            } else {
                String vehicelCodeLenError = String.format(ResManager.loadKDString("代收车船税明细第%s行，车辆识别代码/车架号码不能超过17个字符"
                        , "OriginalBillImportPlugin_295", "imc-sim-formplugin"),seq);
                String vehicelCode = vesselShipMap.get("vehiclecode").toString();
                if (vehicelCode.length() > 17){
                    checkFlag = false;
                    ExcelHelper.setErrorMessage(row, extraFieldMap.get("vehiclecode"), vehicelCodeLenError, errMap);
                }
            }
            //代收车船税金额
            if (checkMapValueNull(vesselShipMap, "vehiclevesselamount")) {
                checkFlag = false;
                ExcelHelper.setErrorMessage(row, extraFieldMap.get("vehiclevesselamount"), ResManager.loadKDString("代收车船税金额不能为空"
                        , "OriginalBillImportPlugin_296", "imc-sim-formplugin"), errMap);
            } else {
                String vehiclevesselamount = vesselShipMap.get("vehiclevesselamount").toString();
                String amountError = String.format(ResManager.loadKDString("代收车船税明细第%s行，代收车船税金额必须是数字"
                        , "InvoiceAllESpecialCheckService_115", "imc-sim-common"),seq);
                try {
                    checkAmountRule(vehiclevesselamount, amountError);
                } catch (MsgException msgException) {
                    checkFlag = false;
                    ExcelHelper.setErrorMessage(row, extraFieldMap.get("vehiclevesselamount"), amountError, errMap);
                }
                String vehicleVesselAmountLenError = String.format(ResManager.loadKDString("代收车船税明细第%s行，代收车船税金额整数位不能够超过13位"
                        , "OriginalBillImportPlugin_297", "imc-sim-formplugin"),seq);
                try {
                    checkAmountLength(new BigDecimal(vehiclevesselamount), vehicleVesselAmountLenError, 13);
                } catch (MsgException e) {
                    checkFlag = false;
                    ExcelHelper.setErrorMessage(row, extraFieldMap.get("vehiclevesselamount"), vehicleVesselAmountLenError, errMap);
                }
            }
            //滞纳金额
            if (checkMapValueNull(vesselShipMap, "vehiclelateamount")) {
                checkFlag = false;
                ExcelHelper.setErrorMessage(row, extraFieldMap.get("vehiclelateamount"), ResManager.loadKDString("滞纳金额不能为空"
                        , "OriginalBillImportPlugin_298", "imc-sim-formplugin"), errMap);
            } else {
                String vehicleLateAmount = vesselShipMap.get("vehiclelateamount").toString();
                String amountError = String.format(ResManager.loadKDString("代收车船税明细第%s行，滞纳金金额必须是数字"
                        , "InvoiceAllESpecialCheckService_116", "imc-sim-common"),seq);
                try {
                    checkAmountRule(vehicleLateAmount, amountError);
                } catch (MsgException msgException) {
                    checkFlag = false;
                    ExcelHelper.setErrorMessage(row, extraFieldMap.get("vehiclelateamount"), amountError, errMap);
                }
                String vehicleLateAmountLenError = String.format(ResManager.loadKDString("代收车船税明细第%s行，滞纳金金额整数位不能够超过13位"
                        , "OriginalBillImportPlugin_299", "imc-sim-formplugin"),seq);
                try {
                    checkAmountLength(new BigDecimal(vehicleLateAmount), vehicleLateAmountLenError, 13);
                } catch (MsgException e) {
                    checkFlag = false;
                    ExcelHelper.setErrorMessage(row, extraFieldMap.get("vehiclelateamount"), vehicleLateAmountLenError, errMap);
                }
            }
            //合计金额
            if (checkMapValueNull(vesselShipMap, "vehicletotalamount")) {
                checkFlag = false;
                ExcelHelper.setErrorMessage(row, extraFieldMap.get("vehicletotalamount"), ResManager.loadKDString("总金额不能为空"
                        , "OriginalBillImportPlugin_300", "imc-sim-formplugin"), errMap);
            } else {
                String toalAmount = vesselShipMap.get("vehicletotalamount").toString();
                String amountError = String.format(ResManager.loadKDString("代收车船税明细第%s行，合计金额必须是数字"
                        , "InvoiceAllESpecialCheckService_117", "imc-sim-common"),seq);
                try {
                    checkAmountRule(toalAmount, amountError);
                } catch (MsgException msgException) {
                    checkFlag = false;
                    ExcelHelper.setErrorMessage(row, extraFieldMap.get("vehicletotalamount"), amountError, errMap);
                }
                String totalAmountLenError  = String.format(ResManager.loadKDString("代收车船税明细第%s行，合计金额数位不能够超过13位"
                        , "OriginalBillImportPlugin_301", "imc-sim-formplugin"),seq);
                try {
                    checkAmountLength(new BigDecimal(toalAmount), totalAmountLenError, 13);
                } catch (MsgException e) {
                    checkFlag = false;
                    ExcelHelper.setErrorMessage(row, extraFieldMap.get("vehicletotalamount"), totalAmountLenError, errMap);
                }
            }
            seq++;
        }
        return checkFlag;
    }

    private boolean checkTravelerIsAllNull(Map<String, Object> originalBillMap) {

        List<Map<String, Object>> travelerList = (List)originalBillMap.get("travelers");
        if (CollectionUtils.isNotEmpty(travelerList)) {
            int num = 0;
            for (Map<String, Object> travelerMap : travelerList) {
                // 出行人
                Object traveler = travelerMap.get("traveler");
                // 证件类型
                Object cardType = travelerMap.get("travelercardtype");
                // 证件号码
                Object cardNo = travelerMap.get("travelercardno");
                // 出行日期
                Object travelDate = travelerMap.get("traveldate");
                // 出发地
                Object startPlace = travelerMap.get("travelerstartplace");
                // 到达地
                Object endPlace = travelerMap.get("travelerendplace");
                // 交通工具
                Object transportType = travelerMap.get("travelertransporttype");
                // 舱位等级
                Object seatClass = travelerMap.get("travelerseatclass");
                //数组，记录同一行是否信息都为空
                Object[] objects = {traveler, cardType, cardNo, travelDate, startPlace, endPlace, transportType, seatClass};
                int count = 0;
                for (Object object : objects) {
                    if (StringUtils.isBlank(object)){
                        count ++;
                    }
                }
                if (objects.length == count){
                    num ++;
                }
            }
            return travelerList.size() == num && num > 0;
        } else {
            return false;
        }
    }

}
