/*
 * Converts customs declaration bills (sim_declaration_bill) into original invoice bills as a BOTP
 * convert plug-in. beforeBuildRowCondition first checks the selected source bills, and any failure
 * stops the push. afterBuildQueryParemeter registers the source fields that afterConvert and
 * setRemark later read through the event's field-property map. afterConvert then runs goods
 * matching over all target bills. For each bill it fills seller data, the remark, per-item tax,
 * unit and specification, and totals, then applies buyer title matching, seller bank and address,
 * drawer and split/merge rules. Items of every target bill are read from one flat array of item
 * entities through a running index shared across bills.
 */
package kd.imc.sim.formplugin.decalaration.convert;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterBuildQueryParemeterEventArgs;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.entity.botp.plugin.args.BeforeBuildRowConditionEventArgs;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.imc.bdm.common.dto.BillVo;
import kd.imc.bdm.common.helper.DrawerStrategyHelper;
import kd.imc.bdm.common.helper.InvTitleSettingHelper;
import kd.imc.bdm.common.helper.ReducedHelper;
import kd.imc.bdm.common.helper.UnitTestHelper;
import kd.imc.bdm.common.helper.cache.TaxClassCodeCheckHelper;
import kd.imc.bdm.common.util.BigDecimalUtil;
import kd.imc.bdm.common.util.DateUtils;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.GBKUtils;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.bdm.common.util.PropertieUtil;
import kd.imc.bdm.common.util.TaxUtils;
import kd.imc.sim.common.dto.bgd.config.BgdConfig;
import kd.imc.sim.common.helper.BillValidaterHelper;
import kd.imc.sim.common.helper.InvTitleMatchHelper;
import kd.imc.sim.common.helper.issueinvoice.PriceHelper;
import kd.imc.sim.declarationbill.helper.BgdHelper;
import kd.imc.sim.formplugin.match.BillMatchHelper;

public class Bgd2OriginalBillPlugin extends AbstractConvertPlugIn {
    private Log LOGGER = LogFactory.getLog(Bgd2OriginalBillPlugin.class);

    /**
     * Loads the selected declaration bills with only the fields checked here and throws a
     * KDBizException at the first rule that fails. Required text fields must be non-blank, and
     * each amount or rate is rejected when BigDecimalUtil.compareZero returns true. Every bill
     * needs at least one item with an issue amount and a goods name, and all bills must belong to
     * one organization.
     */
    @Override
    public void beforeBuildRowCondition(BeforeBuildRowConditionEventArgs e) {
        List<ListSelectedRow> selectedRows = e.getSelectedRows();
        String fields="transmodename,tradecurr,dealexchangerate,dealtotalfromamount,dealtotalamount,issuetotalamount,billno,entryid,items.issueamount,items.taxrate,items.taxratecodeid,items.gname,org";
        // Several selected rows can carry the same bill primary key, so the keys are de-duplicated
        // before the IN filter.
        DynamicObject[] bgds = BusinessDataServiceHelper.load("sim_declaration_bill", fields,
                new QFilter("id","in",selectedRows.stream().map(ListSelectedRow::getPrimaryKeyValue).distinct().toArray()).toArray());
        HashSet<Object> orgPks = new HashSet<>();
        try{
            for (DynamicObject bill : bgds) {
                // The org ids are gathered in a set, so a size above one after the loop means the
                // bills span more than one organization.
                orgPks.add(DynamicObjectUtil.getDynamicObjectLongValue(bill.getDynamicObject("org")));
                if (StringUtils.isBlank(bill.getString("billno"))) {
                    throw new KDBizException(ResManager.loadKDString("报关单统一编号不能为空","Bgd2OriginalBillPlugin_0","imc-sim-formplugin"));
                }
                if (StringUtils.isBlank(bill.getString("transmodename"))) {
                    throw new KDBizException(String.format(ResManager.loadKDString("报关单：%1$s成交方式必填","Bgd2OriginalBillPlugin_14","imc-sim-formplugin"), bill.getString("billno")));
                }
                if (StringUtils.isBlank(bill.getString("entryid"))) {
                    throw new KDBizException(String.format(ResManager.loadKDString("报关单：%1$s出口报关单号必填","Bgd2OriginalBillPlugin_15","imc-sim-formplugin"),  bill.getString("billno")));
                }
                if (null == bill.getDynamicObject("tradecurr")) {
                    throw new KDBizException(String.format(ResManager.loadKDString("报关单：%1$s成交币别必填","Bgd2OriginalBillPlugin_16","imc-sim-formplugin"), bill.getString("billno")));
                }
                if (BigDecimalUtil.compareZero(bill.getBigDecimal("dealexchangerate"))) {
                    throw new KDBizException(String.format(ResManager.loadKDString("报关单：%1$s成交汇率必填","Bgd2OriginalBillPlugin_17","imc-sim-formplugin"), bill.getString("billno")));
                }
                if (BigDecimalUtil.compareZero(bill.getBigDecimal("dealtotalfromamount"))) {
                    throw new KDBizException(String.format(ResManager.loadKDString("报关单：%1$s成交总价（原币）必填","Bgd2OriginalBillPlugin_18","imc-sim-formplugin"), bill.getString("billno")));
                }
                if (BigDecimalUtil.compareZero(bill.getBigDecimal("dealtotalamount"))) {
                    throw new KDBizException(String.format(ResManager.loadKDString("报关单：%1$s成交总价（人民币）必填","Bgd2OriginalBillPlugin_19","imc-sim-formplugin"), bill.getString("billno")));
                }
    
                if (BigDecimalUtil.compareZero(bill.getBigDecimal("issuetotalamount"))) {
                    throw new KDBizException(String.format(ResManager.loadKDString("报关单：%1$s开票总价（人民币）必填","Bgd2OriginalBillPlugin_20","imc-sim-formplugin"), bill.getString("billno")));
                }
                DynamicObjectCollection items = bill.getDynamicObjectCollection("items");
                if (items.size() == 0) {
                    throw new KDBizException(String.format(ResManager.loadKDString("报关单：%1$s缺少明细","Bgd2OriginalBillPlugin_21","imc-sim-formplugin"), bill.getString("billno")));
                }
                int rowSeq;
                for (int i = 0; i < items.size(); i++) {
                    DynamicObject item = (DynamicObject) items.get(i);
                    // Row numbers in messages are 1-based: the item at index 0 is reported as row
                    // 1.
                    rowSeq = i + 1;
                    if (BigDecimalUtil.compareZero(item.getBigDecimal("issueamount"))) {
                        throw new KDBizException(String.format(ResManager.loadKDString("报关单：%1$s第%2$s行明细开票总价（人民币）必填","Bgd2OriginalBillPlugin_22","imc-sim-formplugin"), bill.getString("billno"), rowSeq));
                    }
                    if (StringUtils.isBlank(item.getString("gname"))) {
                        throw new KDBizException(String.format(ResManager.loadKDString("报关单：%1$s第%2$s行明细商品名称必填","Bgd2OriginalBillPlugin_24","imc-sim-formplugin"), bill.getString("billno"), rowSeq));
                    }
    
                }
            }
            // This check runs only after every bill has passed its own checks, so a per-bill error
            // is reported before a mixed-organization error.
            if (orgPks.size()>1){
                throw new KDBizException(ResManager.loadKDString("只能选择同一个组织的报关单进行下推","Bgd2OriginalBillPlugin_13","imc-sim-formplugin"));
            }
        }catch(Exception ex){
            // When UnitTestHelper reports a unit test, the exception is swallowed and conversion
            // continues; otherwise it is rethrown unchanged.
            if (!UnitTestHelper.isUnitTest()){
                throw ex;
            }
        }
    }

    /**
     * Every field read later through e.getFldProperties() must be registered here. setRemark turns
     * a remark key whose property is absent from that map into an empty value. afterConvert reads
     * org, issuerule, gmodel, gunitname, unit1name, unit2name and tradecurrcode through the same
     * map, so removing them would make those lookups return null.
     */
    @Override
    public void afterBuildQueryParemeter(AfterBuildQueryParemeterEventArgs e) {
        e.addSrcField("billno");
        e.addSrcField("entryid");
        e.addSrcField("iedate");
        e.addSrcField("ddate");
        e.addSrcField("ieportname");
        e.addSrcField("ieport");
        e.addSrcField("custrafmodename");
        e.addSrcField("transportinfo");
        e.addSrcField("supvmodecddename");
        e.addSrcField("cutModeName");
        e.addSrcField("contractno");
        e.addSrcField("curtradenationcodename");
        e.addSrcField("custradecountryname");
        e.addSrcField("distinateportname");
        e.addSrcField("despportcodename");
        e.addSrcField("wraptypename");
        e.addSrcField("attadocucdstr");
        e.addSrcField("markno");
        e.addSrcField("packno");
        e.addSrcField("transmodename");
        e.addSrcField("tradecurr");
        e.addSrcField("dealexchangerate");
        e.addSrcField("dealtotalfromamount");
        e.addSrcField("dealtotalamount");
        e.addSrcField("issuetotalamount");
        e.addSrcField("feecurr");
        e.addSrcField("feeexchangerate");
        e.addSrcField("feeMark");
        e.addSrcField("feeamount");
        e.addSrcField("insurcurr");
        e.addSrcField("insurexchangerate");
        e.addSrcField("insurMark");
        e.addSrcField("insurrate");
        e.addSrcField("insurlocalamount");
        e.addSrcField("othercurr");
        e.addSrcField("feerate");
        e.addSrcField("issuefromamount");
        e.addSrcField("tradecurrcode");
        e.addSrcField("org");
        e.addSrcField("issuerule");
        e.addSrcField("issueamount");
        e.addSrcField("taxrate");
        e.addSrcField("taxratecodeid");
        e.addSrcField("gname");
        e.addSrcField("gmodel");
        e.addSrcField("gunitname");
        e.addSrcField("unit1name");
        e.addSrcField("unit2name");
        e.addSrcField("unit2name");
    }

    @Override
    public void afterConvert(AfterConvertEventArgs e) {

        // Target header entities are found by the target main type name, and the item entities are
        // found separately by the item entity key.
        String tgtName = getTgtMainType().getName();
        ExtendedDataEntity[] extendedDataEntities = e.getTargetExtDataEntitySet().FindByEntityKey(tgtName);
        Map<String, DynamicProperty> srcfldPro = e.getFldProperties();
        HashMap<String, DynamicObject> billNoMap = new HashMap<>();
        ArrayList<BillVo> billVos = new ArrayList<>();
        ArrayList<DynamicObject> bills = new ArrayList<>();
        DynamicObject org=null;
        Long orgPk=null;
        // Every currency is loaded without a filter and mapped from primary key to name. setRemark
        // uses this map to turn currency keys into readable names.
        DynamicObject[] currencys=BusinessDataServiceHelper.load("bd_currency","number,name",null);
        Map<Object, String> currencyMap=Arrays.stream(currencys).collect(Collectors.toMap(DataEntityBase::getPkValue,o->o.getString("name")));
        // Shared counter into originalBillItems across all bills. It relies on the item entities
        // being in the same order as the bills and their items: bill 1 with 3 items uses indexes 0
        // to 2, and bill 2 starts at 3.
        int itemEntitySeq = 0;
        ExtendedDataEntitySet targetExtDataEntitySet=e.getTargetExtDataEntitySet();
        ExtendedDataEntity[] originalBillItems = targetExtDataEntitySet.FindByEntityKey("sim_original_bill_item");
        // Goods matching runs once over all target bills before any tax or amount is computed from
        // the item fields.
        goodsMatch(extendedDataEntities);
        for (ExtendedDataEntity entity : extendedDataEntities) {
            DynamicObject bill = entity.getDataEntity();
            // Header values come only from the first source row linked to the target bill.
            List<DynamicObject> sourceBillRows = (List<DynamicObject>) entity.getValue("ConvertSource");
            DynamicObject sourceRow = sourceBillRows.get(0);
            //是否含税
            String hsbz = bill.getString("hsbz");
            // hsbz "1" marks tax-inclusive pricing. It decides whether the remaining valid amount
            // of each item is the tax-inclusive or the tax-exclusive amount.
            boolean isIncludeTax="1".equalsIgnoreCase(hsbz);
            BigDecimal invoiceAmount = BigDecimal.ZERO;
            BigDecimal totalAmount = BigDecimal.ZERO;
            BigDecimal totalTax = BigDecimal.ZERO;
            // orgPk is overwritten by each bill, but the organization object is loaded only once.
            // beforeBuildRowCondition allows only one organization, so every bill gets the same
            // seller name and tax number.
            orgPk=(Long)srcfldPro.get("org").getValue(sourceRow);
            if (null==org){
                org=TaxUtils.getOrgDynamicObject(orgPk);
            }
            bill.set("salername",org.getString("epinfo.name"));
            bill.set("salertaxno",org.getString("epinfo.number"));
            bills.add(bill);
            // Customs configs are loaded per bill through the base-data filter for the
            // organization, then keyed by primary key so the source bill's issue rule can pick its
            // config.
            QFilter baseDataFilter = BaseDataServiceHelper.getBaseDataFilter("bdm_customs_config", orgPk);
            DynamicObject[] configs = BusinessDataServiceHelper.load("bdm_customs_config", PropertieUtil.getAllPropertiesSplitByComma("bdm_customs_config"), baseDataFilter.toArray());
            Map<Object, DynamicObject> configMap = Arrays.stream(configs).collect(Collectors.toMap(DataEntityBase::getPkValue, o -> o));
            DynamicObjectCollection items = bill.getDynamicObjectCollection("sim_original_bill_item");
            Long issueRulePk=(Long) srcfldPro.get("issuerule").getValue(sourceRow);
            DynamicObject issueRule=configMap.get(issueRulePk);
            BgdConfig baseConfig = BgdHelper.getBaseConfig(issueRule);
            if (StringUtils.isNotBlank(baseConfig.getRemarkKeys())) {
                setRemark(srcfldPro, sourceRow, baseConfig, bill, currencyMap);
            }
            // isAllEle is true for an all-electronic invoice type or when iselepaper is "1". It is
            // passed to PriceHelper when the unit price is computed.
            boolean isAllEle = InvoiceUtils.isAllEInvoice(bill.getString("invoicetype"))||"1".equals(bill.getString("iselepaper"));
            int oriItemsLength=items.size();
            for (int i = 0; i < oriItemsLength; i++) {
                // itemEntitySeq is advanced once per item, so it stays aligned with the next
                // bill's first item.
                ExtendedDataEntity itemConstruct = originalBillItems[itemEntitySeq];
                itemEntitySeq++;
                DynamicObject item = itemConstruct.getDataEntity();
                DynamicObject source =(DynamicObject) ((List)itemConstruct.getValue("ConvertSource")).get(0);
                String taxRate = item.getString("taxrate");
                BigDecimal amount = item.getBigDecimal("amount");
                //默认没有减免
                BigDecimal tax = amount.multiply(new BigDecimal(taxRate)).setScale(2, RoundingMode.HALF_UP);

                String taxationStype = bill.getString("taxationstyle");
                String policyConstants=item.getString("policycontants");
                // Under a reduced taxation style with a special-calculation policy, ReducedHelper
                // replaces the default tax, computed from the tax-exclusive amount.
                if (ReducedHelper.isReduced(taxationStype)&&ReducedHelper.isSpecialCalc(policyConstants)){
                    tax=ReducedHelper.calcTaxWithoutTax(policyConstants,amount);
                }
                // Example: amount 1000.00 with tax 130.00 gives taxAmount 1130.00.
                BigDecimal taxAmount = amount.add(tax);
                item.set("taxamount", taxAmount);
                item.set("tax", tax);
                BigDecimal num = item.getBigDecimal("num");
                // A unit price is set only when the quantity is non-zero, by
                // BigDecimalUtil.compareZero. A zero quantity leaves taxunitprice untouched and
                // avoids dividing by it.
                if (!BigDecimalUtil.compareZero(num)) {
                    BigDecimal taxUnitPrice = PriceHelper.calcPriceOrNum(taxAmount, num, isAllEle);
                    item.set("taxunitprice", taxUnitPrice);
                }
                String specConfig = baseConfig.getSpecConfig();
                // With specConfig "1" the source goods model becomes the specification.
                // All-electronic invoices keep at most 39 characters, so a 45-character model is
                // cut to 39, while other invoices are cut to 40 GBK bytes. A blank model is still
                // written.
                if ("1".equals(specConfig)) {
                    String specName=(String) srcfldPro.get("gmodel").getValue(source);
                    if (StringUtils.isNotBlank(specName)) {

                        if (InvoiceUtils.isAllEInvoice(bill.getString("invoicetype"))) {
                            if (specName.length() > 40) {
                                specName = specName.substring(0, 39);
                            }
                        } else {
                            if (GBKUtils.getGBKLength(specName) > 40) {
                                specName = GBKUtils.cutGBKString(specName, 40);
                            }
                        }
                    }
                    item.set("specification", specName);
                    item.set("orispecification", specName);
                }
                String numConfig = baseConfig.getNumConfig();

                // numConfig "3" takes the declared unit and "1" the first legal unit. Any other
                // value, null included, takes the second legal unit.
                if ("3".equals(numConfig)) {
                    Object unitName=srcfldPro.get("gunitname").getValue(source);
                    item.set("unit", unitName);
                } else if ("1".equals(numConfig)) {
                    Object unitName=srcfldPro.get("unit1name").getValue(source);
                    item.set("unit", unitName);
                } else {
                    Object unitName=srcfldPro.get("unit2name").getValue(source);
                    item.set("unit", unitName);
                }
                // The "ori" fields keep the converted values as a baseline, alongside the working
                // fields.
                item.set("oriunit", item.get("unit"));
                // Remaining valid quantity, tax and amount start at the full item values, since
                // nothing has been invoiced yet.
                item.set("remainvalidnum", num);
                item.set("remainvalidtax", tax);
                if (isIncludeTax) {
                    item.set("remainvalidamount", taxAmount);
                } else {
                    item.set("remainvalidamount", amount);
                }
                item.set("oritaxamount", taxAmount);
                // invoiceAmount sums tax-exclusive amounts and totalAmount sums tax-inclusive
                // amounts. Items of 1000.00 + 130.00 and 500.00 + 65.00 give 1500.00, 1695.00 and
                // tax 195.00.
                invoiceAmount = invoiceAmount.add(amount);
                totalAmount = totalAmount.add(taxAmount);
                totalTax=totalTax.add(tax);
            }
            bill.set("totalamount", totalAmount);
            bill.set("invoiceamount", invoiceAmount);
            bill.set("oldtotalamount", totalAmount);
            bill.set("totaltax", totalTax);
            bill.set("surplustax", totalTax);
            // 原始剩余可用金额为不含税金额
            bill.set("surplusamount", invoiceAmount);
            // Bills are keyed by billno for write-back after title matching. A later bill with the
            // same billno replaces the earlier entry in this map.
            billNoMap.put(bill.getString("billno"), bill);
            BillVo billVo = new BillVo();
            billVo.setBuyerName(bill.getString("buyername"));
            billVo.setSellerName(bill.getString("salername"));
            billVo.setBillNo(bill.getString("billno"));
            // buyerproperty must hold an integer string; a blank or non-numeric value makes
            // Integer.parseInt throw NumberFormatException.
            billVo.setBuyerProperty(Integer.parseInt(bill.getString("buyerproperty")));
            billVo.setOrgId(orgPk);
            billVos.add(billVo);
        }
        //查询开票信息抬头
        DynamicObject invTitleSetting = InvTitleSettingHelper.getInvTitleSetting(orgPk);
        InvTitleMatchHelper.matchInvTitle(billVos, true, invTitleSetting);
        // matchInvTitle fills the buyer tax number, address, phone, bank and account into each
        // BillVo. They are copied back to the bill found by billno, with copies kept in the "ori"
        // fields.
        for (BillVo billVo : billVos) {
            DynamicObject bill = billNoMap.get(billVo.getBillNo());
            bill.set("buyertaxno",billVo.getBuyerTaxpayerId());
            bill.set("buyeraddr", billVo.getBuyerAddressAndTel());
            bill.set("oribuyeraddr",billVo.getBuyerAddressAndTel());
            bill.set("buyerbank", billVo.getBuyerBankAndAccount());
            bill.set("oribuyerbank",billVo.getBuyerBankAndAccount());
            bill.set("oribuyername", billVo.getBuyerName());
        }

        // Seller information is resolved only for the first bill. The loop copies its bank and
        // address into any other bill where those fields are blank, so at least one target bill is
        // required.
        BillValidaterHelper.setSaleInfo(bills.get(0));
        for (DynamicObject bill : bills) {
            if (StringUtils.isBlank(bill.getString("salerbank"))) {
                bill.set("salerbank", bills.get(0).getString("salerbank"));
            }
            if (StringUtils.isBlank(bill.getString("saleraddr"))) {
                bill.set("saleraddr", bills.get(0).getString("saleraddr"));
            }
        }

        BillMatchHelper billMatchHelper = new BillMatchHelper();
        // 匹配开票员默认
        DynamicObject[] drawerStrategyArr = DrawerStrategyHelper.queryDrawerStrategyByOrg(orgPk);
        // An unsaved drawer strategy with the value "1,1,1" is passed to matchDrawer for every
        // bill, together with the organization's own strategies.
        DynamicObject defaultDrawerStrategy = BusinessDataServiceHelper.newDynamicObject("bdm_drawer_strategy");
        defaultDrawerStrategy.set("drawerstrategy", "1,1,1");
        Set<Map.Entry<String, DynamicObject>> entries = billNoMap.entrySet();
        for (Map.Entry<String, DynamicObject> entry : entries) {
            billMatchHelper.matchDrawer(entry.getValue(),drawerStrategyArr,defaultDrawerStrategy);
        }
        // The split/merge rule is matched once for the whole list of bills of the organization,
        // with an empty string as the third argument.
        billMatchHelper.matchSplitOrMergeRule(orgPk,bills,"");
    }

    /**
     * Collects the target bill data entities and hands them to BgdHelper.goodsMatch with a config
     * holding the tax class code map. The organization is taken from the first bill's orgid, so at
     * least one bill is required.
     */
    private void goodsMatch(ExtendedDataEntity[] extBills) {
        ArrayList<DynamicObject> bills = new ArrayList<>();
        for (ExtendedDataEntity entity : extBills) {
            DynamicObject bill = entity.getDataEntity();
            bills.add(bill);
        }
        BgdConfig config=new BgdConfig();
        config.setTaxClassCodeObjMap(TaxClassCodeCheckHelper.getTaxClassCodeObjMap());
        BgdHelper.goodsMatch(bills,DynamicObjectUtil.getDynamicObjectLongValue(bills.get(0).get("orgid")),config);
    }


    /**
     * Builds the invoice remark from the comma-separated remark keys of the config. Each key's
     * source value is formatted by type, may be prefixed with a label from showFiledsMap, and is
     * joined with the configured separator. The result is cut to the invoice-type length limit and
     * stored in invoiceremark.
     */
    private void setRemark(Map<String, DynamicProperty> srcfldPro, DynamicObject sourceRow, BgdConfig baseConfig, DynamicObject bill, Map<Object, String> currencyMap) {
        String remarkKeys = baseConfig.getRemarkKeys();
        Map<String, String> showFiledsMap = baseConfig.getShowFiledsMap();
        baseConfig.getShowFields();
        String[] array = remarkKeys.split(",");
        StringBuilder remarkBuilder = new StringBuilder();
        int lastIndex = array.length - 1;
        HashSet<String> fields = new HashSet<>();
        // These keys hold currency primary keys and are turned into currency names through
        // currencyMap.
        Collections.addAll(fields, "feecurr", "insurcurr", "tradecurr", "othercurr");

        HashSet<String> decimalValueSet = new HashSet<>();
        HashSet<String> decimal4ValueSet = new HashSet<>();

        // Exchange rates are shown with 4 decimals, and rates and amounts in the second set with
        // 2. Values under these keys must be BigDecimal, because they are cast without a type
        // check.
        Collections.addAll(decimal4ValueSet, "dealexchangerate", "feeexchangerate", "insurexchangerate", "otherexchangerate", "dollarexchangerate");
        Collections.addAll(decimalValueSet, "feerate", "insurrate", "otherrate", "feeamount", "insurlocalamount", "otherlocalamount", "dealtotalfromamount", "dealtotalamount", "issuefromamount", "issuetotalamount", "totalpushamount", "totalunpushamount");

        // The configured word "换行" (line break) selects the system line separator, and an escaped
        // "&amp;" becomes a plain "&"; any other separator is used as given.
        String splitRemark = "换行".equalsIgnoreCase(baseConfig.getSplitRemark()) ? System.lineSeparator() : baseConfig.getSplitRemark();
        if ("&amp;".equals(splitRemark)) {
            splitRemark = "&";
        }
        //遍历key
        int j=0;
        for (int i = 0; i < array.length; i++) {
            String key = array[i];
            Object value;
            DynamicProperty dynamicProperty = srcfldPro.get(key);
            // A key with no registered source property yields an empty value instead of a failed
            // lookup.
            if (null==dynamicProperty){
                value="";
            }else{
                value = srcfldPro.get(key).getValue(sourceRow);
            }
            if (decimalValueSet.contains(key)) {
                if (null != value) {
                    // Example: 12.5 becomes 12.50 and 3.14159 becomes 3.14; for a 4-decimal rate,
                    // 6.71234 becomes 6.7123.
                    value = ((BigDecimal) value).stripTrailingZeros().setScale(2, RoundingMode.HALF_UP);
                }
            } else if (decimal4ValueSet.contains(key)) {
                if (null != value) {
                    value = ((BigDecimal) value).stripTrailingZeros().setScale(4, RoundingMode.HALF_UP);
                }
            } else if (value instanceof BigDecimal) {
                // Other decimals lose trailing zeros and scientific notation: 100.00 becomes "100"
                // and 1E+3 becomes "1000".
                value = ((BigDecimal) value).stripTrailingZeros().toPlainString();
            }
            if (fields.contains(key)) {
                // A currency key with no match in currencyMap yields null here, and that null is
                // later written as an empty string.
                value = currencyMap.get(value);
            }
            if (value instanceof DynamicObject) {
                DynamicObject curr = (DynamicObject) value;
                value = curr.getString("name");
            }
            // Dates are written as yyyy-MM-dd; for any value left null, the next step writes an
            // empty string instead.
            if (value instanceof Date) {
                value = DateUtils.format((Date) value, "yyyy-MM-dd");
            }
            if (value == null) {
                value = "";
            }
            // The foreign-currency total is prefixed with the trade currency code, as in "USD
            // 1250.00". A null code is written as "null".
            if ("dealtotalfromamount".equals(key)) {
                Object currCode=srcfldPro.get("tradecurrcode").getValue(sourceRow);
                value = currCode + " " + value;
            }

            if (showFiledsMap.containsKey(key)) {
                value = showFiledsMap.get(key) + value;
            }
            remarkBuilder.append(value);
            // The separator goes after every value except the last, so keys a,b,c with ";" give
            // "A;B;C"; j always equals i here.
            if (j!=lastIndex){
                remarkBuilder.append(splitRemark);
            }
            j++;
        }
        String invoiceRemark = remarkBuilder.toString();
        // All-electronic invoices keep up to 200 characters; other invoice types are cut to 230
        // GBK bytes.
        if (InvoiceUtils.isAllEInvoice(bill.getString("invoicetype"))) {
            if (invoiceRemark.length() > 200) {
                invoiceRemark = invoiceRemark.substring(0, 200);
            }
        } else {
            if (GBKUtils.getGBKLength(invoiceRemark) > 230) {
                invoiceRemark = GBKUtils.cutGBKString(invoiceRemark, 230);
            }
        }
        bill.set("invoiceremark", invoiceRemark);
    }



}
