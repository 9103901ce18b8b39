/*
 * Rolls back red confirmation bills inside the operation transaction and undoes their links to
 * match bills. beginOperationTransaction finds the match bills tied to each bill through
 * sim_bill_inv_relation and splits the source "10" bills into two groups: those generated from a
 * match bill whose matchtarget is "1" or "2", and all others. The others pass through
 * revokeRedConfirmFromMatchInv, which fills shared lists that feed the platform "rollbackdelete"
 * operation and the later cleanup of match bill items and sim_match_inv_relation rows. The
 * generated bills are released instead, and their source is changed.
 */
package kd.imc.sim.formplugin.redconfirm.op;

import com.google.common.collect.ImmutableSet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.bdm.common.helper.OrgHelper;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.PropertieUtil;
import kd.imc.sim.common.helper.NegativeBillMatchHelper;

import org.apache.commons.collections.CollectionUtils;

/**
 Description: 红字确认单回退
 */
public class RedConfirmBillRollbackOp extends AbstractOperationServicePlugIn {
    /**
     * Adds the fields that beginOperationTransaction and revokeRedConfirmFromMatchInv read, so
     * they are loaded on the data entities.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {

        e.getFieldKeys().add("uploadstatus");
        e.getFieldKeys().add("confirmstatus");
        e.getFieldKeys().add("number");
        e.getFieldKeys().add("originalinvoicecode");
        e.getFieldKeys().add("originalinvoiceno");
        e.getFieldKeys().add("source");
        e.getFieldKeys().add("applicant");
        e.getFieldKeys().add("occupystatus");
    }

    /**
     * These confirmstatus values allow a bill with any uploadstatus other than "0" or "2" to be
     * rolled back and unlinked from its match bills.
     */
    private static final Set<String> canRollbackStatus = new ImmutableSet.Builder().add("05", "06", "07", "08", "09", "10").build();

    /**
     * 对来源为匹配发票的红字确认单执行平台回退删除，并清理匹配单上的关联信息和推送状态；
     * 由匹配单自动生成并关联的红字确认单只解除占用并调整申请来源。
     *
     * @param e 操作事务参数
     */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {

        DynamicObject[] redConfirms = e.getDataEntities();

        // These accumulators are filled only by revokeRedConfirmFromMatchInv. The ids go to
        // rollbackdelete, and the relation ids and numbers drive the match bill cleanup.
        List<Object> deleteIds = new ArrayList<>(redConfirms.length);
        List<Object> deleteRelationIds = new ArrayList<>(redConfirms.length);
        List<Object> deleteRelationNumbers  = new ArrayList<>(redConfirms.length);
        //已回退的红字信息单的过滤条件
        Set<String> invoiceCodeNoSet = new HashSet<>(redConfirms.length);

        Set<Long> redConfirmPkSet = Arrays.stream(redConfirms).map(o -> o.getLong("id")).collect(Collectors.toSet());
        //根据红字信息单id查询出关联的匹配单id集合，使用红冲匹配关联
        DynamicObject[] relationBillIds = BusinessDataServiceHelper.load("sim_bill_inv_relation",
                "sbillid,tbillid",
                new QFilter("tbillid", "in", redConfirmPkSet).toArray());
        //跟红冲发票建立关联关系的匹配单
        Map<Long, Set<Long>> sBillIdTBillIdMap = Arrays.stream(relationBillIds).collect(Collectors.groupingBy(o -> o.getLong("sbillid"), Collectors.mapping(o -> o.getLong("tbillid"), Collectors.toSet())));
        // Collects the ids of the source match bills, whichever red bill each one points to.
        Set<Long> matchBillIdSet = Arrays.stream(relationBillIds).map(o -> o.getLong("sbillid")).collect(Collectors.toSet());
        //要回退的红字信息单关联的匹配单
        DynamicObject[] rollBackMatchBills = BusinessDataServiceHelper.load("sim_match_bill", "matchtarget",
                new QFilter("id", "in", matchBillIdSet).toArray());
        //匹配发票跟红冲发票建立关联关系的匹配单
        Set<Long> matchRedConfirmMatchBillPks = Arrays.stream(rollBackMatchBills)
                                                      .filter(o -> "1".equals(o.getString("matchtarget")) || "2".equals(o.getString("matchtarget")))
                                                      .map(o -> o.getLong("id")).collect(Collectors.toSet());
        //匹配发票直接生成并关联的红冲发票
        Set<Long> fromMatchRedConfirmPks = matchRedConfirmMatchBillPks.stream().flatMap(pk -> sBillIdTBillIdMap.get(pk).stream()).collect(Collectors.toSet());
        //匹配发票自动生成并关联的红冲发票集合
        List<DynamicObject> matchBillMatchRedConfirms = new ArrayList<>();
        // Bills whose source is not "10" are left untouched.
        for (DynamicObject redConfirm : redConfirms) {
            if ("10".equals(redConfirm.getString("source"))){
                if(fromMatchRedConfirmPks.contains(redConfirm.getLong("id"))){
                    matchBillMatchRedConfirms.add(redConfirm);
                }else{
                    revokeRedConfirmFromMatchInv(deleteIds, deleteRelationIds, deleteRelationNumbers, invoiceCodeNoSet, redConfirm);
                }
            }
        }

        // Runs the platform rollback on every collected id. Only the ids the result reports as
        // successful are used afterwards.
        OperationResult operationResult  = OperationServiceHelper.executeOperate("rollbackdelete", "sim_red_confirm_bill", deleteIds.toArray(), null);
        List<Object> successPkIds = CollectionUtils.isNotEmpty(operationResult.getSuccessPkIds()) ? operationResult.getSuccessPkIds() : new ArrayList<>();
        // Keeps only the relation ids whose rollback succeeded. For example, if A and B were
        // collected and only A succeeded, only A remains.
        deleteRelationIds.retainAll(successPkIds);
        // Numbers are filtered the same way, by matching each bill's pk against the success list.
        deleteRelationNumbers.retainAll(Arrays.stream(redConfirms).filter(o -> successPkIds.contains(o.getPkValue())).map(o -> o.getString("number")).collect(Collectors.toList()));

        if(CollectionUtils.isNotEmpty(operationResult.getSuccessPkIds())){
            // Adds every successful id, so bills deleted only because uploadstatus was "0" or "2"
            // also get their relations cleaned. Ids kept by retainAll appear twice here.
            deleteRelationIds.addAll(operationResult.getSuccessPkIds());
        }

        //红冲发票回退时清除匹配单明细上的信息表编号，并将已回退明细的推送状态重置
        if(CollectionUtils.isNotEmpty(deleteRelationIds)){
            DynamicObject[] matchBills  = new NegativeBillMatchHelper().getMatchBillByTBillId(deleteRelationIds);
            for (DynamicObject matchBill : matchBills) {
                DynamicObjectCollection items = matchBill.getDynamicObjectCollection("sim_original_bill_item");
                for (DynamicObject item : items) {
                    DynamicObjectCollection oriItems = item.getDynamicObjectCollection("subentryentity");
                    for (DynamicObject oriItem : oriItems) {
                        // Clears the info code only where it equals the number of a successfully
                        // rolled back bill.
                        if(deleteRelationNumbers.contains(oriItem.getString("infocode"))){
                            oriItem.set("infocode", "");
                        }
                        // Builds the key in the same code, number and item sequence format that
                        // revokeRedConfirmFromMatchInv uses. invoiceCodeNoSet holds keys from
                        // every bill passed to that method, whether or not its rollback succeeded.
                        String invoiceCodeNo = oriItem.getString("oriinvoicecode") + "●◆■" + oriItem.getString("oriinvoiceno") + "●◆■"
                                + oriItem.getString("oriitemseq");
                        if (invoiceCodeNoSet.contains(invoiceCodeNo)){
                            oriItem.set("pushstatus", "-1");
                        }
                    }
                }
                // Called after the item push statuses are edited, and before the save below.
                NegativeBillMatchHelper.changePushStatus(matchBill);
            }
            ImcSaveServiceHelper.save(matchBills);
            // Deletes the match-invoice relation rows whose tbillid is one of the collected ids.
            DeleteServiceHelper.delete("sim_match_inv_relation", OrgHelper.getIdFilter(deleteRelationIds, "tbillid").toArray());
        }

        //匹配发票自动生成并关联的红冲发票回退时解除占用，
        // 申请方为"1"时申请来源改为"2"，否则改为"1"
        if(CollectionUtils.isNotEmpty(matchBillMatchRedConfirms)){
            for (DynamicObject redConfirm : matchBillMatchRedConfirms) {
                redConfirm.set("occupystatus", "0");
                // An applicant of "1" sets source to "2"; any other value, including empty, sets
                // it to "1".
                if("1".equals(redConfirm.getString("applicant"))){
                    redConfirm.set("source", "2");
                }else{
                    redConfirm.set("source", "1");
                }
            }
            // Only the relation rows are deleted for these bills. They are not sent to
            // rollbackdelete.
            DeleteServiceHelper.delete("sim_match_inv_relation", OrgHelper.getIdFilter(matchBillMatchRedConfirms.stream().map(DynamicObject::getPkValue).collect(Collectors.toList()), "tbillid").toArray());
        }

    }

    /**
     * Records invoice keys for every item of the bill, then decides whether the bill is deleted
     * and whether its match bill links are cleared.
     */
    private void revokeRedConfirmFromMatchInv(List<Object> deleteIds, List<Object> deleteRelationIds, List<Object> deleteRelationNumbers, Set<String> invoiceCodeNoSet, DynamicObject redConfirm) {
        DynamicObjectCollection redItems;
        // Uses the items entry already on the entity when it is present and non-empty. Otherwise
        // it loads the whole bill by id to read its items.
        if(DynamicObjectUtil.checkDynamicObjectHasField(redConfirm, "items") && CollectionUtils.isNotEmpty(redConfirm.getDynamicObjectCollection("items"))){
            redItems = redConfirm.getDynamicObjectCollection("items");
        }else{
            DynamicObject redConfirmBill = BusinessDataServiceHelper.loadSingle("sim_red_confirm_bill",
                                                                                PropertieUtil.getAllPropertiesSplitByComma("sim_red_confirm_bill", true),
                                                                                new QFilter("id", "=", redConfirm.getLong("id")).toArray());
            redItems = redConfirmBill.getDynamicObjectCollection("items");
        }
        for (DynamicObject redItem : redItems) {
            // Each item yields one key built from the header's original invoice code and number
            // plus the item's originseq. For example, code C, number N and seq 3 give "C●◆■N●◆■3".
            invoiceCodeNoSet.add(redConfirm.getString("originalinvoicecode") + "●◆■" + redConfirm.getString("originalinvoiceno") + "●◆■"
                                         + redItem.getString("originseq"));
        }
        String uploadStatus = redConfirm.getString("uploadstatus");
        // An uploadstatus of "0" or "2" only queues the bill for deletion here. Its relations are
        // cleared later, once the rollback succeeds.
        if ("0".equals(uploadStatus) || "2".equals(uploadStatus)){
            deleteIds.add(redConfirm.getPkValue());
        }else {
            // For any other uploadstatus, a confirmstatus outside canRollbackStatus adds nothing,
            // but the bill's item keys are still kept in invoiceCodeNoSet.
            if(canRollbackStatus.contains(redConfirm.getString("confirmstatus"))){
                //可回退状态的单据走平台回退，同时清理匹配单关联
                deleteIds.add(redConfirm.getPkValue());
                deleteRelationIds.add(redConfirm.getPkValue());
                deleteRelationNumbers.add(redConfirm.getString("number"));
            }
        }
    }
}
