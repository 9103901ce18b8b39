/*
 * Posts one query to the declaration service per collect request and turns each returned
 * declaration into a sim_declaration_bill. Each record is matched by billno within the
 * organisation: a match is reloaded in full with its item lines cleared, a miss becomes a new
 * bill, and fill copies the JSON onto it, resolves currencies and rates and recomputes amounts.
 * All bills are saved in one operation, and only then is the collection record written with the
 * counters gathered on the response.
 */
package kd.imc.sim.declarationbill.service;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.HttpClientUtils;
import kd.imc.bdm.common.message.constant.ErrorType;
import kd.imc.bdm.common.util.DateUtils;
import kd.imc.bdm.common.util.ImcConfigUtil;
import kd.imc.bdm.common.util.TaxUtils;
import kd.imc.sim.common.dto.bgd.response.BgdCollectResponse;
import kd.imc.sim.common.dto.bgd.service.BgdCollectDTO;
import kd.imc.sim.declarationbill.helper.BgdHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * 经许诺从电子口岸采集出口报关单（服务地址取配置 sim_bgd_config.url）：新单新增；已有且未下推开票申请的按最新数据更新，
 * 已下推的不再更新、计为失败。汇率取外汇汇率表(bd_exrate)出口日期（无出口日期时申报日期）当天或之前最近的汇率，
 * 开票规则取组织可用的默认规则；每次采集记一条采集记录(sim_declaration_record)
 */
public class XuNuoBgdCollectService implements BgdCollectService {

    private static final String ENTITY = "sim_declaration_bill";
    /** 币别字段及其汇率字段 */
    private static final String[][] CURRENCY_FIELDS = {{"tradecurr", "dealexchangerate"}, {"feecurr", "feeexchangerate"},
            {"insurcurr", "insurexchangerate"}, {"othercurr", "otherexchangerate"}};

    @Override
    public BgdCollectResponse collect(BgdCollectDTO collectDTO) {
        BgdCollectResponse response = new BgdCollectResponse();
        long orgId = collectDTO.getOrg().getLong("id");
        DynamicObject epInfo = TaxUtils.getEnterpriseDynamicObjectByOrg(orgId);
        String url = ImcConfigUtil.getValue("sim_bgd_config", "url");
        // Without enterprise info or a configured URL nothing is requested and no collection
        // record is written.
        if (epInfo == null || StringUtils.isBlank(url)) {
            return fail(response, ResManager.loadKDString("组织未维护企业信息或未配置报关单采集服务地址", "XuNuoBgdCollectService_0",
                    "imc-sim-service", new Object[0]));
        }
        JSONObject request = new JSONObject(true);
        request.put("taxNo", epInfo.getString("number"));
        request.put("startDate", DateUtils.format(collectDTO.getStart(), "yyyy-MM-dd"));
        request.put("endDate", DateUtils.format(collectDTO.getEnd(), "yyyy-MM-dd"));
        request.put("completeStatus", collectDTO.getCompleteStatusCode());
        request.put("entryId", collectDTO.getEntryid());
        JSONObject answer;
        try {
            // Only runtime exceptions from the call are caught, and they are reported as a
            // connection failure with their message.
            answer = JSON.parseObject(HttpClientUtils.postjson(url + "/declarations", null, request.toJSONString(), 10000, 60000));
        } catch (RuntimeException e) {
            return fail(response, String.format(ResManager.loadKDString("报关单采集服务连接失败：%s", "XuNuoBgdCollectService_1",
                    "imc-sim-service", new Object[0]), e.getMessage()));
        }
        // A non-success errcode returns the service's description as the error, with nothing saved
        // or recorded.
        if (!ErrorType.SUCCESS.getCode().equals(answer.getString("errcode"))) {
            return fail(response, answer.getString("description"));
        }
        // The default rule is looked up once and shared by every new bill and by any loaded bill
        // that has no rule.
        DynamicObject issueRule = defaultIssueRule(orgId);
        List<DynamicObject> bills = new ArrayList<>();
        for (Object data : answer.getJSONArray("data")) {
            JSONObject declaration = (JSONObject) data;
            // The first query reads only id to test existence; a match is then loaded in full so
            // its pushstatus, rule and item lines are available.
            DynamicObject bill = BusinessDataServiceHelper.loadSingle(ENTITY, "id", new QFilter("billno", "=",
                    declaration.getString("billno")).and("org", "=", orgId).toArray());
            if (bill != null) {
                bill = BusinessDataServiceHelper.loadSingle(bill.getPkValue(), ENTITY);
                // A bill already pushed (pushstatus 1) is left as it is, counted as failed and not
                // saved.
                if ("1".equals(bill.getString("pushstatus"))) {
                    response.setFailedBgdNums(response.getFailedBgdNums() + 1);
                    continue;
                }
                // Old lines are cleared because fill appends every returned line; without this an
                // update would duplicate them.
                bill.getDynamicObjectCollection("items").clear();
                response.setUpdateNums(response.getUpdateNums() + 1);
            } else {
                bill = BusinessDataServiceHelper.newDynamicObject(ENTITY);
                bill.set("org", collectDTO.getOrg());
                bill.set("bgdsource", collectDTO.getBgdSource());
                response.setNewBgdNums(response.getNewBgdNums() + 1);
            }
            if (bill.getDynamicObject("issuerule") == null) {
                bill.set("issuerule", issueRule);
            }
            fill(bill, declaration);
            bills.add(bill);
        }
        // The save is skipped when every declaration was rejected or none came back.
        if (!bills.isEmpty()) {
            OperationResult result = OperationServiceHelper.executeOperate("save", ENTITY, bills.toArray(new DynamicObject[0]),
                    OperateOption.create());
            // A failed save returns the save message; counters already raised stay on the
            // response, but no record is written.
            if (!result.isSuccess()) {
                return fail(response, result.getMessage());
            }
        }
        // The record is written only on this path, after the bills are saved.
        record(collectDTO, response);
        response.setErrorCode(ErrorType.SUCCESS.getCode());
        return response;
    }

    private static void fill(DynamicObject bill, JSONObject declaration) {
        // Every key except items is written straight to the bill field of the same name; ddate and
        // iedate arrive as text and are converted to dates.
        for (Map.Entry<String, Object> e : declaration.entrySet()) {
            if (!"items".equals(e.getKey())) {
                bill.set(e.getKey(), "ddate".equals(e.getKey()) || "iedate".equals(e.getKey())
                        ? DateUtils.stringToDate((String) e.getValue()) : e.getValue());
            }
        }
        // The raw trade currency code is kept before the loop replaces tradecurr with the currency
        // object.
        bill.set("tradecurrcode", declaration.getString("tradecurr"));
        Date rateDate = bill.getDate("iedate") != null ? bill.getDate("iedate") : bill.getDate("ddate");
        // Each pair in CURRENCY_FIELDS turns a currency code into the bd_currency object and sets
        // its rate field; an unknown code stores null and a rate of zero.
        for (String[] fields : CURRENCY_FIELDS) {
            DynamicObject currency = currency(declaration.getString(fields[0]));
            bill.set(fields[0], currency);
            bill.set(fields[1], rate(currency, rateDate));
        }
        bill.set("dollarexchangerate", rate(currency("USD"), rateDate));
        DynamicObjectCollection items = bill.getDynamicObjectCollection("items");
        for (Object row : declaration.getJSONArray("items")) {
            DynamicObject item = items.addNew();
            ((JSONObject) row).forEach(item::set);
            item.set("taxrate", "0");
        }
        BgdHelper.calcIssueAmount(bill, true);
    }

    private static DynamicObject currency(String number) {
        return BusinessDataServiceHelper.loadSingle("bd_currency", "number,name", new QFilter("number", "=", number).toArray());
    }

    private static BigDecimal rate(DynamicObject currency, Date date) {
        // An unknown currency rates 0, and CNY rates 1 without a query.
        if (currency == null) {
            return BigDecimal.ZERO;
        }
        if ("CNY".equals(currency.getString("number"))) {
            return BigDecimal.ONE;
        }
        BigDecimal rate = BigDecimal.ZERO;
        Date latest = null;
        // Among rates effective on or before the date the latest wins: with rates effective on
        // days 1 and 10 and a date of day 5, day 1's rate is used; if none qualifies the result is
        // 0.
        for (DynamicObject exRate : BusinessDataServiceHelper.load("bd_exrate", "currency,excval,effectdate",
                new QFilter("currency", "=", currency.getPkValue()).and("effectdate", "<=", date).toArray())) {
            if (latest == null || exRate.getDate("effectdate").after(latest)) {
                latest = exRate.getDate("effectdate");
                rate = exRate.getBigDecimal("excval");
            }
        }
        return rate;
    }

    /**
     * Only isdefault is read for the candidates; the chosen rule is then loaded in full.
     */
    private static DynamicObject defaultIssueRule(long orgId) {
        DynamicObject[] rules = BusinessDataServiceHelper.load("bdm_customs_config", "isdefault",
                BaseDataServiceHelper.getBaseDataFilter("bdm_customs_config", orgId).toArray());
        for (DynamicObject rule : rules) {
            if (rule.getBoolean("isdefault")) {
                return BusinessDataServiceHelper.loadSingle(rule.getPkValue(), "bdm_customs_config");
            }
        }
        // Without a default the first available rule is used, and with no rules at all the bill
        // gets a null rule.
        return rules.length == 0 ? null : BusinessDataServiceHelper.loadSingle(rules[0].getPkValue(), "bdm_customs_config");
    }

    private static void record(BgdCollectDTO collectDTO, BgdCollectResponse response) {
        DynamicObject record = BusinessDataServiceHelper.newDynamicObject("sim_declaration_record");
        record.set("collectorg", collectDTO.getOrg());
        record.set("collector", BusinessDataServiceHelper.loadSingle(RequestContext.get().getCurrUserId(), "bos_user"));
        record.set("collectdate", new Date());
        record.set("starttime", collectDTO.getStart());
        record.set("endtime", collectDTO.getEnd());
        record.set("newnum", response.getNewBgdNums());
        record.set("updatenum", response.getUpdateNums());
        record.set("failnum", response.getFailedBgdNums());
        SaveServiceHelper.save(new DynamicObject[]{record});
    }

    /**
     * The same response object is returned, so counters set before the failure are kept.
     */
    private static BgdCollectResponse fail(BgdCollectResponse response, String message) {
        response.setErrorCode(ErrorType.FAIL.getCode());
        response.setErrorMsg(message);
        return response;
    }
}
