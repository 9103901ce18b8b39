package kd.imc.sim.formplugin.bill.originalbill;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.constant.InvoiceType;
import kd.imc.bdm.common.helper.AllEleAuthHelper;
import kd.imc.bdm.common.helper.ExcelHelper;
import kd.imc.bdm.common.helper.cache.MsgAuthSettingCacheHelper;
import kd.imc.bdm.common.model.FileField;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.bdm.common.util.RegexUtil;
import kd.imc.sim.common.model.invoice.InvoiceSpecialType;
import kd.imc.sim.untrans.SimFormPluginConstellationUntrans;
import org.apache.poi.ss.usermodel.Row;

public class OriginalBillImportPlugin extends AbstractOriginalBillImportPlugin implements SimFormPluginConstellationUntrans {

    private void checkOrigianlBillMain(Map<String, String> errMap, Map<String, Object> originalBill, Map<String, FileField> fieldMap) {
        checkNull(errMap, originalBill, fieldMap.get("buyername"));

        String invoiceType = (String) originalBill.get("invoicetype");
        Object isElePaper = originalBill.get("iselepaper");
        String buyerProperty = (String) originalBill.get("buyerproperty");
        if ("0".equals(buyerProperty)) {
            String buyerTaxNo = (String) originalBill.get("buyertaxno");
            if (StringUtils.isNotBlank(buyerTaxNo)) {
                checkTaxNo(errMap, originalBill, fieldMap.get("buyertaxno"), true);
                // 纳税人识别号的格式验证
                if (!RegexUtil.isNsrsbh(buyerTaxNo, true)) {
                    ExcelHelper.setErrorMessage((Row) originalBill.get("row"), fieldMap.get("buyertaxno"),
                            ResManager.loadKDString("购方纳税人识别号格式不正确", "OriginalBillImportPlugin_188", "imc-sim-formplugin", new Object[0]), errMap);
                }
            } else if (!InvoiceUtils.isCommonInvoice(invoiceType)) {
                ExcelHelper.setErrorMessage((Row) originalBill.get("row"), fieldMap.get("buyertaxno"),
                        ResManager.loadKDString("购方纳税人识别号不能为空", "OriginalBillImportPlugin_189", "imc-sim-formplugin", new Object[0]), errMap);
            }
        } else if ("1".equals(buyerProperty)) {
            if (InvoiceUtils.isSpecialInvoice(invoiceType)) {
                ExcelHelper.setErrorMessage((Row) originalBill.get("row"), fieldMap.get("buyerproperty"),
                        ResManager.loadKDString("个人不允许开专票", "OriginalBillImportPlugin_190", "imc-sim-formplugin", new Object[0]), errMap);
            }
            String buyerTaxNo = (String) originalBill.get("buyertaxno");
            if (StringUtils.isNotBlank(buyerTaxNo) && !RegexUtil.isNsrsbh((String) originalBill.get("buyertaxno"), true)) {
                ExcelHelper.setErrorMessage((Row) originalBill.get("row"), fieldMap.get("buyertaxno"),
                        ResManager.loadKDString("购方身份证号格式不正确", "OriginalBillImportPlugin_191", "imc-sim-formplugin", new Object[0]), errMap);
            }
        }
        if (InvoiceUtils.isSpecialInvoice(invoiceType)) {
            checkNull(errMap, originalBill, fieldMap.get("buyerbank"));
            checkNull(errMap, originalBill, fieldMap.get("buyeraddr"));
        }
        if (!InvoiceUtils.isAllEInvoice(invoiceType)
                && !AllEleAuthHelper.isElePaper(isElePaper)) {
            checkNull(errMap, originalBill, fieldMap.get("salerbank"));
            checkNull(errMap, originalBill, fieldMap.get("saleraddr"));
        }

        String buyerPhone = (String) originalBill.get("buyerphone");

        if (StringUtils.isNotBlank(buyerPhone) && !StringUtils.isPhoneNumberValid(buyerPhone)
                && MsgAuthSettingCacheHelper.isCheckPhone(RequestContext.get().getOrgId())) {
            ExcelHelper.setErrorMessage((Row) originalBill.get("row"), fieldMap.get("buyerphone"),
                    ResManager.loadKDString("交付手机格式错误，请填写正确的手机格式", "OriginalBillImportPlugin_192", "imc-sim-formplugin", new Object[0]), errMap);
        }
        String buyerEmail = (String) originalBill.get("buyeremail");
        if (StringUtils.isNotBlank(buyerEmail)) {
            String[] strArr = buyerEmail.split(";");
            if (strArr.length > 3) {
                ExcelHelper.setErrorMessage((Row) originalBill.get("row"), fieldMap.get("buyeremail"),
                        ResManager.loadKDString("'交付邮箱'不能超过3个", "OriginalBillImportPlugin_193", "imc-sim-formplugin", new Object[0]), errMap);
                return;
            }
            for (String str : strArr) {
                if (!StringUtils.isEmail(str)) {
                    ExcelHelper.setErrorMessage((Row) originalBill.get("row"), fieldMap.get("buyeremail"),
                            ResManager.loadKDString("'交付邮箱'格式错误", "OriginalBillImportPlugin_194", "imc-sim-formplugin", new Object[0]), errMap);
                    return;
                }
            }
        }
    }

    private boolean checkAllEleSpecialType(Map<String, String> errMap, Map<String, Object> originalBill, DynamicObject billObject, Map<String, FileField> extraFieldMap,
                                           Map<String, FileField> fieldMap, List<Map<String, Object>> itemList) {
        String invoiceType = (String) originalBill.get("invoicetype");
        String specialType = (String) originalBill.get("specialtype");
        Object isElePaper = originalBill.get("iselepaper");
        if (!InvoiceUtils.isAllEInvoice(invoiceType)
                && !AllEleAuthHelper.isElePaper(isElePaper)) {
            if (InvoiceSpecialType.allEleSpecialType(specialType)) {
                ExcelHelper.setErrorMessage((Row) originalBill.get("row"), fieldMap.get("specialtype"),
                        String.format(ResManager.loadKDString("当前发票种类为【%1$s】,不支持数电的特殊票种【%2$s】", "OriginalBillImportPlugin_260", "imc-sim-formplugin", new Object[0]),
                                InvoiceType.getDescription(invoiceType), InvoiceSpecialType.InvoiceSpecialTypeEnum.getDescriptionByCode(specialType)),
                        errMap);
                return false;
            }
            return true;
        }
        if (!InvoiceSpecialType.allEleSpecialType(specialType)) {
            return true;
        }
        Row row = (Row) originalBill.get("extra_row");
        boolean checkFlag = true;
        if (row == null) {
            ExcelHelper.setErrorMessage((Row) originalBill.get("row"), fieldMap.get("billno"),
                    ResManager.loadKDString("表“2-特定业务信息”没有对应的开票申请编号", "OriginalBillImportPlugin_268", "imc-sim-formplugin", new Object[0]), errMap);
            return (checkFlag= false);
        }
        if(!(Boolean)originalBill.get("flag")){
            checkFlag=false;
        }
        String simpleAddress = (String) originalBill.get("simpleaddress");
        if (StringUtils.isNotBlank(simpleAddress)) {
            DynamicObject adminDivision = BusinessDataServiceHelper.loadSingleFromCache("bdm_admindivision",
                    new QFilter("name", "=", simpleAddress).toArray());
            if (adminDivision == null) {
                ExcelHelper.setErrorMessage(row, extraFieldMap.get("simpleaddress_" + specialType),
                        String.format(ResManager.loadKDString("%s不正确", "OriginalBillImportPlugin_196", "imc-sim-formplugin", new Object[0]),
                                "E03".equals(specialType) ? ResManager.loadKDString("建筑服务发生地", "OriginalBillImportPlugin_197", "imc-sim-formplugin", new Object[0])
                                        : ResManager.loadKDString("不动产地址", "OriginalBillImportPlugin_198", "imc-sim-formplugin", new Object[0])),
                        errMap);
                originalBill.put("simpleaddress", "error");
                checkFlag=false;
            } else {
                billObject.set("simpleaddress", adminDivision.getPkValue());
            }
        }

        switch (specialType) {
            case "E03":
                if (!checkAllEleBuildType(specialType, row, originalBill, extraFieldMap, errMap)) {
                    checkFlag =false;
                }
                break;
            case "E06":
                if (!checkAllEleEstateType(specialType, row, originalBill, extraFieldMap, errMap)) {
                    checkFlag =false;
                }
                break;
            case "E05":
                if (!checkAllEleEstateSaleType(billObject, specialType, originalBill, extraFieldMap, errMap, fieldMap)) {
                    checkFlag =false;
                }
                break;
            case "E04":
                if (!checkAllEleFreight(row, originalBill, extraFieldMap, errMap, fieldMap)) {
                    checkFlag =false;
                }
                break;
            case "E01":
                if (!checkAllEleOil(originalBill, fieldMap, errMap)) {
                    checkFlag =false;
                }
                break;
            case "E18":
                if (!checkAllEleTobacco(originalBill, fieldMap, errMap, itemList)) {
                    checkFlag =false;
                }
                break;
            case "E12":
                if (!checkFarmProduceSale(originalBill, fieldMap, errMap, itemList)) {
                    checkFlag =false;
                }
                break;
            case "E09":
                boolean flag = checkTravelerIsAllNull(originalBill);
                if(flag){
                    checkFlag = true;
                    break;
                }
                if (!checkAllEleTraveler(row, originalBill, billObject, extraFieldMap, errMap, fieldMap)) {
                    checkFlag =false;
                }
                break;
            case "E07":
                if (!checkAllEleVesselVehiche(row, originalBill, billObject, extraFieldMap, errMap, fieldMap)) {
                    checkFlag =false;
                }
                if(checkFlag){
                    setVesselVehicheShipPeriodDateMethod(originalBill,billObject);
                }
                break;
            default:
                break;
        }

        if (InvoiceSpecialType.allEleSpecialOneRow(specialType) &&
                billObject.getDynamicObjectCollection("sim_original_bill_item")
                        .stream().filter(item -> "2".equals(item.getString("rowtype"))).count() > 1) {
            checkFlag = false;
            ExcelHelper.setErrorMessage((Row) originalBill.get("row"), fieldMap.get("specialtype"),
                    String.format(ResManager.loadKDString("%s只允许有一行商品行", "OriginalBillImportPlugin_199", "imc-sim-formplugin", new Object[0]),
                            InvoiceSpecialType.InvoiceSpecialTypeEnum.getDescriptionByCode(specialType)), errMap);
        }
        return checkFlag;
    }

    private void setVesselVehicheShipPeriodDateMethod(Map<String, Object> originalBill, DynamicObject billObject) {
        List<Map<String,Object>> vesselVehicheShipList = (List<Map<String,Object>>)originalBill.get("vehichevesselships");
        DynamicObjectCollection dynamicObjectCollection = billObject.getDynamicObjectCollection("vehichevesselships");
        for(int i =0; i< dynamicObjectCollection.size();i++){
            DynamicObject dynamicObject = dynamicObjectCollection.get(i);
            Map<String,Object> vesselShipMap = vesselVehicheShipList.get(i);
            String periodDate = vesselShipMap.get("periodstartdate") + " "+vesselShipMap.get("periodenddate");
            dynamicObject.set("perioddate",periodDate);
        }
    }

}
