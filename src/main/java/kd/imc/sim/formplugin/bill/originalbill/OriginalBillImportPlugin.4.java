package kd.imc.sim.formplugin.bill.originalbill;
import com.google.common.collect.Sets;
import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.bdm.common.constant.ApiErrCodeEnum;
import kd.imc.bdm.common.dto.SaleAddrAndPayeeDTO;
import kd.imc.bdm.common.helper.ExcelHelper;
import kd.imc.bdm.common.message.exception.MsgException;
import kd.imc.bdm.common.model.DrawerStrategyDTO;
import kd.imc.bdm.common.model.FileField;
import kd.imc.bdm.common.util.GBKUtils;
import kd.imc.bdm.common.util.MaterialInfoUtil;
import kd.imc.sim.common.helper.BillValidaterHelper;
import kd.imc.sim.common.helper.InvTitleMatchHelper;
import kd.imc.sim.common.helper.MaterialToGoodsInfoHelp;
import kd.imc.sim.common.helper.cache.GoodsInfoCacheHelper;
import kd.imc.sim.common.utils.MathUtils;
import kd.imc.sim.untrans.SimFormPluginConstellationUntrans;
import org.apache.poi.ss.usermodel.Row;

public class OriginalBillImportPlugin extends AbstractOriginalBillImportPlugin implements SimFormPluginConstellationUntrans {

    private static final Log LOGGER = LogFactory.getLog(OriginalBillImportPlugin.class);

    private String getStrategy(DrawerStrategyDTO strategy, String key) {
        String strategyStr = "0";
        switch (key) {
            case "drawer":
                strategyStr = strategy.getDrawerStrategy();
                break;
            case "reviewer":
                strategyStr = strategy.getReviewerStrategy();
                break;
            case "payee":
                strategyStr = strategy.getPayeeStrategy();
                break;
            default:
                break;
        }
        return strategyStr;
    }

    private String getSPecialUser(DrawerStrategyDTO strategy, String key) {
        String speicialUser = "";
        switch (key) {
            case "drawer":
                speicialUser = strategy.getDrawerName();
                break;
            case "reviewer":
                speicialUser = strategy.getReviewerName();
                break;
            case "payee":
                speicialUser = strategy.getPayeeName();
                break;
            default:
                break;
        }
        return speicialUser;
    }

    private boolean checkItemCommon(Map<String, Object> originalItemMap, Map<String, FileField> fieldMap, Map<String, String> errMap, boolean isHint, boolean isSplit) {
        boolean flag = true;
        Row row = (Row) originalItemMap.get("row");
        String goodsName = (String) originalItemMap.get("goodsname");
        if (StringUtils.isBlank(goodsName)) {
            flag = false;
            ExcelHelper.setErrorMessage(row, fieldMap.get("goodsname"), ResManager.loadKDString("商品名称不能为空", "OriginalBillImportPlugin_152", "imc-sim-formplugin"), errMap);
        }

        String unit = (String) originalItemMap.get("unit");
        if (StringUtils.isNotBlank(unit) && GBKUtils.getGBKLength(unit) > 22) {
            if (isSplit) {
                originalItemMap.put("unit", GBKUtils.cutGBKString(unit, 22));
            } else if (isHint) {
                flag = false;
                ExcelHelper.setErrorMessage(row, fieldMap.get("unit"), ApiErrCodeEnum.INVOICE_OPEN_GOODUNIT.getMsg(), errMap);
            }
        }

        String specification = (String) originalItemMap.get("specification");
        if (StringUtils.isNotBlank(specification) && GBKUtils.getGBKLength(specification) > 40) {
            if (isSplit) {
                originalItemMap.put("specification", GBKUtils.cutGBKString(specification, 40));
            } else if (isHint) {
                flag = false;
                ExcelHelper.setErrorMessage(row, fieldMap.get("specification"), ApiErrCodeEnum.INVOICE_OPEN_SPECIFICATION.getMsg(), errMap);
            }
        }

        String simpleName = "*" + originalItemMap.get("goodssimplename") + "*";
        if ((simpleName + goodsName).length() > 100 && isSplit) {
            originalItemMap.put("goodsname", StringUtils.substring(simpleName + goodsName, 0, 100));
        } else if (goodsName != null && goodsName.length() > 100 && isHint) {
            flag = false;
            ExcelHelper.setErrorMessage(row, fieldMap.get("goodsname"), ApiErrCodeEnum.INVOICE_OPEN_GOODNAMELENGTH.getMsg(), errMap);
        }

        return flag;
    }

    private void matchingOriginalBill(Map<String, List<Map<String, Object>>> invoiceListMap, SaleAddrAndPayeeDTO saleAddrAndPaye) {
        try {
            BillValidaterHelper.setSaleInfoByTaxNo(invoiceListMap, saleAddrAndPaye);
            LOGGER.info("匹配购方抬头：{}", invoiceListMap.size());

            InvTitleMatchHelper.matchInvTitle(invoiceListMap, RequestContext.get().getOrgId());

            boolean goodsInfoSwitch = getGoodsInfoSwitch(RequestContext.get().getOrgId());
            boolean isCompletion = MaterialToGoodsInfoHelp.getCompletion(RequestContext.get().getOrgId());
            LOGGER.info(String.format("OriginalBillImportPlugin checkOriginalBill: %s", goodsInfoSwitch));
            Map<String, DynamicObject> goodsNameMap = new HashMap<>(invoiceListMap.size());
            Map<String, DynamicObject> goodsCodeMap = new HashMap<>(invoiceListMap.size());
            if (goodsInfoSwitch || isCompletion) {
                Set<String> codeSet = Sets.newHashSet();
                Set<String> nameSet = Sets.newHashSet();
                Set<String> materialTypeSet = Sets.newHashSet();
                for (Map.Entry<String, List<Map<String, Object>>> entry : invoiceListMap.entrySet()) {
                    List<Map<String, Object>> invoiceList = entry.getValue();

                    MaterialToGoodsInfoHelp.intiQuerySet(codeSet, nameSet, materialTypeSet, invoiceList);
                }
                MaterialInfoUtil.getInstance(RequestContext.get().getOrgId(), nameSet, codeSet, materialTypeSet, false);
                goodsNameMap = GoodsInfoCacheHelper.getGoodsInfo("name", RequestContext.get().getOrgId(), nameSet);
                goodsCodeMap = GoodsInfoCacheHelper.getGoodsInfo("number", RequestContext.get().getOrgId(), codeSet);
            }
            Map<String, String> checkGoodsCodeMap = new HashMap<>(8);
            if (goodsInfoSwitch) {
                for (Map.Entry<String, List<Map<String, Object>>> entry : invoiceListMap.entrySet()) {
                    List<Map<String, Object>> invoiceList = entry.getValue();
                    for (Map<String, Object> detail : invoiceList) {
                        String spbm = (String) detail.get("spbm");
                        String goodsName = (String) detail.get("goodsname");

                        if (checkGoodsInfo(detail)) {
                            LOGGER.info(String.format("编号：%s，名称：%s数据已完整，不需要进行开票项映射", spbm, goodsName));
                            continue;
                        }

                        fillInGoodsInfo(detail, goodsNameMap, goodsCodeMap, false, false);

                        if (goodsCodeMap.containsKey(spbm) || goodsNameMap.containsKey(goodsName)) {
                            LOGGER.info(String.format("名称作为开票项已经匹配完成，直接返回 code:%s name:%s", spbm, goodsName));
                            continue;
                        }

                        MaterialToGoodsInfoHelp.matchGoodsInfoJournal(detail, spbm, goodsName);

                        String goodsCode = checkGoodsCodeMap.get(goodsName);
                        if (StringUtils.isBlank(goodsCode)) {
                            MaterialToGoodsInfoHelp.setGoodsInfoByInstitute(detail, checkGoodsCodeMap);
                        } else {
                            detail.put("goodscode", goodsCode);
                        }

                    }
                }
            } else if (isCompletion) {
                boolean isCompletionPolicylogo = MaterialToGoodsInfoHelp.getCompletionPolicylogo(RequestContext.get().getOrgId());
                for (Map.Entry<String, List<Map<String, Object>>> entry : invoiceListMap.entrySet()) {
                    List<Map<String, Object>> invoiceList = entry.getValue();
                    for (Map<String, Object> detail : invoiceList) {
                        fillInGoodsInfo(detail, goodsNameMap, goodsCodeMap, true, isCompletionPolicylogo);
                    }
                }
            }
        } catch (MsgException msg) {
            throw msg;
        } catch (Exception e) {
            LOGGER.error("开票申请单导入匹配物料异常 " + e.getMessage());
        } finally {
            MaterialInfoUtil.clear();
        }
    }

    private void writeDefaultData(Map<String, Object> map) {

        map.put("creator", RequestContext.get().getUserId());
        map.put("orgid", RequestContext.get().getOrgId());
        map.put("jqbh", getModel().getValue("jqbh"));
        map.put("confirmstate", "0");
        map.put("validstate", "0");
        map.put("split", "1");
        map.put("priority", "0");
        map.put("billsource", "1");
        map.put("systemsource", "Kingdee_Excel");
        map.put("billsourcetype", "A");

    }

    private void writeBillMainData(DynamicObject obj, BigDecimal invoiceAmount, BigDecimal totalTax, BigDecimal totalTaxAmount) {

        obj.set("billdate", new Date());
        obj.set("createdate", new Date());
        obj.set("buyertaxno", obj.getString("buyertaxno").toUpperCase());
        totalTaxAmount = totalTaxAmount.setScale(2, BigDecimal.ROUND_HALF_UP);
        obj.set("totalamount", totalTaxAmount);
        obj.set("oldtotalamount", totalTaxAmount);
        invoiceAmount = invoiceAmount.setScale(2, BigDecimal.ROUND_HALF_UP);
        obj.set("invoiceamount", invoiceAmount);
        obj.set("surplusamount", invoiceAmount);
        totalTax = totalTax.setScale(2, BigDecimal.ROUND_HALF_UP);
        obj.set("totaltax", totalTax);
        obj.set("surplustax", totalTax);
        obj.set("billproperties", totalTaxAmount.compareTo(BigDecimal.ZERO) >= 0 ? "1" : "-1");
        obj.set("producttype", "1");

    }

    private void writeRemainAmount(Map<String, Object> originalBill, DynamicObject originalItem) {
        originalItem.set("taxamount", originalItem.getBigDecimal("taxamount").setScale(2, BigDecimal.ROUND_HALF_UP));
        originalItem.set("amount", originalItem.getBigDecimal("amount").setScale(2, BigDecimal.ROUND_HALF_UP));
        originalItem.set("tax", originalItem.getBigDecimal("tax").setScale(2, BigDecimal.ROUND_HALF_UP));
        String hsbz = (String) originalBill.get("hsbz");
        originalItem.set("remainvalidamount", "0".equals(hsbz) ? originalItem.get("amount") : originalItem.get("taxamount"));
        originalItem.set("remainvalidtax", originalItem.get("tax"));
        originalItem.set("remainvalidnum", originalItem.get("num"));
    }

    private void checkDiscount(Map.Entry<String, List<Map<String, Object>>> entry, Map<String, FileField> fieldMap, Map<String, String> errMap) {
        List<Map<String, Object>> items = entry.getValue();
        Map<String, Object> firstRow = items.get(0);
        String firstRowtype = (String) firstRow.get("rowtype");
        if ("1".equals(firstRowtype)) {//折扣行
            ExcelHelper.setErrorMessage((Row) firstRow.get("row"), fieldMap.get("rowtype"), ResManager.loadKDString("第一行不允许为折扣行", "OriginalBillImportPlugin_157", "imc-sim-formplugin"), errMap);
        }
        String firstDiscountRate = (String) firstRow.get("discountrate");
        if (StringUtils.isNotBlank(firstDiscountRate)) {
            //校验折扣率
            BigDecimal discountRate = new BigDecimal(firstDiscountRate);
            if (discountRate.compareTo(BigDecimal.ONE) >= 0 || discountRate.compareTo(BigDecimal.ZERO) <= 0) {
                ExcelHelper.setErrorMessage((Row) firstRow.get("row"), fieldMap.get("discountrate"), ResManager.loadKDString("折扣率不合法", "OriginalBillImportPlugin_158", "imc-sim-formplugin"), errMap);
            }
        }
        // 发票明细的折扣行必须紧跟所折扣行后，并且金额不能大于被折扣项， 折扣行上一行不为折扣行
        for (int i = 1; i < items.size(); i++) {
            Map<String, Object> item = items.get(i);
            String rowType = (String) item.get("rowtype");
            if ("1".equals(rowType)) {//折扣行
                String amount = (String) item.get("amount");
                if (StringUtils.isBlank(amount)) {
                    continue;
                }
                String taxRate = (String) item.get("taxrate");
                Map<String, Object> preItem = items.get(i - 1);
                String deductionStr = (String) preItem.get("deduction");
                String preItemRowType = (String) preItem.get("rowtype");
                String preItemAmount = StringUtils.isBlank(preItem.get("amount")) ? "0" : (String) preItem.get("amount");
                String preTaxRate = (String) preItem.getOrDefault("taxrate", "");
                if ("0".equals(preItemRowType)) {//上一行为整单折扣行
                    ExcelHelper.setErrorMessage((Row) firstRow.get("row"), fieldMap.get("rowtype"), ResManager.loadKDString("折扣行上一行不允许是整单折扣行", "OriginalBillImportPlugin_159", "imc-sim-formplugin"), errMap);
                } else if ("1".equals(preItemRowType)) {//上一行为折扣行
                    ExcelHelper.setErrorMessage((Row) firstRow.get("row"), fieldMap.get("rowtype"), ResManager.loadKDString("折扣行上一行不允许是折扣行", "OriginalBillImportPlugin_160", "imc-sim-formplugin"), errMap);
                } else {//上一行为被折扣行

                    // 折扣行对应的被折扣行，其实就是折扣行的上一行
                    // 上一行填了扣除额时，先从折扣金额中减去扣除额，再与上一行金额比对
                    BigDecimal calcAmount = StringUtils.isBlank(deductionStr) ? new BigDecimal(amount) : new BigDecimal(amount).subtract(new BigDecimal(deductionStr));

                    if (calcAmount.abs().compareTo(new BigDecimal(preItemAmount).abs()) > 0) {
                        if (MathUtils.isZero(new BigDecimal(preItemAmount))) {
                            ExcelHelper.setErrorMessage((Row) firstRow.get("row"), fieldMap.get("rowtype"), ResManager.loadKDString("填了折扣时，金额不能为0", "OriginalBillImportPlugin_161", "imc-sim-formplugin"), errMap);
                        } else {
                            ExcelHelper.setErrorMessage((Row) firstRow.get("row"), fieldMap.get("rowtype"), ResManager.loadKDString("折扣行金额不能大于被折扣行", "OriginalBillImportPlugin_162", "imc-sim-formplugin"), errMap);
                        }
                    }
                }
                if (new BigDecimal(amount).compareTo(BigDecimal.ZERO) >= 0) {
                    ExcelHelper.setErrorMessage((Row) firstRow.get("row"), fieldMap.get("rowtype"), ResManager.loadKDString("折扣行金额不能大于等于0", "OriginalBillImportPlugin_163", "imc-sim-formplugin"), errMap);
                }
                if (new BigDecimal(preItemAmount).compareTo(BigDecimal.ZERO) <= 0) {
                    ExcelHelper.setErrorMessage((Row) item.get("row"), fieldMap.get("rowtype"), ResManager.loadKDString("折扣行上一行金额不能小于等于0", "OriginalBillImportPlugin_164", "imc-sim-formplugin"), errMap);
                }
                if (!preTaxRate.equals(taxRate)) {
                    ExcelHelper.setErrorMessage((Row) item.get("row"), fieldMap.get("taxrate"), ResManager.loadKDString("折扣行应与被折扣行税率一致", "OriginalBillImportPlugin_165", "imc-sim-formplugin"), errMap);
                }
                item.put("policycontants", preItem.get("policycontants"));
                item.put("policylogo", preItem.get("policylogo"));
                item.put("goodsname", preItem.get("goodsname"));
                item.put("goodscode", preItem.get("goodscode"));
                item.put("goodssimplename", preItem.get("goodssimplename"));
                item.put("origoodsname", preItem.get("origoodsname"));
            }
        }
    }
}
