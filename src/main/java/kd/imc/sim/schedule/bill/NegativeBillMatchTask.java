/*
 * Runs a background job that matches negative (red) billing applications from one organisation
 * against blue invoices or red-confirm bills, then saves the match results. execute takes an
 * organisation-wide distributed lock and passes the request map to billMatchInvoice. That method
 * locks the bills and opens a new transaction. It splits the bills into unprocessed ones, which
 * are merged, and already-matched ones, whose existing match bills are loaded. Each bill is
 * matched in order, with occupied invoices and tax-share items carried forward. The results are
 * saved in bulk, and the outcome is reported through feedbackCustomdata.
 */
package kd.imc.sim.schedule.bill;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.constant.BillStatusEnum;
import kd.imc.bdm.common.dto.merge.MergeRequestDTO;
import kd.imc.bdm.common.dto.merge.MergeResponseDTO;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.bdm.common.helper.OrgHelper;
import kd.imc.bdm.common.message.exception.MsgException;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.sim.common.constant.table.MatchBillConstant;
import kd.imc.sim.common.dto.matchconfirm.MatchRedConfirmBillDTO;
import kd.imc.sim.common.dto.matchconfirm.MatchRedConfirmBillItemDTO;
import kd.imc.sim.common.dto.matchconfirm.MatchRedConfirmResponse;
import kd.imc.sim.common.dto.matchconfirm.MatchRedConfirmResultDTO;
import kd.imc.sim.common.dto.minusbill.MatchBillRequest;
import kd.imc.sim.common.dto.minusbill.MatchInvoiceDTO;
import kd.imc.sim.common.dto.minusbill.MinusBillDTO;
import kd.imc.sim.common.dto.minusbill.MinusBillItemDTO;
import kd.imc.sim.common.dto.minusbill.MinusBillMatchConfig;
import kd.imc.sim.common.utils.BillOperationLockUtil;
import kd.imc.sim.common.utils.SimpleGoodsNameUtil;
import kd.imc.sim.formplugin.bill.matchbill.BillMatchDetailPlugin;
import kd.imc.sim.formplugin.bill.originalbill.workbench.task.AutoBillMatchTask;
import kd.imc.sim.formplugin.bill.splitMerge.helper.BillMergeHelper;
import kd.imc.sim.formplugin.match.MinusBillMatchHelper;
import kd.imc.sim.formplugin.match.RedConfirmMatchHelper;
import kd.imc.sim.schedule.AbstractJobTask;

import org.apache.commons.lang3.StringUtils;

public class NegativeBillMatchTask extends AbstractJobTask {
    /**
     * Used only for error logging: once per bill that fails inside the loop, and once when the
     * whole run fails.
     */
    private static Log LOGGER = LogFactory.getLog(NegativeBillMatchTask.class);

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        // Reports zero progress before the lock attempt, so the caller sees the job start even if
        // the lock is refused.
        feedbackProgress(0, ResManager.loadKDString("开始匹配原蓝票", "NegativeBillMatchTask_0", "imc-sim-formplugin"
                , new Object[0]), null);
        // Everything the job needs comes from the "request" entry: pks, orgid, matchrule,
        // matchconfig, redreason and the two merge flags.
        Map<String, Object> request = (Map<String, Object>) map.get("request");
        //获取并发锁
        try (DLock lock = DLock.create(request.get("orgid") + NegativeBillMatchTask.class.getName()
                , ResManager.loadKDString("匹配蓝票锁", "NegativeBillMatchTask_1", "imc-sim-formplugin"
                , new Object[0]))) {
            // The lock key is the orgid concatenated with this class name, so at most one matching
            // run per organisation proceeds at a time. A second run that cannot get the lock
            // within the tryLock timeout gets a failure result instead of waiting.
            // try-with-resources releases the lock after billMatchInvoice returns.
            if (lock.tryLock(1000)) {
                billMatchInvoice(request);
            } else {
                // The failure is reported through feedbackCustomdata with the same success/errMsg
                // keys that billMatchInvoice uses, so callers read both outcomes the same way.
                Map<String, Object> result = new HashMap<>();
                result.put("success", false);
                result.put("errMsg", String.format(
                        ResManager.loadKDString("组织%s正在匹配蓝票，请匹配完成后再进行操作", "NegativeBillMatchTask_2",
                                "imc-sim-formplugin", new Object[0]), request.get("orgid")));
                //将加锁失败的结果回传
                feedbackCustomdata(result);
                return;
            }
        }
    }

    /**
     * 根据传递的参数匹配发票
     * @param request 参数
     */
    public void billMatchInvoice(Map<String, Object> request) {
        // The pks are loaded as sim_original_bill entities. The organisation for the bill locks is
        // taken from the first loaded bill, so all pks are expected to belong to one organisation.
        List<Long> jsonArray = (List<Long>) request.get("pks");
        Map<String, Object> result = new HashMap<>(4);
        //获取单据
        DynamicObject[] bills = BusinessDataServiceHelper.load(jsonArray.toArray(), EntityMetadataCache
                .getDataEntityType("sim_original_bill"));
        //获取单据锁
        List<String> billNos = Arrays.stream(bills).map(bill -> bill.getString("billno")).collect(Collectors.toList());
        long orgId = DynamicObjectUtil.getDynamicObjectLongValue(bills[0].get("orgid"));
        // Bill locks are taken before the transaction opens and are released in the finally block,
        // even if matching throws.
        BillOperationLockUtil.getBillsLock(billNos, true, orgId);
        // requiresNew gives the batch its own transaction. Only an exception escaping the per-bill
        // loop marks it for rollback. A failure inside one bill is caught in the loop, so results
        // already gathered for other bills are still saved.
        TXHandle tx = TX.requiresNew();
        try {
            MatchBillRequest matchBillRequest = buildMatchBillsOrMergeBills(request, bills);
            List<DynamicObject> matchBillsOrMergeBills = matchBillRequest.getMatchBillsOrMergeBills();
            // The matchrule id is loaded as a bdm_match_ori_inv_setting record and converted into
            // the matching config. The optional matchconfig id selects the red-confirm rule; it is
            // null when absent.
            MinusBillMatchConfig matchConfig = buildMatchConfig(request.get("matchrule"));
            //获取红冲匹配规则
            DynamicObject matchRedConfirmConfig = getMatchRedConfirmConfig(request.get("matchconfig"));
            // 校验参数
            if (!matchConfig.getAmountStandard()) {
                // Only amount-based matching is accepted. A config that is not amount-standard
                // aborts the whole batch through the outer catch.
                throw new KDBizException(ResManager.loadKDString("暂不支持按数量基准进行匹配。",
                        "NegativeBillMatchTask_9", "imc-sim-formplugin", new Object[0]));
            }
            // The head fields must include invoicetype, so blue invoices are always grouped by
            // invoice type for these applications.
            if (!matchConfig.getHeadField().contains("invoicetype")) {
                throw new KDBizException(ResManager.loadKDString("开票申请单数据，不支持使用不按照发票种类匹配的匹配规则，请更换匹配规则。",
                        "NegativeBillMatchTask_10", "imc-sim-formplugin", new Object[0]));
            }
            MinusBillMatchHelper matchHelper = new MinusBillMatchHelper();
            // 蓝票匹配结果日志记录
            int successSize = 0;
            int partSuccessSize = 0;
            // 批量保存蓝票匹配结果用的List
            List<DynamicObject> createMatchBills = new ArrayList<>(matchBillsOrMergeBills.size());
            List<DynamicObject> updateMatchBills = new ArrayList<>(matchBillsOrMergeBills.size());
            // Maps each match bill id to its final status, which updateCreateMatchBills and
            // saveCreateMatchBills use to write the status back to the source bills.
            Map<Long, String> matchBillStatus = new HashMap<>(matchBillsOrMergeBills.size());
            // 蓝票匹配结果-税方分摊用的Set
            Set<String> matchInvoiceItems = new HashSet<>(matchBillsOrMergeBills.size());
            // 蓝票匹配结果-发票状态改为占用用的Set
            Set<Long> oriInvoiceIdSet = new HashSet<>(matchBillsOrMergeBills.size());
            Set<Long> redConfirmIdSet = new HashSet<>(matchBillsOrMergeBills.size());
            RedConfirmMatchHelper redConfirmMatchHelper = new RedConfirmMatchHelper();
            // 匹配蓝票
            for (int i = 0; i < matchBillsOrMergeBills.size(); i++) {
                String desc = String.format(
                        ResManager.loadKDString("共%1$s个单据，第%2$s个单据", "NegativeBillMatchTask_3",
                                "imc-sim-formplugin", new Object[0]),
                        matchBillsOrMergeBills.size(), i + 1);
                // Integer percentage of bills done. For 3 bills, the progress values are 33, 66
                // and 100.
                int process = (100 * (i + 1)) / matchBillsOrMergeBills.size();
                DynamicObject matchBillOrMergeBill = matchBillsOrMergeBills.get(i);
                MatchRedConfirmResponse response = null;
                try {
                    // Merged original bills and loaded sim_match_bill records take different
                    // paths. The entity type name decides which path applies.
                    boolean isOriginalBill = "sim_original_bill".equals(matchBillOrMergeBill.getDynamicObjectType()
                            .getName());
                    MinusBillDTO minusBill;
                    if (isOriginalBill) {
                        // 原蓝票
                        minusBill = createMinusBill(matchConfig, matchBillOrMergeBill);
                        minusBill.setRedreason((String) request.get("redreason"));
                    } else {
                        minusBill = matchHelper.createMinusBillByMatchBill(matchConfig, matchBillOrMergeBill);
                    }
                    minusBill.setConfig(matchConfig);
                    // 如果为税方分摊，传入已选择税方分摊的项目
                    minusBill.getMatchInvoiceItems().addAll(matchInvoiceItems);
                    //占用的专票
                    minusBill.setMatchInvoiceIds(oriInvoiceIdSet);
                    // Starts as true and is set to false on each path that falls back to ordinary
                    // blue-invoice matching. It stays true only when the red-confirm result is
                    // used.
                    boolean isMatchTargetRedConfirm = true;
                    if (isOriginalBill) {
                        //原蓝票 存在红冲规则匹配
                        if (null != matchRedConfirmConfig) {
                            // For original bills with a red-confirm rule, a full or partial
                            // red-confirm match wins. Any other status falls back to blue-invoice
                            // matching, which leaves the red-confirm response in place.
                            response = redConfirmMatchHelper.matchRedConfirmBillFromOriginalBillOrMatchBill(matchBillOrMergeBill, matchRedConfirmConfig);
                            String matchStatusCode = response.getDto().getMatchStatusCode();
                            if (MatchBillConstant.MatchStatusEnum.MATCH_PART_SUCCESS.getCode().equals(matchStatusCode) || MatchBillConstant.MatchStatusEnum.MATCH_SUCCESS.getCode().equals(matchStatusCode)) {
                                isMatchTargetRedConfirm = true;
                            } else {
                                isMatchTargetRedConfirm = false;
                                matchHelper.match(minusBill);
                            }
                        }else {
                            //不存在红冲规则匹配
                            isMatchTargetRedConfirm = false;
                            matchHelper.match(minusBill);
                        }
                    } else {
                        //蓝票明细
                        String targetBill = matchBillOrMergeBill.getString("matchtarget");
                        // For existing match bills, unprocessed or failed bills are rematched:
                        // red-confirm first if a rule is given, then blue invoices if that also
                        // ends unprocessed or failed. Already-matched bills keep their earlier
                        // target. A matchtarget of "1" retries red-confirm; any other value reruns
                        // blue matching.
                        String matchStatus = matchBillOrMergeBill.getString("matchstatus");
                        if (MatchBillConstant.MatchStatusEnum.UN_PROCESS.getCode().equals(matchStatus) || MatchBillConstant.MatchStatusEnum.MATCH_FAIL.getCode().equals(matchStatus)) {
                            if (null != matchRedConfirmConfig) {
                                //尝试匹配红字通知单
                                matchBillOrMergeBill.set("matchconfig", matchRedConfirmConfig);
                                response = redConfirmMatchHelper.matchRedConfirmBillFromOriginalBillOrMatchBill(matchBillOrMergeBill, matchRedConfirmConfig);
                                String matchStatusCode = response.getDto().getMatchStatusCode();
                                if (MatchBillConstant.MatchStatusEnum.UN_PROCESS.getCode().equals(matchStatusCode) || MatchBillConstant.MatchStatusEnum.MATCH_FAIL.getCode().equals(matchStatusCode)) {
                                    //匹配普通蓝票
                                    isMatchTargetRedConfirm = false;
                                    matchHelper.match(minusBill);
                                }
                            } else {
                                //匹配普通蓝票
                                isMatchTargetRedConfirm = false;
                                matchHelper.match(minusBill);
                            }
                        }else if("1".equals(targetBill)){
                            //尝试匹配红字通知单
                            response = redConfirmMatchHelper.matchRedConfirmBillFromOriginalBillOrMatchBill(matchBillOrMergeBill, matchRedConfirmConfig);
                        }else {
                            //匹配普通蓝票
                            isMatchTargetRedConfirm = false;
                            matchHelper.match(minusBill);
                        }
                    }
                    // Runs on both paths. A red-confirm response is kept even when blue matching
                    // is chosen afterwards, so its new matches are still collected for occupation.
                    addRedConfirmId(redConfirmIdSet, response);
                    DynamicObject matchBill;
                    if (isMatchTargetRedConfirm) {
                        //创建匹配明细
                        if (isOriginalBill) {
                            // Original bills get a new match bill built from the red-confirm DTO.
                            // Existing match bills are updated in place and queued for update
                            // instead of insert.
                            matchBill = redConfirmMatchHelper.createMatchBillFromOriginalBill(matchBillOrMergeBill, response.getDto());
                            createMatchBills.add(matchBill);
                        } else {
                            matchBill = matchBillOrMergeBill;
                            redConfirmMatchHelper.updateMatchBillFromMatchDTO(matchBill, response.getDto());
                            updateMatchBills.add(matchBill);
                        }
                        // Sets "1" on red-confirm results. This is the value the match-bill branch
                        // above tests on later runs to send an already-matched bill back to
                        // red-confirm matching.
                        matchBill.set("matchtarget", "1");
                        matchBill.set("matchconfig", matchRedConfirmConfig);
                    } else {
                        //创建红冲明细
                        if (isOriginalBill) {
                            // createMatchBill adds every invoice id it records to oriInvoiceIdSet,
                            // so later bills see those invoices as taken.
                            matchBill = createMatchBill(minusBill, matchBillOrMergeBill, oriInvoiceIdSet);
                            createMatchBills.add(matchBill);
                        } else {
                            matchBill = matchBillOrMergeBill;
                            matchHelper.updateMatchBill(minusBill, matchBillOrMergeBill, oriInvoiceIdSet);
                            updateMatchBills.add(matchBill);
                        }
                        matchBill.set("matchtarget", "0");
                        // Only blue-invoice results add tax-share items to the running set.
                        matchInvoiceItems.addAll(minusBill.getMatchInvoiceItems());
                    }
                    // The status is read back from the built or updated match bill, not from the
                    // DTO, so the counters and matchBillStatus reflect what is saved.
                    String matchStatus = matchBill.getString("matchstatus");
                    if (MatchBillConstant.MatchStatusEnum.MATCH_SUCCESS.getCode().equals(matchStatus)) {
                        successSize++;
                    } else if (MatchBillConstant.MatchStatusEnum.MATCH_PART_SUCCESS.getCode().equals(matchStatus)) {
                        partSuccessSize++;
                    }
                    feedbackProgress(process, String.format(ResManager
                            .loadKDString("%1$s匹配%2$s", "NegativeBillMatchTask_4", "imc-sim-formplugin",
                                    new Object[0]), desc, MatchBillConstant.MatchStatusEnum.getDescByCode(matchBill.getString("matchstatus"))), null);
                    matchBillStatus.put(matchBill.getLong("id"), matchBill.getString("matchstatus"));
                } catch (Exception e) {
                    // The exception is logged and reported as progress, and the loop moves on. The
                    // bill records nothing in matchBillStatus and adds nothing to the save lists.
                    LOGGER.error(String.format("单据[%s]匹配失败", matchBillOrMergeBill.getString("billno")), e);
                    feedbackProgress(process, String.format(
                            ResManager.loadKDString("%1$s匹配异常，异常信息为:%2$s，开始匹配下一个单据",
                                    "NegativeBillMatchTask_7", "imc-sim-formplugin", new Object[0]), desc,
                            e.getMessage()), null);
                }
            }
            //存储新增的红冲蓝票结果
            if (!CollectionUtils.isEmpty(createMatchBills)) {
                // New match bills are saved first, then the unprocessed original bills, so any
                // status changes on those bills are saved too. The originals are saved only when
                // at least one new match bill exists.
                matchHelper.saveCreateMatchBills(createMatchBills, matchBillRequest, matchBillStatus);
                ImcSaveServiceHelper.save(matchBillRequest.getNoMatchOriginalBills());
            }
            //存储更新的红冲蓝票结果
            if (!CollectionUtils.isEmpty(updateMatchBills)) {
                updateCreateMatchBills(updateMatchBills, matchBillRequest, matchBillStatus);
            }
            // 匹配成功的发票状态更新为占用
            if (!CollectionUtils.isEmpty(oriInvoiceIdSet)) {
                // Marks matched blue invoices in sim_vatinvoice with occupy status "1".
                // Red-confirm bills found as new matches get the same status in
                // sim_red_confirm_bill.
                matchHelper.updateInvoiceOccupyStatus(oriInvoiceIdSet, "1", "sim_vatinvoice");
            }
            if (!CollectionUtils.isEmpty(redConfirmIdSet)) {
                //占用红字专票收票结果
                matchHelper.updateInvoiceOccupyStatus(redConfirmIdSet, "1", "sim_red_confirm_bill");
            }
            result.put("success", true);
            // Example: with 10 bills, 6 full and 2 partial matches, the summary reports 10 total,
            // 6 full, 2 partial and 2 zero-match.
            result.put("errMsg", String.format(ResManager
                            .loadKDString("共匹配%1$s条，全部匹配%2$s条，部分匹配%3$s条，零匹配%4$s条", "NegativeBillMatchTask_8", "imc-sim-formplugin",
                                    new Object[0]), matchBillsOrMergeBills.size(), successSize, partSuccessSize,
                    matchBillsOrMergeBills.size() - successSize - partSuccessSize));
        } catch (Exception e) {
            LOGGER.error(String.format("负数匹配蓝票失败,单据编号[%s]", String.join(",", billNos)), e);
            tx.markRollback();
            result.put("success", false);
            // MsgException carries its own error text, which is reported instead of the generic
            // exception message.
            result.put("errMsg", e instanceof MsgException ? ((MsgException) e).getErrorMsg() : e.getMessage());
        } finally {
            // 清除锁
            tx.close();
            BillOperationLockUtil.unOperationLook(String.valueOf(orgId), billNos);
        }
        // Sent after the finally block, so the result is reported only after the transaction is
        // closed and the bill locks are released.
        feedbackCustomdata(result);
    }

    /**
     * Collects only red-confirm bills flagged as new match info. Items with no match result are
     * skipped, and a null response adds nothing.
     */
    private void addRedConfirmId(Set<Long> redConfirmIdSet, MatchRedConfirmResponse response) {
        if (null == response) {
            return;
        }
        MatchRedConfirmBillDTO dto = response.getDto();
        List<MatchRedConfirmBillItemDTO> items = dto.getItems();
        for (MatchRedConfirmBillItemDTO item : items) {
            List<MatchRedConfirmResultDTO> matchResult = item.getMatchResult();
            if(null==matchResult){
                continue;
            }
            for (MatchRedConfirmResultDTO matchItem : matchResult) {
                if (matchItem.isNewMatchInfo()) {
                    redConfirmIdSet.add(matchItem.getRedConfirmPk());
                }
            }
        }
    }

    /**
     * Returns null when no rule id was sent. The caller treats null as "no red-confirm matching".
     */
    private DynamicObject getMatchRedConfirmConfig(Object o) {
        if(null==o){
            return null;
        }
        return BusinessDataServiceHelper.loadSingle(o, "bdm_match_redconfirm");
    }

    /**
     * Splits the loaded bills by status: a blank or unprocessed status means the bill has never
     * been matched, and any other status means an earlier match exists.
     */
    private MatchBillRequest buildMatchBillsOrMergeBills(Map<String, Object> request, DynamicObject[] bills) {
        MatchBillRequest matchBillRequest = new MatchBillRequest();
        List<DynamicObject> noMatchOriginalBills = new ArrayList<>(bills.length);
        List<DynamicObject> matchOriginalBills = new ArrayList<>(bills.length);
        for (DynamicObject bill : bills) {
            String matchStatus = bill.getString("matchstatus");
            if (StringUtils.isBlank(matchStatus) || MatchBillConstant.MatchStatusEnum.UN_PROCESS.getCode().equals(matchStatus)) {
                noMatchOriginalBills.add(bill);
            } else {
                (matchOriginalBills).add(bill);
            }
        }
        matchBillRequest.setNoMatchOriginalBills(noMatchOriginalBills);
        matchBillRequest.setMatchOriginalBills(matchOriginalBills);
        List<DynamicObject> matchBillsOrMergeBills = new ArrayList<>();
        // An empty response is kept as the default, so getRelations below still works when every
        // bill was matched before.
        MergeResponseDTO response = new MergeResponseDTO();
        if (!CollectionUtils.isEmpty(noMatchOriginalBills)) {
            // Unmatched originals are merged (whole bills and/or detail lines, per the request
            // flags). The resulting bills, not the originals, are what gets matched.
            MergeRequestDTO mergeRequest = new MergeRequestDTO.Builder()
                    .mergeBill((Boolean) request.get("ismergebill"))
                    .mergeBillDetail((Boolean) request.get("ismergebilldetail"))
                    .bills(noMatchOriginalBills.toArray(new DynamicObject[0])).build();
            response = new BillMergeHelper().mergeBill(mergeRequest);
            matchBillsOrMergeBills.addAll(response.getBills());
        }
        DynamicObject[] relations = new DynamicObject[0];
        if (!CollectionUtils.isEmpty(matchOriginalBills)) {
            // Earlier matches are found through sim_matchbill_relation, where sbillid is the
            // original bill and tbillid is its match bill. Those match bills are then loaded and
            // appended after the merged bills.
            relations = BusinessDataServiceHelper.load("sim_matchbill_relation", String.join(",", "tbillid", "sbillid")
                    , OrgHelper.getIdFilter(matchOriginalBills.stream().map(DataEntityBase::getPkValue
                    ).collect(Collectors.toList()), "sbillid").toArray());
            DynamicObject[] matchBillArr = BusinessDataServiceHelper.load(Arrays.stream(relations).map(relation ->
                            relation.get("tbillid")).toArray(),
                    EntityMetadataCache.getDataEntityType("sim_match_bill"));
            matchBillsOrMergeBills.addAll(Arrays.stream(matchBillArr).collect(Collectors.toList()));
        }
        matchBillRequest.setMatchBillsOrMergeBills(matchBillsOrMergeBills);
        // Two relation sets are kept: merge relations from this run, used when saving new match
        // bills, and original-to-match-bill relations, used by updateCreateMatchBills.
        matchBillRequest.setRelations(response.getRelations());
        matchBillRequest.setBill2MatchBillRelation(relations);
        return matchBillRequest;
    }

    private void updateCreateMatchBills(List<DynamicObject> updateMatchBills, MatchBillRequest matchBillRequest,
                                        Map<Long, String> matchBillStatus) {
        //更新原蓝票匹配结果
        Map<Long, Long> relationMap = Arrays.stream(matchBillRequest.getBill2MatchBillRelation()).collect(Collectors
                .toMap(k -> k.getLong("sbillid"), v -> v.getLong("tbillid"), (v1, v2) -> v1));
        // Copies each match bill's final status onto its original bill. Originals whose match bill
        // has no recorded status, for example because it threw, keep their old status. All loaded
        // originals are saved either way.
        matchBillRequest.getMatchOriginalBills().stream().filter(bill -> matchBillStatus.get(relationMap
                .get(bill.getLong("id"))) != null).forEach(bill -> bill.set("matchstatus", matchBillStatus
                .get(relationMap.get(bill.getLong("id")))));
        ImcSaveServiceHelper.save(matchBillRequest.getMatchOriginalBills());
        //更新红冲蓝票结果
        ImcSaveServiceHelper.save(updateMatchBills);
    }

    private MinusBillDTO createMinusBill(MinusBillMatchConfig matchConfig, DynamicObject mergeBill) {
        // Converts the merged bill into a MinusBillDTO and adds the extension JSON for the
        // configured head and item fields that the matcher compares.
        MinusBillDTO minusBill = (MinusBillDTO) DynamicObjectUtil.dynamicObject2Bean(MinusBillDTO.class,mergeBill);
        List<MinusBillItemDTO> minusBillItems = minusBill.getItems();

        minusBill.setHeadExtJson(MinusBillMatchHelper.getExtJson(matchConfig.getHeadField(), mergeBill));
        DynamicObjectCollection items = mergeBill.getDynamicObjectCollection("sim_original_bill_item");
        // DTO items are paired with bill entries by index, so both lists must be in the same
        // order. The goods name is read after SimpleGoodsNameUtil has processed the entry.
        for (int i = 0; i < minusBillItems.size(); i++) {
            DynamicObject item = items.get(i);
            SimpleGoodsNameUtil.handlerSimpleGoodsName(item);
            MinusBillItemDTO minusBillItem = minusBillItems.get(i);
            minusBillItem.setGoodsname(item.getString("goodsname"));
            minusBillItem.setItemExtJson(MinusBillMatchHelper.getExtJson(matchConfig.getItemField(), item));
        }
        // Starts each bill with an empty tax-share set. The caller then adds the items chosen by
        // earlier bills.
        minusBill.setMatchInvoiceItems(new HashSet<>(16));
        return minusBill;
    }

    /**
     * 填充红蓝票匹配结果
     * @param minusBill 蓝字发票信息
     * @param mergeBill 合并后的单据
     * @return 匹配结果单据内容
     */
    public DynamicObject createMatchBill(MinusBillDTO minusBill, DynamicObject mergeBill, Set<Long> oriInvoiceIdSet) {
        // Builds an audited sim_match_bill from the merged bill and the DTO's item results. It
        // also adds every matched invoice id to the caller's set.
        MinusBillMatchHelper minusBillMatchHelper = new MinusBillMatchHelper();
        DynamicObject matchBill = BusinessDataServiceHelper.newDynamicObject("sim_match_bill");
        DynamicObjectUtil.copyDynamicObject(mergeBill, matchBill, false, true, true);
        // The match bill reuses the merge bill's id, and each entry reuses the merge item id, so
        // they can be tied back to the application.
        matchBill.set("id", minusBill.getMergebillId());// 设置id为开票申请单id
        matchBill.set("billno", MinusBillMatchHelper.getMergeBillNoFirst(mergeBill.getString("billno")));
        matchBill.set("billstatus", BillStatusEnum.AUDIT_SUCCESS.getCode());
        matchBill.set("creator", Long.parseLong(RequestContext.get().getUserId()));
        matchBill.set("org", mergeBill.get("orgid"));
        // 设置申请金额、申请税额、申请价税合计
        matchBill.set("applyamount", mergeBill.get("invoiceamount"));
        matchBill.set("applytax", mergeBill.get("totaltax"));
        matchBill.set("applytotalamount", mergeBill.get("totalamount"));
        // 设置匹配规则
        matchBill.set("matchrule", minusBill.getConfig().getId());
        // 设置红冲蓝票理由
        matchBill.set("redreason", minusBill.getRedreason());
        matchBill.set("matchtype", "1");
        matchBill.set("remark", mergeBill.getString("invoiceremark"));
        // 设置匹配批次、匹配时间
        matchBill.set("matchbatch", BillMatchDetailPlugin.createMatchBatch());
        matchBill.set("matchtime", new Date());
        List<MinusBillItemDTO> minusBillItems = minusBill.getItems();
        DynamicObjectCollection items = matchBill.getDynamicObjectCollection("sim_original_bill_item");
        // Removes the entries copied from the merged bill, so the entries are rebuilt from the DTO
        // items.
        items.clear();//原单数据
        Set<Long> invoiceSet = new HashSet<>(4);
        Set<String> matchFlagSet = new HashSet<>(4);
        BigDecimal matchAmount = BigDecimal.ZERO;
        BigDecimal matchTax = BigDecimal.ZERO;
        // The sub-entry sequence runs across the whole bill instead of restarting for each item.
        // Three invoices split 2 and 1 over two items are numbered 1, 2 and 3.
        int seq = 1;
        for (int i = 0; i < minusBillItems.size(); i++) {
            MinusBillItemDTO minusBillItem = minusBillItems.get(i);
            DynamicObject item = items.addNew();
            item.set("id", minusBillItem.getMatchOrMergeItemId()); // 设置明细id为开票申请单明细id
            item.set("seq", i + 1);
            item.set("goodsname", minusBillItem.getGoodsname());
            item.set("spbm", minusBillItem.getSpbm());
            item.set("goodscode", minusBillItem.getGoodscode());
            item.set("specification", minusBillItem.getSpecification());
            item.set("unit", minusBillItem.getUnit());
            item.set("num", minusBillItem.getNum());
            item.set("taxrate", minusBillItem.getTaxRate());
            item.set("unitprice", minusBillItem.getUnitprice());
            item.set("taxunitprice", minusBillItem.getTaxUnitPrice());
            // 设置金额税额
            item.set("amount", minusBillItem.getAmount());
            item.set("tax", minusBillItem.getTax());
            // 如果不是全部匹配成功，按是否匹配到发票设置为部分匹配或匹配失败
            if (!MatchBillConstant.MatchStatusEnum.MATCH_SUCCESS.getCode().equals(minusBillItem.getMatchStatus())) {
                if (minusBillItem.getInvoiceList().size() > 0) {
                    minusBillItem.setMatchStatus(MatchBillConstant.MatchStatusEnum.MATCH_PART_SUCCESS.getCode());
                } else {
                    minusBillItem.setMatchStatus(MatchBillConstant.MatchStatusEnum.MATCH_FAIL.getCode());
                }
            }
            matchFlagSet.add(minusBillItem.getMatchStatus());
            item.set("itemmatchstatus", minusBillItem.getMatchStatus());
            // 设置匹配到的发票
            List<MatchInvoiceDTO> invoiceList = minusBillItem.getInvoiceList();
            DynamicObjectCollection oriInvoices = item.getDynamicObjectCollection("subentryentity");
            for (MatchInvoiceDTO matchInvoice : invoiceList) {
                oriInvoiceIdSet.add(matchInvoice.getInvoiceid());
                DynamicObject oriInvoice = minusBillMatchHelper.createOriInvoice(oriInvoices, 
                        matchInvoice, minusBillItem);
                oriInvoice.set("seq", seq++);
                // Only non-null, non-zero invoice ids count toward matchinvoicenum, so it is the
                // number of distinct real invoices.
                if (matchInvoice.getInvoiceid() != null && matchInvoice.getInvoiceid() != 0) {
                    invoiceSet.add(matchInvoice.getInvoiceid());
                }
                matchAmount = matchAmount.add(matchInvoice.getItemAmount());
                matchTax = matchTax.add(matchInvoice.getItemTax());
            }
        }
        matchBill.set("pushdownstatus", "0");
        // Matched totals are stored negated as red amounts. Invoice amounts of 100 and tax of 13
        // give matchamount -100, matchtax -13 and matchtotalamount -113.
        matchBill.set("matchamount", matchAmount.negate());
        matchBill.set("matchtax", matchTax.negate());
        matchBill.set("matchtotalamount", matchAmount.add(matchTax).negate());
        matchBill.set("matchinvoicenum", invoiceSet.size());
        // 如果存在多个发票匹配状态，设置为部分成功
        if (matchFlagSet.size() == 1) {
            matchBill.set("matchstatus", matchFlagSet.toArray(new String[]{})[0]);
        } else {
            matchBill.set("matchstatus", MatchBillConstant.MatchStatusEnum.MATCH_PART_SUCCESS.getCode());
        }
        return matchBill;
    }

    /**
     * Loads the rule record by id and reuses the config builder shared with AutoBillMatchTask.
     */
    private MinusBillMatchConfig buildMatchConfig(Object matchrule){
        DynamicObject matchRule = BusinessDataServiceHelper.loadSingle(matchrule,"bdm_match_ori_inv_setting");
        return buildMatchConfigByDynamicObject(matchRule);
    }

    public static MinusBillMatchConfig buildMatchConfigByDynamicObject(DynamicObject dynamicObject) {
        return AutoBillMatchTask.buildMatchConfigByDynamicObject(dynamicObject);
    }
}
