/*
 * Cancels matching for the match bills in the operation and rolls back what that matching changed.
 * Each bill is reloaded and sorted by push status, which comes from its confirm sub-entries when
 * matchtarget is "1" or "2" and from pushdownstatus otherwise. Bills with status "0" are deleted
 * with their relation rows, and their original bills get their remaining amounts back. Bills with
 * status "1" keep only their non-releasable sub-entries and are set to partly matched. Invoice ids
 * and red confirm ids gathered by both branches are then set back to occupy status "0".
 */
package kd.imc.sim.formplugin.bill.matchbill.op;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.sim.common.constant.table.MatchBillConstant.MatchStatusEnum;
import kd.imc.sim.common.helper.NegativeBillMatchHelper;
import kd.imc.sim.formplugin.match.MinusBillMatchHelper;

public class MatchBillRevokeOpPlugin extends AbstractOperationServicePlugIn {

    /**
     * Adds pushdownstatus and id to the fields loaded for the operation's entities; every other
     * field used below comes from the full reload in beginOperationTransaction.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
    	e.getFieldKeys().add("pushdownstatus");
    	e.getFieldKeys().add("id");
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        DynamicObject[] matchBills = e.getDataEntities();
        // The operation's entities may carry only the prepared fields, so the bills are reloaded
        // by primary key with the whole sim_match_bill type, including the item and sub-entry
        // collections read later.
        DynamicObject[] matchBillArr = BusinessDataServiceHelper.load(Arrays.stream(matchBills).map(DynamicObject::getPkValue).toArray(),
                EntityMetadataCache.getDataEntityType("sim_match_bill"));

        // 未下票的综合匹配单据，下票情况属性
        String pushStatus;
        List<DynamicObject> unPushBills = new ArrayList<>(matchBillArr.length);
        // 部分下票的综合匹配单据
        List<DynamicObject> partPushBills = new ArrayList<>(matchBillArr.length);
        for (DynamicObject matchBill : matchBillArr) {
        	// Targets "1" and "2" are matched against red confirm bills through
        	// confirmsubentryentity, so their status is worked out from sub-entries; any other
        	// target uses the stored pushdownstatus.
        	String matchTarget = matchBill.getString("matchtarget");
        	if ("1".equals(matchTarget) || "2".equals(matchTarget)) {
        		pushStatus = getIssueStatus(matchBill);
        	}else {
        		pushStatus = matchBill.getString("pushdownstatus");
        	}
            // A status other than "1" or "0" (for example "2" from getIssueStatus) puts the bill
            // in neither list, so it is not changed and none of its ids are released.
            if ("1".equals(pushStatus)) {
                partPushBills.add(matchBill);
            } else if ("0".equals(pushStatus)) {
                unPushBills.add(matchBill);
            }
        }

        // Both branches fill these two sets, and they are released together after both branches
        // have run; because they are sets, an id shared by several bills is released only once.
        Set<Long> oriInvoiceIdSet = new HashSet<>(matchBillArr.length);
        Set<Long> confirmIdSet = new HashSet<>(matchBillArr.length);
        // 还原匹配单据、蓝发票、单据
        if (unPushBills.size() > 0) {
            Object[] matchBillIdArr = unPushBills.stream().map(DynamicObject::getPkValue).toArray();

            // 匹配单据关系表
            DynamicObject[] billRelations =
                BusinessDataServiceHelper.load("sim_matchbill_relation", "sbillid", new QFilter("tbillid", "in", matchBillIdArr).toArray());
            // With no relation rows the method returns at once, so the partly pushed branch and
            // the final occupy-status release are also skipped for this call.
            if (billRelations.length == 0) {
                return;
            }

            // 还原单据账面价税、下票状态
            DynamicObject[] bills =
                BusinessDataServiceHelper.load("sim_original_bill", String.join(",", "matchstatus", "confirmstate",
                	"confirmamount", "hsbz", "comprehensivestatus", "operatebatch",
                    "sim_original_bill_item.remainvalidamount",
                    "sim_original_bill_item.remainvalidtax",
                    "sim_original_bill_item.remainvalidnum",
                    "sim_original_bill_item.amount",
                    "sim_original_bill_item.taxamount",
                    "sim_original_bill_item.tax",
                    "sim_original_bill_item.num"),
                    new QFilter("id", "in", Arrays.stream(billRelations).map(relation -> relation.getLong("sbillid")).toArray()).toArray());

            // Returns each related original bill to its unmatched state: match status "0", confirm
            // amount zero, empty operate batch, comprehensive status "01" and confirm state "0".
            for (DynamicObject bill : bills) {
                bill.set("matchstatus", "0");
                bill.set("confirmamount", BigDecimal.ZERO);
                bill.set("operatebatch", "");
                bill.set("comprehensivestatus", "01");
                bill.set("confirmstate", "0");
                DynamicObjectCollection items = bill.getDynamicObjectCollection("sim_original_bill_item");
                for (DynamicObject item : items) {
                    // Remaining amounts go back to the full line values; when hsbz is "1" the
                    // tax-inclusive taxamount is used, so a line with amount 100 and taxamount 113
                    // gets 113, and 100 otherwise.
                    item.set("remainvalidamount", item.get("1".equals(bill.getString("hsbz")) ? "taxamount" : "amount"));
                    item.set("remainvalidtax", item.get("tax"));
                    item.set("remainvalidnum", item.get("num"));
                }
            }
            ImcSaveServiceHelper.update(bills);

            // 批量更新匹配单据、蓝发票状态
            for(DynamicObject matchBill : unPushBills) {
            	// The push status is changed and the released ids are read before the delete below
            	// removes these bills and their sub-entries.
            	NegativeBillMatchHelper.changePushStatus(matchBill);
            	if ("1".equals(matchBill.getString("matchtarget")) || "2".equals(matchBill.getString("matchtarget"))) {
            		setInvoiceIdSetFormMatchBill(matchBill,confirmIdSet);
            	}else{
            		setInvoiceIdSetFormMatchBill(matchBill,oriInvoiceIdSet);
            	}
            	
            }

            // 删除匹配单据、匹配单据 与 原始发票匹配关系 数据
            DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType("sim_match_bill"), matchBillIdArr);
            // The relation rows are deleted after the match bills, using the keys loaded above.
            DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType("sim_matchbill_relation"),Arrays.stream(billRelations).map(DynamicObject::getPkValue).toArray());
        }
        if (partPushBills.size() > 0) {
        	
        	// 更新匹配金额税额
            // 释放原始发票
            for (DynamicObject matchBill : partPushBills) {
                DynamicObjectCollection matchItems =
                    matchBill.getDynamicObjectCollection("sim_original_bill_item");                
                // Each partly pushed bill is reduced to the sub-entries that must stay; the rest
                // are removed and their ids added to the shared release sets.
                String target = matchBill.getString("matchtarget");
                // These sums cover all items of the bill, so each assignment to matchamount and
                // matchtax after an item overwrites the one before with the running total.
                BigDecimal matchAmountRedecue = BigDecimal.ZERO;
                BigDecimal matchTaxRedecue = BigDecimal.ZERO;
                Set<Long> partInvoiceIdSet = new HashSet<>(matchItems.size());
                Set<Long> partRedConfirmIdSet = new HashSet<>(matchItems.size());
                for (DynamicObject matchItem : matchItems) {
                	if("1".equals(target) || "2".equals(target)) {
                		DynamicObjectCollection itemSubs = matchItem.getDynamicObjectCollection("confirmsubentryentity");
                		Iterator<DynamicObject> itemSubIterator = itemSubs.iterator(); 
                		BigDecimal matchSubAmount = BigDecimal.ZERO;
                		while (itemSubIterator.hasNext()) {
                			DynamicObject sub = itemSubIterator.next();
                			String confirmissuestatus = sub.getString("confirmissuestatus");
                			// A sub-entry with confirmissuestatus "0" is kept and counted; any
                			// other sub-entry is removed and its red confirm id queued for
                			// release.
                			if("0".equals(confirmissuestatus)) {
                				matchAmountRedecue = matchAmountRedecue.add(sub.getBigDecimal("confirmoriitemamount"));
                				matchSubAmount = matchSubAmount.add(sub.getBigDecimal("confirmoriitemamount")); 
                				matchTaxRedecue = matchTaxRedecue.add(sub.getBigDecimal("confirmoriitemtax"));
                				partRedConfirmIdSet.add(sub.getLong("redconfirmpk"));
                			}else {
                				long redconfirmpk = sub.getLong("redconfirmpk");
                				// A red confirm id of 0 is not queued.
                				if(0!=redconfirmpk) {
                					confirmIdSet.add(redconfirmpk);
                				}
                				itemSubIterator.remove();
                			}
                			
                		}
                		matchBill.set("matchamount", matchAmountRedecue);
                		matchBill.set("matchtax", matchTaxRedecue);
                		if (itemSubs.size() == 0) {
                			matchItem.set("itemmatchstatus", MatchStatusEnum.MATCH_FAIL.getCode());
                		} else if(matchSubAmount.compareTo(matchItem.getBigDecimal("amount"))==0){
                			matchItem.set("itemmatchstatus", MatchStatusEnum.MATCH_SUCCESS.getCode());
                		}else {
                			matchItem.set("itemmatchstatus", MatchStatusEnum.MATCH_PART_SUCCESS.getCode());
                		}
                	}else {
                		DynamicObjectCollection itemSubs =
                                matchItem.getDynamicObjectCollection("subentryentity");
                        // Size before removal, so the item can tell whether any sub-entry was
                        // taken away.
                        int oriSize = itemSubs.size();
                        Iterator<DynamicObject> itemSubIterator = itemSubs.iterator();
                        while (itemSubIterator.hasNext()) {
                            DynamicObject sub = itemSubIterator.next();
                            String pushstatus = sub.getString("pushstatus");
                            // Only sub-entries with pushstatus "-1" are released; their invoice id
                            // goes into both sets, and their amount and tax are added onto the
                            // bill's matchamount and matchtax.
                            if ("-1".equals(pushstatus)) {
                                oriInvoiceIdSet.add(sub.getLong("oriinvoiceid"));
                                partInvoiceIdSet.add(sub.getLong("oriinvoiceid"));
                                itemSubIterator.remove();
                                matchBill.set("matchamount",
                                    matchBill.getBigDecimal("matchamount").add(sub.getBigDecimal("oriitemamount")));
                                matchBill.set("matchtax", matchBill.getBigDecimal("matchtax").add(sub.getBigDecimal("oriitemtax")));
                            }
                        }

                        // If nothing was removed the item keeps its current itemmatchstatus.
                        if (itemSubs.size() == 0) {
                            matchItem.set("itemmatchstatus", MatchStatusEnum.MATCH_FAIL.getCode());
                        } else if (itemSubs.size() < oriSize) {
                            matchItem.set("itemmatchstatus", MatchStatusEnum.MATCH_PART_SUCCESS.getCode());
                        }
                	}
                }
                matchBill.set("matchstatus", MatchStatusEnum.MATCH_PART_SUCCESS.getCode());
                // The invoice count drops by the number of distinct invoices released from this
                // bill.
                matchBill.set("matchinvoicenum", matchBill.getInt("matchinvoicenum") - partInvoiceIdSet.size());
                // For red confirm targets the count is replaced by the number of distinct red
                // confirm ids still kept.
                if ("1".equals(target) || "2".equals(target)) {
                	matchBill.set("matchinvoicenum",partRedConfirmIdSet.size());
                }
                // The total is rebuilt from the updated figures, for example matchamount 100 and
                // matchtax 13 give 113.
                matchBill.set("matchtotalamount", matchBill.getBigDecimal("matchamount").add(matchBill.getBigDecimal("matchtax")));
                NegativeBillMatchHelper.changePushStatus(matchBill);
            }
            // The bills are saved once, after every partly pushed bill has been changed.
            ImcSaveServiceHelper.save(partPushBills);

            // 还原单据匹配状态
            DynamicObject[] billRelations =
                BusinessDataServiceHelper.load("sim_matchbill_relation", "sbillid", new QFilter("tbillid", "in", partPushBills.stream().map(DynamicObject::getPkValue).toArray()).toArray());

            // Original bills linked to partly pushed match bills stay partly matched; when
            // comprehensive status is "33" it is set back to "32".
            if (billRelations.length != 0) {
                DynamicObject[] bills =
                    BusinessDataServiceHelper.load("sim_original_bill", String.join(",", "matchstatus", "comprehensivestatus"), 
                    		new QFilter("id", "in", Arrays.stream(billRelations).map(relation -> relation.getLong("sbillid")).toArray()).toArray());

                for (DynamicObject bill : bills) {
                    bill.set("matchstatus", MatchStatusEnum.MATCH_PART_SUCCESS.getCode());
                    if ("33".equals(bill.getString("comprehensivestatus"))) {
                        bill.set("comprehensivestatus", "32");
                    }
                }

                ImcSaveServiceHelper.update(bills);
            }
        }

		// Occupy status "0" is written to VAT invoices for ids from ordinary targets and to red
		// confirm bills for ids from targets "1" and "2".
		MinusBillMatchHelper matchHelper = new MinusBillMatchHelper();
        if (oriInvoiceIdSet.size() > 0) {
        	matchHelper.updateInvoiceOccupyStatus(oriInvoiceIdSet, "0", "sim_vatinvoice");
        }        
        if (confirmIdSet.size() > 0) {
        	matchHelper.updateInvoiceOccupyStatus(confirmIdSet, "0", "sim_red_confirm_bill");
        }
        
    }
    

	/**
	 * Sorts a bill by its confirm sub-entries across all items: "2" when every sub-entry has
	 * confirmissuestatus "0", "1" when both kinds are present, and "0" when none has "0", which
	 * includes a bill with no sub-entries.
	 */
	private String getIssueStatus(DynamicObject matchBill) {
		
		DynamicObjectCollection items = matchBill.getDynamicObjectCollection("sim_original_bill_item");
		boolean isContainsNoIssued = false;
		boolean isContainsIssued = false;
		for (DynamicObject item : items) {
			
			DynamicObjectCollection subItems = item.getDynamicObjectCollection("confirmsubentryentity");
			for (DynamicObject sub : subItems) {
				String confirmissuestatus = sub.getString("confirmissuestatus");
				if ("0".equals(confirmissuestatus)) {
					isContainsIssued = true;
				}else {
					isContainsNoIssued = true;
				}	
			}
		}		
		if (isContainsIssued && !isContainsNoIssued) {
			return "2";
		} 
		if (isContainsIssued && isContainsNoIssued) {
			return "1";
		}			
		return "0";
		
	}
	
	/**
	 * Adds every sub-entry id of an unpushed bill to the given set: red confirm ids from
	 * confirmsubentryentity for targets "1" and "2", and oriinvoiceid from subentryentity
	 * otherwise.
	 */
	public void setInvoiceIdSetFormMatchBill(DynamicObject matchBill,Set<Long> setIds) {
		DynamicObjectCollection matchItems = matchBill.getDynamicObjectCollection("sim_original_bill_item");	
		String target = matchBill.getString("matchtarget");
		boolean isMatchTarget = "1".equals(target) || "2".equals(target) ;		
		for(DynamicObject matchItem : matchItems) {
			if(isMatchTarget) {		
				DynamicObjectCollection subConfirmItems = matchItem.getDynamicObjectCollection("confirmsubentryentity");
				// Items without a confirm sub-entry collection are skipped.
				if(null == subConfirmItems) continue;
				for(DynamicObject subItem : subConfirmItems) {
					Long redConfirmPk = subItem.getLong("redconfirmpk");
					setIds.add(redConfirmPk);
				}
			}else {
				DynamicObjectCollection subItems = matchItem.getDynamicObjectCollection("subentryentity");
				for(DynamicObject subItem : subItems) {
					setIds.add(subItem.getLong("oriinvoiceid"));
				}
			}
			
		}
		
	}

}
