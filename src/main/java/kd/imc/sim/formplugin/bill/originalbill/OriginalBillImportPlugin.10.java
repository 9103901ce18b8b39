package kd.imc.sim.formplugin.bill.originalbill;

import com.alibaba.fastjson.JSONObject;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.constant.CheckPhoneEnum;
import kd.imc.bdm.common.helper.ExcelHelper;
import kd.imc.bdm.common.message.exception.MsgException;
import kd.imc.bdm.common.model.FileField;
import kd.imc.bdm.common.util.BigDecimalUtil;
import kd.imc.bdm.common.util.DateUtils;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.sim.common.model.invoice.TaxedTypeEnum;
import kd.imc.sim.common.utils.InvoiceQFilterUtil;
import kd.imc.sim.untrans.SimFormPluginConstellationUntrans;

import org.apache.commons.collections.CollectionUtils;
import org.apache.poi.ss.usermodel.Row;

public class OriginalBillImportPlugin extends AbstractOriginalBillImportPlugin implements SimFormPluginConstellationUntrans {

    /**
     * 全电-建筑服务：发生地、发生地详细地址、跨地市标志、建筑服务名称
     **/
    private boolean checkAllEleBuildType(String specialType, Row row, Map<String, Object> originalBill, Map<String, FileField> extraFieldMap, Map<String, String> errMap) {
        boolean checkBuild = true;
        if (checkMapValueNull(originalBill, "simpleaddress")) {
            checkBuild = false;
            ExcelHelper.setErrorMessage(row, extraFieldMap.get("simpleaddress_" + specialType), ResManager.loadKDString("建筑服务发生地不能为空", "OriginalBillImportPlugin_240", "imc-sim-formplugin"), errMap);
        }
        String detailAddress = (String) originalBill.get("detailaddress");
        if (checkBuild) {
            String totalAddress = originalBill.get("simpleaddress") + (detailAddress == null ? "" : detailAddress);
            if (totalAddress.length() > 120) {
                checkBuild = false;
                ExcelHelper.setErrorMessage(row, extraFieldMap.get("simpleaddress_" + specialType), ResManager.loadKDString("建筑服务发生地+发生地详细地址长度限制为120字符", "OriginalBillImportPlugin_241", "imc-sim-formplugin"), errMap);
            }
        }
        if (checkMapValueNull(originalBill, "crosscitysign")) {
            checkBuild = false;
            ExcelHelper.setErrorMessage(row, extraFieldMap.get("crosscitysign_" + specialType), ResManager.loadKDString("跨地市标志不能为空", "OriginalBillImportPlugin_230", "imc-sim-formplugin"), errMap);
        }
        if (checkMapValueNull(originalBill, "buildingname")) {
            checkBuild = false;
            ExcelHelper.setErrorMessage(row, extraFieldMap.get("buildingname_" + specialType), ResManager.loadKDString("建筑服务名称不能为空", "OriginalBillImportPlugin_242", "imc-sim-formplugin"), errMap);
        }
        return checkBuild;
    }

    /**
     * 全电-差额征税：校验差额明细，校验通过后写入单据的差额明细分录
     **/
    private boolean checkAllEleDeduction(Map<String, String> errMap, Map<String, Object> originalBill, DynamicObject bill, Map<String, FileField> extraFieldMap, Map<String, FileField> fieldMap) {
        String taxationstyle = (String) originalBill.get("taxationstyle");
        if (!TaxedTypeEnum.all_e_deduction.getValue().equals(taxationstyle)) {
            return true;
        }
        List<Map<String, Object>> deductions = (List<Map<String, Object>>) originalBill.get("deductions");
        if (CollectionUtils.isEmpty(deductions)) {
            ExcelHelper.setErrorMessage((Row) originalBill.get("row"), fieldMap.get("taxationstyle"), ResManager.loadKDString("征税方式为差额征税-差额开票，差额明细必填", "OriginalBillImportPlugin_244", "imc-sim-formplugin"), errMap);
            return false;
        } else {
            boolean checkFlag = true;
            HashMap<String, JSONObject> deducInvoiceMap=new HashMap<>();
            for (Map<String, Object> deduction : deductions) {
                Row row = (Row) deduction.get("row");
                if (!(Boolean) deduction.get("flag")) {
                    checkFlag = false;
                }
                boolean invoiceExists = false;
                String evidencetype = (String) deduction.get("evidencetype");
                if (StringUtils.isBlank(evidencetype)) {
                    checkFlag = false;
                    ExcelHelper.setErrorMessage(row, extraFieldMap.get("etaxinvoiceno"), ResManager.loadKDString("凭证类型不能为空", "OriginalBillImportPlugin_267", "imc-sim-formplugin"), errMap);
                    continue;
                }
                // 按凭证类型查询本组织已开发票，回填凭证合计金额与开票日期
                switch (evidencetype) {
                    case "01":
                        if (checkMapValueNull(deduction, "etaxinvoiceno")) {
                            checkFlag = false;
                            ExcelHelper.setErrorMessage(row, extraFieldMap.get("etaxinvoiceno"), ResManager.loadKDString("数电票号码不能为空", "OriginalBillImportPlugin_245", "imc-sim-formplugin"), errMap);
                        } else {
                            QFilter qFilter = InvoiceQFilterUtil.getInvoiceByCodeAndNo("", (String) deduction.get("etaxinvoiceno"))
                                    .and("orgid", "=", RequestContext.get().getOrgId());
                            DynamicObject o = BusinessDataServiceHelper.loadSingle("sim_vatinvoice", String.join(",", "totalamount", "issuetime"), qFilter.toArray());
                            if (o != null) {
                                invoiceExists = true;
                                deduction.put("orievidenceamount", o.getBigDecimal("totalamount"));
                                deduction.put("invoicedate", DateUtils.format(o.getDate("issuetime")));
                                fillInMapValue(deduction, "evidenceamount", o.getBigDecimal("totalamount").stripTrailingZeros().toPlainString());
                            }
                        }
                        break;
                    case "02":
                    case "03":
                    case "04":
                        String deductioninvoicecode = (String) deduction.get("deductioninvoicecode");
                        String deductioninvoiceno = (String) deduction.get("deductioninvoiceno");
                        if (StringUtils.isNotBlank(deductioninvoicecode) && StringUtils.isNotBlank(deductioninvoiceno)) {
                            QFilter qFilter = InvoiceQFilterUtil.getInvoiceByCodeAndNo(deductioninvoicecode, deductioninvoiceno)
                                    .and("orgid", "=", RequestContext.get().getOrgId());
                            DynamicObject o = BusinessDataServiceHelper.loadSingle("sim_vatinvoice", String.join(",", "totalamount", "issuetime"), qFilter.toArray());
                            if (o != null) {
                                invoiceExists = true;
                                deduction.put("orievidenceamount", o.getBigDecimal("totalamount"));
                                deduction.put("invoicedate", DateUtils.format(o.getDate("issuetime")));
                                fillInMapValue(deduction, "evidenceamount", o.getBigDecimal("totalamount").stripTrailingZeros().toPlainString());
                            }
                        }
                        break;
                    default:
                        break;
                }
                BigDecimal evidenceamount = BigDecimal.ZERO;
                String evidenceamountTemp = (String) deduction.get("evidenceamount");
                if (!StringUtils.isBlank(evidenceamountTemp) && BigDecimalUtil.isNumber(evidenceamountTemp)) {
                    evidenceamount = new BigDecimal(evidenceamountTemp);
                } else {
                    ExcelHelper.setErrorMessage(row, extraFieldMap.get("evidenceamount"), ResManager.loadKDString("凭证合计金额必填", "OriginalBillImportPlugin_246", "imc-sim-formplugin"), errMap);
                    checkFlag = false;
                }
                BigDecimal deductionamount = BigDecimal.ZERO;
                String deductionamountTemp = (String) deduction.get("deductionamount");
                if (!StringUtils.isBlank(deductionamountTemp) && BigDecimalUtil.isNumber(deductionamountTemp)) {
                    deductionamount = new BigDecimal(deductionamountTemp);
                } else {
                    ExcelHelper.setErrorMessage(row, extraFieldMap.get("deductionamount"), ResManager.loadKDString("本次扣除金额必填", "OriginalBillImportPlugin_247", "imc-sim-formplugin"), errMap);
                    checkFlag = false;
                }
                if (evidenceamount.compareTo(BigDecimal.ZERO) != 0 && deductionamount.compareTo(evidenceamount) > 0) {
                    ExcelHelper.setErrorMessage(row, extraFieldMap.get("deductionamount"), ResManager.loadKDString("本次扣除金额不能大于凭证合计金额", "OriginalBillImportPlugin_248", "imc-sim-formplugin"), errMap);
                    checkFlag = false;
                }
                // 凭证类型合法性校验：须为"0"加一位数字
                if (StringUtils.isNotBlank(evidencetype)) {
                    if (evidencetype.length() == 2 && evidencetype.startsWith("0")) {
                        String temp = evidencetype.replace("0", "");
                        if (temp.length() != 1 || !BigDecimalUtil.isNumber(temp)) {
                            ExcelHelper.setErrorMessage(row, extraFieldMap.get("evidencetype"), ResManager.loadKDString("凭证类型错误", "OriginalBillImportPlugin_249", "imc-sim-formplugin"), errMap);
                            checkFlag = false;
                        }
                    } else {
                        ExcelHelper.setErrorMessage(row, extraFieldMap.get("evidencetype"), ResManager.loadKDString("凭证类型错误", "OriginalBillImportPlugin_249", "imc-sim-formplugin"), errMap);
                        checkFlag = false;
                    }
                }
                // 按凭证类型校验必填项，并清空与该类型无关的字段
                switch (evidencetype) {
                    case "01":
                        if (checkMapValueNull(deduction, "invoicedate")) {
                            checkFlag = false;
                            ExcelHelper.setErrorMessage(row, extraFieldMap.get("invoicedate"), ResManager.loadKDString("开票日期不能为空", "OriginalBillImportPlugin_250", "imc-sim-formplugin"), errMap);
                        }
                        deduction.put("deductioninvoicecode","");
                        deduction.put("deductioninvoiceno","");
                        JSONObject json=getJsonObject(deducInvoiceMap, deduction, (String) deduction.get("etaxinvoiceno"), invoiceExists);
                        if(null!=json&&invoiceExists) {
                            BigDecimal oriInvoiceAmount=json.getBigDecimal("orievidenceamount");
                            if(deductionamount.abs().compareTo(oriInvoiceAmount.abs())>0){
                                throw new MsgException(ResManager.loadKDString("发票代码%1$s、发票号码%2$s,扣除金额超过发票金额","OriginalBillImportPlugin_261",
                                        "imc-sim-formplugin"));
                            }
                        }
                        break;
                    case "02":
                    case "03":
                    case "04":
                        if (checkMapValueNull(deduction, "deductioninvoicecode")) {
                            checkFlag = false;
                            ExcelHelper.setErrorMessage(row, extraFieldMap.get("deductioninvoicecode"), ResManager.loadKDString("发票代码不能为空", "OriginalBillImportPlugin_252", "imc-sim-formplugin"), errMap);
                        }
                        if (checkMapValueNull(deduction, "deductioninvoiceno")) {
                            checkFlag = false;
                            ExcelHelper.setErrorMessage(row, extraFieldMap.get("deductioninvoiceno"), ResManager.loadKDString("发票号码不能为空", "OriginalBillImportPlugin_253", "imc-sim-formplugin"), errMap);
                        }
                        if (checkMapValueNull(deduction, "invoicedate")) {
                            checkFlag = false;
                            ExcelHelper.setErrorMessage(row, extraFieldMap.get("invoicedate"), ResManager.loadKDString("开票日期不能为空", "OriginalBillImportPlugin_250", "imc-sim-formplugin"), errMap);
                        }
                        deduction.put("etaxinvoiceno","");
                        json=getJsonObject(deducInvoiceMap, deduction, deduction.get("invoicecode")+""+deduction.get("invoiceno"), invoiceExists);
                        if(null!=json&&invoiceExists) {
                            BigDecimal oriInvoiceAmount=json.getBigDecimal("orievidenceamount");
                            if(deductionamount.abs().compareTo(oriInvoiceAmount.abs())>0){
                                throw new MsgException(ResManager.loadKDString("发票代码%1$s、发票号码%2$s,扣除金额超过发票金额","OriginalBillImportPlugin_261",
                                        "imc-sim-formplugin"));
                            }
                        }
                        break;
                    case "08":
                    case "09":
                        deduction.put("deductioninvoicecode","");
                        deduction.put("deductioninvoiceno","");
                        deduction.put("etaxinvoiceno","");
                        deduction.put("invoicedate","");
                        if (checkMapValueNull(deduction, "deductionremark")) {
                            checkFlag = false;
                            ExcelHelper.setErrorMessage(row, extraFieldMap.get("deductionremark"), ResManager.loadKDString("备注不能为空", "OriginalBillImportPlugin_254", "imc-sim-formplugin"), errMap);
                        }
                        break;
                    default:
                        deduction.put("deductioninvoicecode","");
                        deduction.put("deductioninvoiceno","");
                        deduction.put("etaxinvoiceno","");
                        deduction.put("invoicedate","");
                        break;
                }
            }
            if (checkFlag) {
                DynamicObjectCollection deductionColl = bill.getDynamicObjectCollection("deductions");
                deductionColl.clear();
                for (Map<String, Object> deduction : deductions) {
                    DynamicObject deductionObj = deductionColl.addNew();
                    DynamicObjectUtil.map2DynamicObject(deduction, deductionObj);
                }
            }
            return checkFlag;
        }

    }

    private JSONObject getJsonObject(HashMap<String, JSONObject> deducInvoiceMap, Map<String, Object> deduction,
                                     String key, boolean invoiceExists) {
        JSONObject json = deducInvoiceMap.get(key);
        BigDecimal deductionamount = BigDecimal.ZERO;
        String deductionamountTemp = (String) deduction.get("deductionamount");
        if (StringUtils.isNotBlank(deductionamountTemp) && BigDecimalUtil.isNumber(deductionamountTemp)) {
            deductionamount = new BigDecimal(deductionamountTemp);
        }
        if (null == json && invoiceExists) {
            json = new JSONObject();
            json.put("orievidenceamount", deduction.get("orievidenceamount"));
            json.put("deductionamount", deductionamount);
            deducInvoiceMap.put(key, json);
        } else if (null != json && invoiceExists) {
            json = deducInvoiceMap.get(key);
            json.put("deductionamount", json.getBigDecimal("deductionamount").add(deductionamount));
        }
        return json;
    }

    /**
     * 电子票且按默认方式校验时，交付手机和交付邮箱不能同时为空
     **/
    private boolean checkOrigianlBillCustPhoneAndEmail(Map<String, String> errMap, Map<String, Object> originalBill, Map<String, FileField> fieldMap, String checkPhone) {
        String invoicetype = (String) originalBill.get("invoicetype");
        if (InvoiceUtils.isEtcInvoice(invoicetype) && CheckPhoneEnum.DEFAULT.getCode().equals(checkPhone)) {
            String buyerphone = (String) originalBill.get("buyerphone");
            String buyeremail = (String) originalBill.get("buyeremail");
            if (StringUtils.isBlank(buyerphone) && StringUtils.isBlank(buyeremail)) {
                ExcelHelper.setErrorMessage((Row) originalBill.get("row"), fieldMap.get("buyerphone"), ResManager.loadKDString("开电子票时交付手机与交付邮箱不能同时为空", "OriginalBillImportPlugin_255", "imc-sim-formplugin"), errMap);
                return false;
            }
        }
        return true;
    }


}
