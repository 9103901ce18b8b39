package kd.imc.sim.formplugin.bill.originalbill;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.imc.bdm.common.helper.ExcelHelper;
import kd.imc.bdm.common.model.FileField;
import kd.imc.bdm.common.util.BigDecimalUtil;
import kd.imc.bdm.file.util.Handle;
import kd.imc.sim.common.service.InvoiceAllESpecialCheckService;
import kd.imc.sim.common.service.InvoiceCheckService;
import kd.imc.sim.untrans.SimFormPluginConstellationUntrans;

import org.apache.commons.collections.CollectionUtils;
import org.apache.poi.ss.usermodel.Row;

public class OriginalBillImportPlugin extends AbstractOriginalBillImportPlugin implements SimFormPluginConstellationUntrans {

    private boolean checkAllEleEstateType(String specialType, Row row, Map<String, Object> originalBill, Map<String, FileField> extraFieldMap, Map<String, String> errMap){
        boolean checkEstate = true;
        if (checkMapValueNull(originalBill,"simpleaddress")) {
            checkEstate = false;
            ExcelHelper.setErrorMessage(row, extraFieldMap.get("simpleaddress_" + specialType), ResManager.loadKDString("不动产地址不能为空", "OriginalBillImportPlugin_219", "imc-sim-formplugin", new Object[0]), errMap);
        }
        String detailAddress = (String) originalBill.get("detailaddress");
        if (checkMapValueNull(originalBill,"detailaddress")) {
            checkEstate = false;
            ExcelHelper.setErrorMessage(row, extraFieldMap.get("detailaddress_" + specialType), ResManager.loadKDString("不动产详细地址不能为空", "OriginalBillImportPlugin_220", "imc-sim-formplugin", new Object[0]), errMap);
        } else if(!InvoiceAllESpecialCheckService.checkDetailAddress(detailAddress)) {
            checkEstate = false;
            ExcelHelper.setErrorMessage(row, extraFieldMap.get("detailaddress_" + specialType), ResManager.loadKDString("不动产详细地址必须包含“街、路、村、乡、镇、道、巷、号”等关键词之一", "OriginalBillImportPlugin_227", "imc-sim-formplugin", new Object[0]), errMap);
        }
        if(checkEstate){
            String totalAddress = originalBill.get("simpleaddress") + detailAddress;
            if(totalAddress.length() > 120){
                checkEstate = false;
                ExcelHelper.setErrorMessage(row, extraFieldMap.get("simpleaddress_" + specialType),ResManager.loadKDString("不动产地址+不动产详细地址长度限制为120字符","OriginalBillImportPlugin_228", "imc-sim-formplugin", new Object[0]), errMap);
            }
        }
        if (checkMapValueNull(originalBill,"crosscitysign")) {
            checkEstate = false;
            ExcelHelper.setErrorMessage(row, extraFieldMap.get("crosscitysign_" + specialType), ResManager.loadKDString("跨地市标志不能为空", "OriginalBillImportPlugin_230", "imc-sim-formplugin", new Object[0]), errMap);
        }
        if(checkMapValueNull(originalBill,"areaunit")){
            checkEstate = false;
            ExcelHelper.setErrorMessage(row, extraFieldMap.get("areaunit_"+specialType),ResManager.loadKDString("面积单位不能为空", "OriginalBillImportPlugin_231", "imc-sim-formplugin", new Object[0]), errMap);
        }else{
            String areaUnit = (String) originalBill.get("areaunit");
            if(!InvoiceCheckService.areaUnitSet.contains(areaUnit)){
                checkEstate = false;
                ExcelHelper.setErrorMessage(row, extraFieldMap.get("areaunit_" + specialType),ResManager.loadKDString("面积单位应该包含平方米、亩、㎡、平方千米、公顷、h㎡、k㎡关键词", "OriginalBillImportPlugin_232", "imc-sim-formplugin", new Object[0]), errMap);
            }
        }
        if("E06".equals(specialType)){
            if (checkMapValueNull(originalBill,"estateid")) {
                checkEstate = false;
                ExcelHelper.setErrorMessage(row, extraFieldMap.get("estateid_" + specialType), ResManager.loadKDString("房屋产权证书/不动产权证号不能为空", "OriginalBillImportPlugin_233", "imc-sim-formplugin", new Object[0]), errMap);
            }
            if (checkMapValueNull(originalBill,"startleasedate")) {
                checkEstate = false;
                ExcelHelper.setErrorMessage(row, extraFieldMap.get("startleasedate_" + specialType), ResManager.loadKDString("租赁期起不能为空", "OriginalBillImportPlugin_234", "imc-sim-formplugin", new Object[0]), errMap);
            }
            if (checkMapValueNull(originalBill,"endleasedate")) {
                checkEstate = false;
                ExcelHelper.setErrorMessage(row, extraFieldMap.get("endleasedate_" + specialType), ResManager.loadKDString("租赁期止不能为空", "OriginalBillImportPlugin_235", "imc-sim-formplugin", new Object[0]), errMap);
            }
        }else{
            String approvedPrice = (String)originalBill.get("approvedprice");
            if(StringUtils.isNotBlank(approvedPrice) && BigDecimalUtil.isNumber(approvedPrice) && (new BigDecimal(approvedPrice)).compareTo(BigDecimal.ZERO) < 0){
                checkEstate = false;
                ExcelHelper.setErrorMessage(row, extraFieldMap.get("approvedprice_" + specialType), ResManager.loadKDString("核定计税价格不能小于0", "OriginalBillImportPlugin_238", "imc-sim-formplugin", new Object[0]), errMap);
            }

            String actualTurnover = (String)originalBill.get("actualturnover");
            if(StringUtils.isNotBlank(actualTurnover) && BigDecimalUtil.isNumber(actualTurnover) && (new BigDecimal(actualTurnover)).compareTo(BigDecimal.ZERO) < 0){
                checkEstate = false;
                ExcelHelper.setErrorMessage(row, extraFieldMap.get("actualturnover_" + specialType), ResManager.loadKDString("实际成交含税金额不能小于0", "OriginalBillImportPlugin_239", "imc-sim-formplugin", new Object[0]), errMap);
            }
        }
        return checkEstate;
    }

    private boolean checkAllEleEstateSaleType(DynamicObject billObject, String specialType, Map<String, Object> originalBill, Map<String, FileField> extraFieldMap, Map<String, String> errMap, Map<String, FileField> fieldMap){
        boolean checkEstate = true;
        List<Map<String, Object>> estatesales = (List<Map<String, Object>>)originalBill.get("estatesales");
        if(CollectionUtils.isEmpty(estatesales)){
            checkEstate = false;
            ExcelHelper.setErrorMessage((Row) originalBill.get("row"), fieldMap.get("specialtype"),ResManager.loadKDString("特定业务类型为不动产销售（数电票）-特定业务信息页-不动产销售必填", "OriginalBillImportPlugin_282", "imc-sim-formplugin", new Object[0]), errMap);
        }

        long itemSize = billObject.getDynamicObjectCollection("sim_original_bill_item").stream().filter(item->"2".equals(item.getString("rowtype"))).count();
        if(estatesales.size() != itemSize) {
            checkEstate = false;
            ExcelHelper.setErrorMessage((Row) originalBill.get("row"), fieldMap.get("specialtype"),ResManager.loadKDString("特定业务类型为不动产销售（数电票）-特定业务信息页-不动产销售明细与商品行明细行不一致", "OriginalBillImportPlugin_287", "imc-sim-formplugin", new Object[0]), errMap);
        }
        String cobuyerflag = originalBill.get("cobuyerflag") + "";
        List<Map<String, Object>> cobuyers = (List<Map<String, Object>>)originalBill.get("cobuyers");
        if("1".equals(cobuyerflag) && CollectionUtils.isEmpty(cobuyers)){
            checkEstate = false;
            ExcelHelper.setErrorMessage((Row)originalBill.get("row"), fieldMap.get("specialtype"),ResManager.loadKDString("特定业务类型为不动产销售（数电票）-特定业务信息页-多方共同购买标志为是时共同购买方信息必填", "OriginalBillImportPlugin_283", "imc-sim-formplugin", new Object[0]), errMap);
        }
        if("1".equals(cobuyerflag) && !CollectionUtils.isEmpty(cobuyers)){
            for(int i=0; i<cobuyers.size(); i++){
                Map<String, Object> cobuyerMap = cobuyers.get(i);
                Row extraRow = (Row)cobuyerMap.get("extra_row");
                if(checkMapValueNull(cobuyerMap, "cobuyer")){
                    checkEstate = false;
                    ExcelHelper.setErrorMessage(extraRow, extraFieldMap.get("cobuyer"), ResManager.loadKDString("共同购买方不能为空", "OriginalBillImportPlugin_284", "imc-sim-formplugin", new Object[0]), errMap);
                }
                if(checkMapValueNull(cobuyerMap, "cobuyercardtype")){
                    checkEstate = false;
                    ExcelHelper.setErrorMessage(extraRow, extraFieldMap.get("cobuyercardtype"), ResManager.loadKDString("证件类型不能为空", "OriginalBillImportPlugin_285", "imc-sim-formplugin", new Object[0]), errMap);
                }
                if(checkMapValueNull(cobuyerMap, "cobuyercardno")){
                    checkEstate = false;
                    ExcelHelper.setErrorMessage(extraRow, extraFieldMap.get("cobuyercardno"), ResManager.loadKDString("证件号码不能为空", "OriginalBillImportPlugin_286", "imc-sim-formplugin", new Object[0]), errMap);
                }
            }
        }
        for(int i=0; i<estatesales.size(); i++){
            Map<String, Object> estatesaleMap = estatesales.get(i);
            Row extraRow = (Row)estatesaleMap.get("extra_row");
            if (checkMapValueNull(estatesaleMap,"saleprincename")) {
                checkEstate = false;
                ExcelHelper.setErrorMessage(extraRow, extraFieldMap.get("simpleaddress_" + specialType), ResManager.loadKDString("不动产地址不能为空", "OriginalBillImportPlugin_219", "imc-sim-formplugin", new Object[0]), errMap);
            }
            String detailAddress = (String) estatesaleMap.get("saledetailaddress");
            if (checkMapValueNull(estatesaleMap,"saledetailaddress")) {
                checkEstate = false;
                ExcelHelper.setErrorMessage(extraRow, extraFieldMap.get("detailaddress_" + specialType), ResManager.loadKDString("不动产详细地址不能为空", "OriginalBillImportPlugin_220", "imc-sim-formplugin", new Object[0]), errMap);
            } else if(!InvoiceAllESpecialCheckService.checkDetailAddress(detailAddress)) {
                checkEstate = false;
                ExcelHelper.setErrorMessage(extraRow, extraFieldMap.get("detailaddress_" + specialType), ResManager.loadKDString("不动产详细地址必须包含“街、路、村、乡、镇、道、巷、号”等关键词之一", "OriginalBillImportPlugin_227", "imc-sim-formplugin", new Object[0]), errMap);
            }
            if(Handle.isNotEmpty(detailAddress) && detailAddress.length()> 80) {
                checkEstate = false;
                ExcelHelper.setErrorMessage(extraRow, extraFieldMap.get("simpleaddress_" + specialType), ResManager.loadKDString("不动产详细地址长度限制为80字符", "OriginalBillImportPlugin_303", "imc-sim-formplugin", new Object[0]), errMap);
            }
            if (checkMapValueNull(estatesaleMap,"salecrosscitysign")) {
                checkEstate = false;
                ExcelHelper.setErrorMessage(extraRow, extraFieldMap.get("crosscitysign_" + specialType), ResManager.loadKDString("跨地市标志不能为空", "OriginalBillImportPlugin_230", "imc-sim-formplugin", new Object[0]), errMap);
            }
            if(checkMapValueNull(estatesaleMap,"saleunit")){
                checkEstate = false;
                ExcelHelper.setErrorMessage(extraRow, extraFieldMap.get("areaunit_"+specialType),ResManager.loadKDString("面积单位不能为空", "OriginalBillImportPlugin_231", "imc-sim-formplugin", new Object[0]), errMap);
            }else{
                String areaUnit = (String) estatesaleMap.get("saleunit");
                if(!InvoiceCheckService.areaUnitSet.contains(areaUnit)){
                    checkEstate = false;
                    ExcelHelper.setErrorMessage(extraRow, extraFieldMap.get("areaunit_" + specialType),ResManager.loadKDString("面积单位应该包含平方米、亩、㎡、平方千米、公顷、h㎡、k㎡关键词", "OriginalBillImportPlugin_232", "imc-sim-formplugin", new Object[0]), errMap);
                }
            }
            String approvedPrice = (String)estatesaleMap.get("assessmenttaxamount");
            if(StringUtils.isNotBlank(approvedPrice) && BigDecimalUtil.isNumber(approvedPrice) && (new BigDecimal(approvedPrice)).compareTo(BigDecimal.ZERO) < 0){
                checkEstate = false;
                ExcelHelper.setErrorMessage(extraRow, extraFieldMap.get("approvedprice_" + specialType), ResManager.loadKDString("核定计税价格不能小于0", "OriginalBillImportPlugin_238", "imc-sim-formplugin", new Object[0]), errMap);
            }

            String actualTurnover = (String)estatesaleMap.get("actualtotalamount");
            if(StringUtils.isNotBlank(actualTurnover) && BigDecimalUtil.isNumber(actualTurnover) && (new BigDecimal(actualTurnover)).compareTo(BigDecimal.ZERO) < 0){
                checkEstate = false;
                ExcelHelper.setErrorMessage(extraRow, extraFieldMap.get("actualturnover_" + specialType), ResManager.loadKDString("实际成交含税金额不能小于0", "OriginalBillImportPlugin_239", "imc-sim-formplugin", new Object[0]), errMap);
            }
        }
        return checkEstate;
    }
}
