/*
 * Runs the detail page of a negative bill match record, where each negative bill line
 * (sim_original_bill_item) is matched either to blue invoice lines (subentryentity) or to red
 * confirmation bills (confirmsubentryentity), and line and header match status and totals are kept
 * in step. Field clicks and toolbar items open filtered list pages or dialogs. closedCallBack
 * routes each returned selection by action id to a handler that writes sub rows and recalculates
 * the line and header figures. beforeDoOperation guards add and delete operations, and for
 * confirm-row deletion passes the deleted primary keys to afterDoOperation through the page cache
 * key "deleteSubEntryConfirmPks". Most handlers act on the parent line returned by
 * getBillItemSelectRow, which falls back to row 0.
 */
package kd.imc.sim.formplugin.bill.matchbill;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.IEntryOperate;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.SubEntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.constant.InvoiceStatus;
import kd.imc.bdm.common.constant.InvoiceType;
import kd.imc.bdm.common.constant.IssueType;
import kd.imc.bdm.common.util.BigDecimalUtil;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.bdm.common.util.RandomString;
import kd.imc.bdm.common.util.ViewUtil;
import kd.imc.sim.common.constant.table.MatchBillConstant;
import kd.imc.sim.common.dto.matchconfirm.CheckRedConfirmDTO;
import kd.imc.sim.common.dto.matchconfirm.MatchRedConfirmBillDTO;
import kd.imc.sim.common.dto.matchconfirm.MatchRedConfirmBillItemDTO;
import kd.imc.sim.common.dto.matchconfirm.MatchRedConfirmResultDTO;
import kd.imc.sim.common.helper.issueinvoice.UnitPriceHelper;
import kd.imc.sim.common.utils.MathUtils;
import kd.imc.sim.formplugin.bill.matchbill.control.NegativeBillMatchControl;
import kd.imc.sim.formplugin.issuing.control.CreateInvoiceViewCloseCallBackControl;
import kd.imc.sim.formplugin.match.RedConfirmMatchHelper;

/**
 * @desc 负数单据详情界面插件
 */
public class BillMatchDetailPlugin extends AbstractFormPlugin {

    /**
     * Field clicks go to click() and toolbar clicks go to itemClick(). Of the three item keys,
     * only "chooseredconfirm" has its own branch here.
     */
    @Override
    public void registerListener(EventObject e) {
        this.addClickListeners("oriinvoiceno", "saleraddr", "buyeraddr", "confirminfocode");
        this.addItemClickListeners("save", "chooseredconfirm", "advcontoolbarap11");
    }


    /**
     * Selects the first negative bill line so that later reads of the selected line start from row
     * 0. When the page was opened with custom parameter source = "workbench", it hides one panel
     * and collapses three others. It then rebuilds the push-down and match totals from the
     * blue-invoice sub rows.
     */
    @Override
    public void afterBindData(EventObject e) {
        EntryGrid entryGrid = this.getControl("sim_original_bill_item");
        entryGrid.selectRows(0);
        String source = (String) this.getView().getFormShowParameter().getCustomParam("source");
        if ("workbench".equals(source)) {
            this.getView().setVisible(Boolean.FALSE, "fieldsetpanelap3");
            setFlexCollapse("fs_baseinfo", "fieldsetpanelap2", "flexpanelap3");
        }
        reCalcPushAmount();
    }

    /**
     * Recalculates only when matchtarget is blank or "0"; any other target leaves the stored
     * totals as they are. It walks every blue-invoice sub row under every line. Push-down totals
     * count only rows with pushstatus "1" and are stored negated, while match totals count all
     * rows and are stored as summed. Invoice counts are the number of distinct oriinvoiceid
     * values. Example: rows of 100/13 (pushed) and 50/6.5, both on invoice A, give pushdownamount
     * -100, pushdowntax -13, pushdowninvoicenum 1, matchamount 150, matchtax 19.5,
     * matchtotalamount 169.5, matchinvoicenum 1.
     */
    private void reCalcPushAmount() {
        try {
            DynamicObject matchBill = this.getModel().getDataEntity(true);
            String matchTarget = matchBill.getString("matchtarget");
            if(StringUtils.isNotBlank(matchTarget) && !"0".equals(matchTarget)){
                return;
            }
            DynamicObjectCollection items = matchBill.getDynamicObjectCollection("sim_original_bill_item");
            BigDecimal pushAmount = BigDecimal.ZERO,
                    pushTax = BigDecimal.ZERO;
            Set<String> pushInvoiceNum = new HashSet<>(16);
            BigDecimal matchAmount = BigDecimal.ZERO,
                    matchTax = BigDecimal.ZERO;
            Set<String> matchInvoiceNum = new HashSet<>(16);
            // 按明细计算
            for (DynamicObject item : items) {
                DynamicObjectCollection oriItems = item.getDynamicObjectCollection("subentryentity");
                for (DynamicObject oriItem : oriItems) {
                    if ("1".equals(oriItem.getString("pushstatus"))) {
                        pushAmount = pushAmount.add(oriItem.getBigDecimal("oriitemamount"));
                        pushTax = pushTax.add(oriItem.getBigDecimal("oriitemtax"));
                        pushInvoiceNum.add(oriItem.getString("oriinvoiceid"));
                    }
                    matchAmount = matchAmount.add(oriItem.getBigDecimal("oriitemamount"));
                    matchTax = matchTax.add(oriItem.getBigDecimal("oriitemtax"));
                    matchInvoiceNum.add(oriItem.getString("oriinvoiceid"));
                }
            }
            IDataModel model = this.getModel();
            model.setValue("pushdownamount", pushAmount.negate());
            model.setValue("pushdowntax", pushTax.negate());
            model.setValue("pushdowninvoicenum", pushInvoiceNum.size());
            model.setValue("matchamount", matchAmount);
            model.setValue("matchtax", matchTax);
            model.setValue("matchtotalamount", matchAmount.add(matchTax));
            model.setValue("matchinvoicenum", matchInvoiceNum.size());
            // These derived values are written while the page loads, so the data-changed flag is
            // cleared and they do not count as user edits.
            this.getModel().setDataChanged(false);
        } catch (Exception e) {
        }
    }

    /**
     * Collapses each named container. A key that resolves to no control is skipped.
     */
    private void setFlexCollapse(String... keys) {
        for (String key : keys) {
            Container flex = this.getView().getControl(key);
            if (flex != null) {
                flex.setCollapse(true);
            }
        }
    }

    /**
     * Builds a batch number as "400_" followed by today's local date as yyyyMMdd and then
     * RandomString.getRandom(15). When that call returns 15 characters, the result is 4 + 8 + 15 =
     * 27 characters long.
     */
    public static String createMatchBatch() {
        // 规则为 400_年月日+15位随机串
        String matchBatchNum = "400_";
        LocalDate date = LocalDate.now();
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyyMMdd");
        matchBatchNum += date.format(formatter);
        matchBatchNum += RandomString.getRandom(15);
        return matchBatchNum;
    }

    /**
     * Checks or prepares each operation by its key before the platform runs it. Setting cancel on
     * args stops the operation.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        final FormOperate oprate = (FormOperate) args.getSource();
        String operateKey = oprate.getOperateKey();
        if ("newsubentry".equals(operateKey) || "newsubentry2".equals(operateKey)) {
            // The selected negative bill line, or row 0 when none is selected, decides whether
            // rows may be added. Status "1" blocks adding.
            int selectRow = getBillItemSelectRow();
            Object itemMatchStatus = this.getModel().getValue("itemmatchstatus", selectRow);
            // 匹配成功的明细不允许操作
            if ("1".equals(itemMatchStatus)) {
                this.getView().showTipNotification(ResManager.loadKDString("匹配成功的明细不能增行。", "BillMatchDetailPlugin_0", "imc-sim-formplugin"));
                args.setCancel(true);
            }
        } else if ("deletesubentry".equals(operateKey)) { // 删除明细
            SubEntryGrid subEntryGrid = this.getControl("subentryentity");
            // Only the first selected blue-invoice sub row is checked. The selection must not be
            // empty, or indexing [0] throws ArrayIndexOutOfBoundsException.
            int selectRow = subEntryGrid.getSelectRows()[0];
            Object pushStatus = this.getModel().getValue("pushstatus", selectRow);
            if ("1".equals(pushStatus)) {
                this.getView().showTipNotification(ResManager.loadKDString("已下推的不允许删行 。", "BillMatchDetailPlugin_1", "imc-sim-formplugin"));
                args.setCancel(true);
            }
        } else if ("red".equals(operateKey)) {
            final DynamicObject bill = this.getModel().getDataEntity(true);
            NegativeBillMatchControl negativeBillMatchControl = new NegativeBillMatchControl();
            negativeBillMatchControl.red(this, args, new DynamicObject[]{bill});
        } else if ("deletesubentry1".equals(operateKey)) {
            SubEntryGrid subEntryGrid = this.getControl("confirmsubentryentity");
            int[] selectRows = subEntryGrid.getSelectRows();
            Set<Long> redConfirmPks = new HashSet<>();
            DynamicObjectCollection entity = this.getModel().getEntryEntity("confirmsubentryentity");
            for (int selectRow : selectRows) {
                Object issueStatus = this.getModel().getValue("confirmissuestatus", selectRow);
                if ("0".equals(issueStatus)) {
                    this.getView().showTipNotification(ResManager.loadKDString("已开票的不允许删行 。", "BillMatchDetailPlugin_20", "imc-sim-formplugin"));
                    args.setCancel(true);
                    return;
                }
                // redconfirmpk may come back as a plain Long or as a referenced DynamicObject, so
                // both shapes are reduced to a Long id.
                Object redConfirmPk = entity.get(selectRow).get("redconfirmpk");
                if (null != redConfirmPk && redConfirmPk instanceof Long) {
                    redConfirmPks.add((Long) redConfirmPk);
                } else if (redConfirmPk instanceof DynamicObject) {
                    redConfirmPks.add(((DynamicObject) redConfirmPk).getLong("id"));
                }
            }
            // Stored as JSON because afterDoOperation runs after the rows are gone and reads the
            // ids back from this cache key.
            this.getPageCache().put("deleteSubEntryConfirmPks", JSONObject.toJSONString(redConfirmPks));

        }
    }


    /**
     * A blank original invoice number in the selected blue-invoice sub row is replaced by the
     * previous value. Every change to matchstatus stamps matchtime, including the changes made by
     * this plugin's own recalculation methods.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        if ("oriinvoiceno".equals(e.getProperty().getName())) {
            SubEntryGrid subEntryGrid = this.getControl("subentryentity");
            int selectRow = subEntryGrid.getSelectRows()[0];
            String newValue = (String) e.getChangeSet()[0].getNewValue();

            if (StringUtils.isBlank(newValue)) {
                this.getModel().setValue("oriinvoiceno", e.getChangeSet()[0].getOldValue(), selectRow);
                return;
            }

        }

        if ("matchstatus".equals(e.getProperty().getName())) {
            this.getModel().setValue("matchtime", new Date());
        }
    }

    /**
     * The "chooseredconfirm" toolbar button opens the same red confirmation list as clicking the
     * confirminfocode field.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        if ("chooseredconfirm".equals(itemKey)) {
            clickRedConirmNumber();
        }
    }

    /**
     * Runs after an operation completes, so the grid already reflects the deletion.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        FormOperate oprate = (FormOperate) args.getSource();
        String operateKey = oprate.getOperateKey();
        if ("deletesubentry".equals(operateKey)) {
            // 本次只删除一行，行状态为：行匹配状态
            SubEntryGrid subEntryGrid = this.getControl("subentryentity");
            this.getModel().setValue("matchtime", new Date());
            // The sub-entry grid holds the rows of the currently selected parent line, so this
            // count is taken after the deletion.
            if (subEntryGrid.getEntryData().getDataEntitys().length > 0) {
                this.getModel().setValue("itemmatchstatus", MatchBillConstant.MatchStatusEnum.MATCH_PART_SUCCESS.getCode(), getBillItemSelectRow());
                this.getModel().setValue("matchstatus", MatchBillConstant.MatchStatusEnum.MATCH_PART_SUCCESS.getCode());
            } else {
                this.getModel().setValue("itemmatchstatus", MatchBillConstant.MatchStatusEnum.MATCH_FAIL.getCode(), getBillItemSelectRow());
                DynamicObject matchBill = this.getModel().getDataEntity(true);
                DynamicObjectCollection matchItems = matchBill.getDynamicObjectCollection("sim_original_bill_item");
                if (matchItems.stream().allMatch(matchItem -> MatchBillConstant.MatchStatusEnum.MATCH_FAIL.getCode().equals(matchItem.getString("itemmatchstatus")))) {
                    this.getModel().setValue("matchstatus", MatchBillConstant.MatchStatusEnum.MATCH_FAIL.getCode());
                } else {
                    this.getModel().setValue("matchstatus", MatchBillConstant.MatchStatusEnum.MATCH_PART_SUCCESS.getCode());
                }
            }
        } else if ("deletesubentry1".equals(operateKey)) {
            // The key is removed once handled, so a later operation never reuses stale ids.
            String pksStr = this.getPageCache().get("deleteSubEntryConfirmPks");
            if (StringUtils.isNotBlank(pksStr)) {
                HashSet<Long> redConfirmPks = new HashSet<>();
                JSONArray jsonArray = JSONObject.parseArray(pksStr);
                for (Object o : jsonArray) {
                    redConfirmPks.add((Long) o);
                }
                deleteRedConfirmAndResetView(redConfirmPks);
                this.getPageCache().remove("deleteSubEntryConfirmPks");
            }
        }
    }

    /**
     * Removes every confirm sub row whose redconfirmpk is in the given set, under all lines and
     * not only the selected one. It then recomputes each line's sums and status, the header status
     * and totals, and the count of distinct non-blank confirm numbers, and finally refreshes the
     * affected controls.
     */
    private void deleteRedConfirmAndResetView(Set<Long> redConfirmPks) {
        final DynamicObject matchBillObj = this.getModel().getDataEntity(true);
        BigDecimal matchInvoiceAmount = BigDecimal.ZERO;
        BigDecimal matchTotalTax = BigDecimal.ZERO;
        DynamicObjectCollection parentRowObjs = matchBillObj.getDynamicObjectCollection("sim_original_bill_item");
        HashSet<String> redConfirmNumSet = new HashSet<>();
        for (DynamicObject parentRow : parentRowObjs) {
            DynamicObjectCollection subItems = parentRow.getDynamicObjectCollection("confirmsubentryentity");
            // Rows are removed through the iterator so the collection can shrink while it is being
            // walked.
            final Iterator<DynamicObject> subIterator = subItems.iterator();
            while (subIterator.hasNext()) {
                DynamicObject item = subIterator.next();
                Long redConfirmPk = item.getLong("redconfirmpk");
                if (redConfirmPks.contains(redConfirmPk)) {
                    subIterator.remove();
                }
            }
            BigDecimal totalItemInvoiceAmount = BigDecimal.ZERO,
                    totalItemTax = BigDecimal.ZERO;
            for (DynamicObject subItem : subItems) {
                totalItemInvoiceAmount = totalItemInvoiceAmount
                        .add(subItem.getBigDecimal("confirmoriitemamount"));
                totalItemTax = totalItemTax.add(subItem.getBigDecimal("confirmoriitemtax"));
                String infoCode = subItem.getString("confirminfocode");
                if (StringUtils.isNotBlank(infoCode)) {
                    redConfirmNumSet.add(infoCode);
                }
            }
            BigDecimal itemAmount = parentRow.getBigDecimal("amount");
            BigDecimal itemTax = parentRow.getBigDecimal("tax");
            matchInvoiceAmount = matchInvoiceAmount.add(totalItemInvoiceAmount);
            matchTotalTax = matchTotalTax.add(totalItemTax);

            // The line rule: success when both amount and tax equal the remaining sub-row sums,
            // partial when the amount sum is below zero, otherwise failed. compareTo ignores
            // scale, so -100.00 equals -100. Example: a line of -100/-13 with remaining rows
            // summing -60/-7.8 becomes partial, and with no rows left the sum is 0 and the line
            // fails.
            if (itemAmount.compareTo(totalItemInvoiceAmount) == 0 && (itemTax.compareTo(totalItemTax) == 0)) {
                parentRow.set("itemmatchstatus", MatchBillConstant.MatchStatusEnum.MATCH_SUCCESS.getCode());
            } else if (BigDecimalUtil.lessZero(totalItemInvoiceAmount)) {
                parentRow.set("itemmatchstatus", MatchBillConstant.MatchStatusEnum.MATCH_PART_SUCCESS.getCode());
            } else {
                parentRow.set("itemmatchstatus", MatchBillConstant.MatchStatusEnum.MATCH_FAIL.getCode());
            }
        }

        // 更新明细状态后，需要更新负数单的状态（全部成功，全部是部分匹配成功，匹配成功的行，和部分匹配成功的行，都是）
        BigDecimal applyAmount = matchBillObj.getBigDecimal("applyamount");
        BigDecimal applyTax = matchBillObj.getBigDecimal("applytax");
        if (applyAmount.compareTo(matchInvoiceAmount) == 0 && (applyTax.compareTo(matchTotalTax) == 0)) {
            this.getModel().setValue("matchstatus", MatchBillConstant.MatchStatusEnum.MATCH_SUCCESS.getCode());
        } else if (BigDecimalUtil.lessZero(matchInvoiceAmount)) {
            this.getModel().setValue("matchstatus", MatchBillConstant.MatchStatusEnum.MATCH_PART_SUCCESS.getCode());
        } else {
            this.getModel().setValue("matchstatus", MatchBillConstant.MatchStatusEnum.MATCH_FAIL.getCode());
        }

        this.getModel().setValue("matchamount", matchInvoiceAmount);
        this.getModel().setValue("matchtax", matchTotalTax);
        this.getModel().setValue("matchtotalamount", matchTotalTax.add(matchInvoiceAmount));
        // The invoice count is the number of distinct non-blank confirminfocode values left in the
        // confirm rows.
        this.getModel().setValue("matchinvoicenum", redConfirmNumSet.size());
        updateRedConfirmMatchFields();
    }


    /**
     * Uses the org field when it is set, converted to its long id, and otherwise falls back to the
     * org of the current request context.
     */
    private Object getOrgId() {
        Object orgId = this.getModel().getValue("org");
        orgId = orgId == null ? RequestContext.get().getOrgId() : DynamicObjectUtil.getDynamicObjectLongValue(orgId);
        return orgId;
    }

    @Override
    public void click(EventObject evt) {
        final Control control = (Control) evt.getSource();
        final String key = control.getKey();
        switch (key) {
            case "oriinvoiceno":
                clickOriInvoiceNo();
                break;
            case "saleraddr":
                // Lists invoice settings whose tax number equals the bill's seller tax number. The
                // chosen row returns to closedCallBack under "close_call_back_seller_bank_addr".
                QFilter qFilter = new QFilter("taxno", "=", this.getModel().getValue("salertaxno"));
                ViewUtil.openListPage(this, qFilter, "sim_invoice_setting", "close_call_back_seller_bank_addr");
                break;
            case "buyeraddr":
                // Opens the buyer header list with the org id and the current buyer name as custom
                // parameters. The result returns under "close_call_back_buyer_bank_addr" and is
                // handled by closeCallBackBuyerAddr.
                Object orgId = getOrgId();
                //打开抬头信息列表界面
                Map<String, Object> customParams = new HashMap<>();
                customParams.put("orgId", orgId);
                customParams.put("name", this.getModel().getValue("buyername"));
                ViewUtil.openDialog(this, ResManager.loadKDString("购方抬头信息列表", "BillMatchDetailPlugin_21", "imc-sim-formplugin"), customParams, "bdm_invice_title_adr_ctr", "close_call_back_buyer_bank_addr");
                break;
            case "confirminfocode":
                clickRedConirmNumber();
                break;
            default:
                break;
        }
    }

    /**
     * Lists red confirmation bills that are not occupied (occupystatus other than "1") and whose
     * invoiceamount is at least the bill's remaining amount. The seller tax number must match, and
     * buyer name and buyer tax number must match when they are filled in. Bills of a normal
     * invoice type or all-electronic normal type see only ALL_E_NORMAL confirms, and every other
     * type sees ALL_E_SPECIAL. The selection comes back under action id "confirmsubentryentity"
     * and goes to checkRedConfirm.
     */
    private void clickRedConirmNumber() {
        BigDecimal remainAmount = calculateRemainAmount();
        QFilter occupyFilter = new QFilter("occupystatus", "!=", "1");
        // Example: applyamount -500 and matchamount -200 give a remaining amount of -300, so
        // confirms with invoiceamount of -300 or more are listed.
        QFilter amountFilter = new QFilter("invoiceamount", ">=", remainAmount);
        List<QFilter> filters = new ArrayList<>(4);
        filters.add(amountFilter);
        String buyerName = (String) this.getModel().getValue("buyername");
        if (StringUtils.isNotBlank(buyerName)) {
            filters.add(new QFilter("buyername", "=", buyerName));
        }
        String buyerTaxNo = (String) this.getModel().getValue("buyertaxno");
        if (StringUtils.isNotBlank(buyerTaxNo)) {
            filters.add(new QFilter("buyertaxno", "=", buyerTaxNo));
        }
        final Object salerTaxNo = this.getModel().getValue("salertaxno");
        filters.add(new QFilter("salertaxno", "=", salerTaxNo));
        // 根据负数单的发票类型，控制校验范围
        final String invoiceType = (String) this.getModel().getValue("invoicetype");
        if (InvoiceUtils.isNormalInvoice(invoiceType) || InvoiceType.ALL_E_NORMAL.getTypeCode().equals(invoiceType)) {
            filters.add(new QFilter("invoicetype", "=", InvoiceType.ALL_E_NORMAL.getTypeCode()));
        } else {
            filters.add(new QFilter("invoicetype", "=", InvoiceType.ALL_E_SPECIAL.getTypeCode()));
        }
        // and is called for its effect on occupyFilter. Its return value is not kept, and
        // occupyFilter is the filter passed to the list page.
        for (QFilter filter : filters) {
            occupyFilter.and(filter);
        }
        ViewUtil.openListPage(this, occupyFilter, "sim_choose_redconfirm", "confirmsubentryentity");
    }

    /**
     * The returned value is applyamount minus the stored matchamount header field.
     */
    private BigDecimal calculateRemainAmount() {
        DynamicObject billObj = getModel().getDataEntity(true);
        BigDecimal matchAmount = billObj.getBigDecimal("matchamount");
        DynamicObjectCollection parentRowObjs = billObj.getDynamicObjectCollection("sim_original_bill_item");
        BigDecimal invoiceAmount = BigDecimal.ZERO,
                totalTax = BigDecimal.ZERO;
        for (DynamicObject parentRowObj : parentRowObjs) {
            DynamicObjectCollection subCollection = parentRowObj.getDynamicObjectCollection("confirmsubentryentity");
            for (DynamicObject subRow : subCollection) {
                invoiceAmount = invoiceAmount.add(subRow.getBigDecimal("confirmoriitemamount"));
                totalTax = totalTax.add(subRow.getBigDecimal("confirmoriitemtax"));
            }
        }
        BigDecimal applyAmount = billObj.getBigDecimal("applyamount");
        BigDecimal applyTax = billObj.getBigDecimal("applytax");
        return applyAmount.subtract(matchAmount);
    }

    /**
     * Blocks editing of a pushed blue-invoice sub row. It then checks the selected negative bill
     * line: goods code, goods name and tax rate must be present, and the amount must be non-zero
     * and both amount and tax must pass the negative-value check. On success it opens a blue
     * invoice list filtered to the same parties, normal status, blue issue type, allowed invoice
     * types, not occupied, and the line's tax rate.
     */
    private void clickOriInvoiceNo() {
        SubEntryGrid subEntryGrid = this.getControl("subentryentity");
        Object pushStatus = this.getModel().getValue("pushstatus", subEntryGrid.getSelectRows()[0]);
        if ("1".equals(pushStatus)) {
            this.getView().showTipNotification(ResManager.loadKDString("已下推的不允许编辑 。", "BillMatchDetailPlugin_3", "imc-sim-formplugin"));
            return;
        }

        int selectRow = getBillItemSelectRow();
        // Messages show a 1-based row number, so the model row 0 is reported as row 1.
        int index = selectRow + 1;
        IDataModel model = this.getModel();
        IFormView view = this.getView();
        BigDecimal itemAmount = (BigDecimal) model.getValue("amount", selectRow);
        BigDecimal itemTax = (BigDecimal) model.getValue("tax", selectRow);
        if (StringUtils.isEmpty(model.getValue("goodscode", selectRow) + "")) {
            view.showTipNotification(String.format(ResManager.loadKDString("第%s行负数单据明细税收分类编码不能为空", "BillMatchDetailPlugin_13", "imc-sim-formplugin"), index));
            return;
        }
        if (StringUtils.isEmpty(model.getValue("goodsname", selectRow) + "")) {
            view.showTipNotification(String.format(ResManager.loadKDString("第%s行负数单据明细税收分类编码不能为空", "BillMatchDetailPlugin_13", "imc-sim-formplugin"), index));
            return;
        }
        if (StringUtils.isEmpty(model.getValue("taxrate", selectRow) + "")) {
            view.showTipNotification(String.format(ResManager.loadKDString("第%s行负数单据明细税率不能为空", "BillMatchDetailPlugin_14", "imc-sim-formplugin"), index));
            return;
        }
        if (MathUtils.isZero(itemAmount)) {
            view.showTipNotification(String.format(ResManager.loadKDString("第%s行负数单据明细金额不能为0", "BillMatchDetailPlugin_15", "imc-sim-formplugin"), index));
            return;
        }
        if (!MathUtils.bigDecimalIsNegativeValue(itemAmount)) {
            view.showTipNotification(String.format(ResManager.loadKDString("第%s行负数单据明细金额不能大于0", "BillMatchDetailPlugin_16", "imc-sim-formplugin"), index));
            return;
        }
        if (!MathUtils.bigDecimalIsNegativeValue(itemTax)) {
            view.showTipNotification(String.format(ResManager.loadKDString("第%s行负数单据明细税额不能大于0", "BillMatchDetailPlugin_17", "imc-sim-formplugin"), index));
            return;
        }


        // 获取销方税号、购方税号（名称）
        QFilter qFilter = new QFilter("salertaxno", "=", model.getValue("salertaxno"));
        // The buyer tax number is preferred when it is filled in, and otherwise the buyer name is
        // matched instead.
        String buyerTaxNo = (String) model.getValue("buyertaxno");
        if (StringUtils.isNotBlank(buyerTaxNo)) {
            qFilter.and("buyertaxno", "=", buyerTaxNo);
        } else {
            qFilter.and("buyername", "=", model.getValue("buyername"));
        }
        // 发票状态需在正常状态范围内
        qFilter.and("invoicestatus", "in", InvoiceStatus.NormalStatusArray);
        // 需要红冲的发票为蓝票（排除红冲发票）
        qFilter.and("issuetype", "=", IssueType.BLUE_INVOICE.getTypeCode());

        // 冲红规则，允许冲红专票或普票
        final String invoiceType = (String) this.getModel().getValue("invoicetype");
        List<String> invoiceTypes = new ArrayList<>();
        invoiceTypes.add(invoiceType);
        // For an all-electronic bill whose match rule is set and has canredtaxcontrol true, the
        // allowed types widen to the normal invoice types (for ALL_E_NORMAL) or the special
        // invoice types (for any other all-electronic type). The rule is reloaded with just that
        // one field.
        if (InvoiceUtils.isAllEInvoice(invoiceType)) {
            DynamicObject matchRule = (DynamicObject) model.getValue("matchrule");
            if (matchRule != null) {
                matchRule = BusinessDataServiceHelper.loadSingle("bdm_match_ori_inv_setting", "canredtaxcontrol", new QFilter("id", "=", matchRule.getPkValue()).toArray());
                if (matchRule != null && matchRule.getBoolean("canredtaxcontrol")) {
                    if (InvoiceType.ALL_E_NORMAL.getTypeCode().equals(invoiceType)) {
                        invoiceTypes.addAll(InvoiceUtils.getNormalInvoiceType());
                    } else {
                        invoiceTypes.addAll(InvoiceUtils.getSpecialInvoiceType());
                    }
                }
            }
        }

        qFilter.and("invoicetype", "in", invoiceTypes);

        // 排除占用状态为1的发票
        qFilter.and("occupystatus", "!=", "1");
        // 还有税率的过滤条件
        qFilter.and("items.taxrate", "=", model.getValue("taxrate", selectRow));

        // The chosen invoice returns under action id "oriinvoiceno" and leads to
        // jumpChooseBlueItemPage.
        ViewUtil.openListPage(this, qFilter, "sim_choose_vatinvoice", "oriinvoiceno");
    }

    /**
     * A null return, such as a dialog closed without a choice, is ignored. Otherwise each action
     * id casts returnData to the type its opening page returns and passes it to the matching
     * handler.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent event) {

        final Object returnData = event.getReturnData();
        if (returnData == null) {
            return;
        }

        switch (event.getActionId()) {
            case "oriinvoiceno":
                jumpChooseBlueItemPage((ListSelectedRowCollection) returnData);
                break;
            case "sim_choose_invoice_item":
                closeCallbackChooseBlueItem((JSONObject) returnData);
                break;
            case "close_call_back_seller_bank_addr":
                CreateInvoiceViewCloseCallBackControl.handleChooseSaleAddress(event, this.getView());
                break;
            case "close_call_back_buyer_bank_addr":
                closeCallBackBuyerAddr(event);
                break;
            case "confirmsubentryentity":
                checkRedConfirm(((ListSelectedRowCollection) returnData));
                break;
            default:
                break;
        }
    }

    /**
     * Loads the selected red confirmation bills with their header and item fields. Only the first
     * loaded bill is checked against the current match bill by RedConfirmMatchHelper. A failed
     * check throws KDBizException with the helper's message, so nothing on the page changes. A
     * passing check hands its result DTO to resetView.
     */
    private void checkRedConfirm(ListSelectedRowCollection returnData) {
        Object[] redConfirmPks = returnData.getPrimaryKeyValues();

        final DynamicObject[] redConfirm = BusinessDataServiceHelper.load("sim_red_confirm_bill",
                "id,number,redreason,occupystatus,totalamount,invoiceamount,buyertaxno,totaltax,invoicetype," +
                        "specialtype,originalinvoicecode,originalinvoiceno,originalinvoicetype,items.goodsname," +
                        "items.simplegoodsname,items.specification,items.unit,items.num,items.unitprice," +
                        "items.taxunitprice,items.amount,items.taxamount,items.taxrate,items.tax,items.goodscode," +
                        "items.originseq,items.seq,items.zzstsgl", new QFilter("id", "in", redConfirmPks).toArray());
        final DynamicObject matchBill = this.getModel().getDataEntity(true);
        final RedConfirmMatchHelper redConfirmMatchHelper = new RedConfirmMatchHelper();
        final CheckRedConfirmDTO checkRedConfirmDTO =
                redConfirmMatchHelper.checkRedConfirmCanUsedByMatchBill(matchBill, redConfirm[0]);
        if (!checkRedConfirmDTO.isCanUsed()) {
            throw new KDBizException(checkRedConfirmDTO.getErrorMsg());
        }
        final MatchRedConfirmBillDTO result = checkRedConfirmDTO.getResult();
        resetView(result);
    }

    /**
     * Applies a confirm match result. It adds new confirm sub rows under the lines they belong to,
     * recomputes each affected line's sums and status with the same rule as
     * deleteRedConfirmAndResetView, and then sets the header status, totals, confirm number count,
     * matchtype and matchtime before refreshing the controls.
     */
    private void resetView(MatchRedConfirmBillDTO result) {
        Map<Long, List<MatchRedConfirmResultDTO>> itemPkSubItemsMap =
                result.getItems().stream()
                        .filter(o -> o.getMatchResult() != null)
                        .collect(Collectors.toMap(o -> o.getMatchOrMergeItemId(), o -> o.getMatchResult(),
                                (a, b) -> {
                                    List<MatchRedConfirmResultDTO> merged = new ArrayList<>(a);
                                    merged.addAll(b);
                                    return merged;
                                }));
        final DynamicObject matchBillObj = this.getModel().getDataEntity(true);
        BigDecimal matchInvoiceAmount = BigDecimal.ZERO;
        BigDecimal matchTotalTax = BigDecimal.ZERO;
        DynamicObjectCollection parentRowObjs = matchBillObj.getDynamicObjectCollection("sim_original_bill_item");
        for (int i = 0; i < parentRowObjs.size(); i++) {
            final DynamicObject parentRow = parentRowObjs.get(i);
            long parentRowPk = parentRow.getLong("id");
            List<MatchRedConfirmResultDTO> redConfirmInfos = itemPkSubItemsMap.get(parentRowPk);

            // A line with no result in this DTO is left unchanged and skipped.
            if (null == redConfirmInfos) {
                continue;
            }
            for (MatchRedConfirmResultDTO redConfirmInfo : redConfirmInfos) {
                // Only results flagged as new create grid rows. The others already have rows under
                // the line and are counted in the sums below.
                if (redConfirmInfo.isNewMatchInfo()) {
                    createSubEntity(i, parentRow, redConfirmInfo);
                }
            }

            DynamicObjectCollection subItems = parentRow.getDynamicObjectCollection("confirmsubentryentity");
            BigDecimal totalItemInvoiceAmount = BigDecimal.ZERO,
                    totalItemTax = BigDecimal.ZERO;
            for (DynamicObject subItem : subItems) {
                totalItemInvoiceAmount = totalItemInvoiceAmount
                        .add(subItem.getBigDecimal("confirmoriitemamount"));
                totalItemTax = totalItemTax.add(subItem.getBigDecimal("confirmoriitemtax"));
            }
            // 根据蓝票总金额 - 负数单总金额 判断是匹配成功还是部分匹配
            BigDecimal itemAmount = parentRow.getBigDecimal("amount");
            BigDecimal itemTax = parentRow.getBigDecimal("tax");
            matchInvoiceAmount = matchInvoiceAmount.add(totalItemInvoiceAmount);
            matchTotalTax = matchTotalTax.add(totalItemTax);

            if (itemAmount.compareTo(totalItemInvoiceAmount) == 0 && (itemTax.compareTo(totalItemTax) == 0)) {
                parentRow.set("itemmatchstatus", MatchBillConstant.MatchStatusEnum.MATCH_SUCCESS.getCode());
            } else if (BigDecimalUtil.lessZero(totalItemInvoiceAmount)) {
                parentRow.set("itemmatchstatus", MatchBillConstant.MatchStatusEnum.MATCH_PART_SUCCESS.getCode());
            } else {
                parentRow.set("itemmatchstatus", MatchBillConstant.MatchStatusEnum.MATCH_FAIL.getCode());
            }
        }

        // 更新明细状态后，需要更新负数单的状态（全部成功，全部是部分匹配成功，匹配成功的行，和部分匹配成功的行，都是）
        BigDecimal applyAmount = matchBillObj.getBigDecimal("applyamount");
        BigDecimal applyTax = matchBillObj.getBigDecimal("applytax");
        if (applyAmount.compareTo(matchInvoiceAmount) == 0 && (applyTax.compareTo(matchTotalTax) == 0)) {
            this.getModel().setValue("matchstatus", MatchBillConstant.MatchStatusEnum.MATCH_SUCCESS.getCode());
        } else if (BigDecimalUtil.lessZero(matchInvoiceAmount)) {
            this.getModel().setValue("matchstatus", MatchBillConstant.MatchStatusEnum.MATCH_PART_SUCCESS.getCode());
        } else {
            this.getModel().setValue("matchstatus", MatchBillConstant.MatchStatusEnum.MATCH_FAIL.getCode());
        }

        // 维护所有的红字确认单号（去重）
        HashSet<String> redConfirmNumSet = new HashSet<>();
        for (MatchRedConfirmBillItemDTO item : result.getItems()) {
            List<MatchRedConfirmResultDTO> matchResult = item.getMatchResult();
            if (null == matchResult) {
                continue;
            }
            for (MatchRedConfirmResultDTO resultDTO : matchResult) {
                redConfirmNumSet.add(resultDTO.getInfocode());
            }
        }

        this.getModel().setValue("matchamount", matchInvoiceAmount);
        this.getModel().setValue("matchtax", matchTotalTax);
        this.getModel().setValue("matchtotalamount", matchTotalTax.add(matchInvoiceAmount));
        this.getModel().setValue("matchinvoicenum", redConfirmNumSet.size());
        this.getModel().setValue("matchtype", "0");
        this.getModel().setValue("matchtime", new Date());
        updateRedConfirmMatchFields();
    }


    /**
     * Pushes the model changes made by the recalculation methods to the client, covering both
     * grids and the header status and total fields.
     */
    private void updateRedConfirmMatchFields() {
        this.getView().updateView("confirmsubentryentity");
        this.getView().updateView("sim_original_bill_item");
        this.getView().updateView("matchstatus");
        this.getView().updateView("matchtype");
        this.getView().updateView("matchamount");
        this.getView().updateView("matchtax");
        this.getView().updateView("matchtotalamount");
        this.getView().updateView("matchtype");
        this.getView().updateView("matchinvoicenum");
    }

    /**
     * Makes the given line the current parent row first, so that createNewEntryRow adds the
     * confirm sub row under that line. Each field is then written at the new sub row and parent
     * row index. confirmissuestatus is set to "2", which differs from the "0" that makes
     * beforeDoOperation refuse deletion.
     */
    private void createSubEntity(int parentRowIndex, DynamicObject parentDyn, MatchRedConfirmResultDTO redConfirmInfo) {
        IEntryOperate entryOperate = this.getModel();
        entryOperate.setEntryCurrentRowIndex("sim_original_bill_item", parentRowIndex);
        int subRow = entryOperate.createNewEntryRow("confirmsubentryentity");
        this.getModel().setValue("confirminfocode", redConfirmInfo.getInfocode(), subRow, parentRowIndex);
        this.getModel().setValue("confirmoriinvoicecode", redConfirmInfo.getBlueInvoiceCode(), subRow, parentRowIndex);
        this.getModel().setValue("confirmoriinvoiceno", redConfirmInfo.getBlueInvoiceNo(), subRow, parentRowIndex);
        this.getModel().setValue("confirmoriitemseq", redConfirmInfo.getConfirmOriItemSeq(), subRow, parentRowIndex);
        this.getModel().setValue("confirmoriitemamount", redConfirmInfo.getOriItemAmount(), subRow, parentRowIndex);
        this.getModel().setValue("confirmoriitemtax", redConfirmInfo.getOriItemTax(), subRow, parentRowIndex);
        this.getModel().setValue("confirmoritaxrate", redConfirmInfo.getOriTaxRate(), subRow, parentRowIndex);
        this.getModel().setValue("confirmoriitemnum", redConfirmInfo.getOriItemNum(), subRow, parentRowIndex);
        this.getModel().setValue("confirmoriitemunitprice", redConfirmInfo.getOriItemUnitprice(), subRow, parentRowIndex);
        this.getModel().setValue("confiroriitemtaxunitprice",
                redConfirmInfo.getOriItemTaxUnitprice(), subRow, parentRowIndex);
        this.getModel().setValue("confirmoriitemgoodsname", redConfirmInfo.getOriitemGoodsName(), subRow, parentRowIndex);
        this.getModel().setValue("conforiitemspecification", redConfirmInfo.getOriItemSpecification(), subRow,
                parentRowIndex);
        this.getModel().setValue("confirmoriitemunit", redConfirmInfo.getOriItemUnit(), subRow, parentRowIndex);
        this.getModel().setValue("redconfirmpk", redConfirmInfo.getRedConfirmPk(), subRow, parentRowIndex);
        this.getModel().setValue("redconfirmitempk", redConfirmInfo.getRedConfirmItemPk(), subRow, parentRowIndex);
        this.getModel().setValue("confirmissuestatus", "2", subRow, parentRowIndex);
    }


    /**
     * Takes the first selected blue invoice and the selected line's tax rate into the invoice item
     * dialog. The chosen item returns under "sim_choose_invoice_item" to
     * closeCallbackChooseBlueItem.
     */
    private void jumpChooseBlueItemPage(ListSelectedRowCollection returnData) {
        Long fid = (Long) returnData.getPrimaryKeyValues()[0];
        Map<String, Object> customParams = new HashMap<>();
        customParams.put("blueInvoiceFid", fid);
        customParams.put("taxRate", this.getModel().getValue("taxrate", getBillItemSelectRow()));
        ViewUtil.openDialog(this, ResManager.loadKDString("选择蓝票明细", "BillMatchDetailPlugin_22", "imc-sim-formplugin"), customParams,
                "sim_choose_invoice_item", "sim_choose_invoice_item");
    }

    /**
     * Returns the first selected row of the negative bill line grid, or 0 when nothing is
     * selected.
     */
    private int getBillItemSelectRow() {
        EntryGrid entryGrid = this.getControl("sim_original_bill_item");
        int selectRow = 0;
        if (entryGrid.getSelectRows().length > 0) {
            selectRow = entryGrid.getSelectRows()[0];
        }
        return selectRow;
    }

    /**
     * Fills the selected blue-invoice sub row from the chosen blue item and sizes it to the
     * smaller of two figures. The first is what the line still needs: the absolute line amount
     * minus the line's other sub rows. The second is what the blue item still has: the dialog's
     * remaining amount minus every other sub row, on any line, that uses the same invoice and
     * item. It then sets the line status, and the header status when the line is fully matched.
     */
    private void closeCallbackChooseBlueItem(JSONObject json) {

        int billItemSelectRow = getBillItemSelectRow();
        // 获取负数单明细的金额、税额
        BigDecimal itemAmount = (BigDecimal) this.getModel().getValue("amount",
                billItemSelectRow);
        BigDecimal itemTax = (BigDecimal) this.getModel().getValue("tax",
                billItemSelectRow);
        SubEntryGrid subEntryGrid = this.getControl("subentryentity");
        // The blue-invoice sub grid must have a selected row, since [0] is read without checking.
        int selectRow = subEntryGrid.getSelectRows()[0];
        DynamicObject[] dataEntitys = subEntryGrid.getEntryData().getDataEntitys();
        BigDecimal totalOriItemAmount = BigDecimal.ZERO,
                totalOriItemTax = BigDecimal.ZERO;
        for (int i = 0; i < dataEntitys.length; i++) { //当前行明细不参与累加
            if (selectRow != i) {
                DynamicObject dataEntity = dataEntitys[i];
                totalOriItemAmount = totalOriItemAmount.add(dataEntity.getBigDecimal("oriitemamount"));
                totalOriItemTax = totalOriItemTax.add(dataEntity.getBigDecimal("oriitemtax"));
            }
        }
        // 计算还剩余需要匹配的金额，剩余未匹配的金额
        BigDecimal oriItemRemainAmount = itemAmount.abs().subtract(totalOriItemAmount);
        BigDecimal oriItemRemainTax = itemTax.abs().subtract(totalOriItemTax);
        BigDecimal totalMatchAmount = BigDecimal.ZERO,
                totalMatchTax = BigDecimal.ZERO;
        // 匹配的时候，重新去校验本次蓝票可剩余的金额
        BigDecimal remainRedAmount = json.getBigDecimal("itemremainredamount");
        BigDecimal remainRedTax = json.getBigDecimal("itemremainredtax");

        // 还需要检查匹配的蓝票是否其他匹配记录，如果有，需要根据匹配记录计算可用的金额
        final DynamicObject matchBill = this.getModel().getDataEntity(true);
        final DynamicObjectCollection mergeItems = matchBill.getDynamicObjectCollection("sim_original_bill_item");
        for (int i = 0; i < mergeItems.size(); i++) {
            DynamicObject mergeItem = mergeItems.get(i);
            final DynamicObjectCollection subItems = mergeItem.getDynamicObjectCollection("subentryentity");
            for (int j = 0; j < subItems.size(); j++) {
                final DynamicObject subItem = subItems.get(j);
                // 跳过当前匹配行明细
                if (i == billItemSelectRow && j == selectRow) {
                    continue;
                }

                // A sub row counts against the blue item only when both its invoice id and its
                // item id equal those returned by the dialog.
                if (subItem.getLong("oriinvoiceid") == json.getLong("oriinvoiceid") &&
                        subItem.getLong("oriitemid") == json.getLong("oriitemid")) {
                    remainRedAmount = remainRedAmount.subtract(subItem.getBigDecimal("oriitemamount"));
                    remainRedTax = remainRedTax.subtract(subItem.getBigDecimal("oriitemtax"));
                    totalMatchAmount = totalMatchAmount.add(subItem.getBigDecimal("oriitemamount"));
                    totalMatchTax = totalMatchTax.add(subItem.getBigDecimal("oriitemtax"));
                }
            }
        }

        // When the blue item has nothing left after other rows' use, an error is shown and nothing
        // is written.
        if (remainRedAmount.compareTo(BigDecimal.ZERO) <= 0) {
            this.getView().showErrorNotification(ResManager.loadKDString("当前发票已全部匹配完，无法选择", "BillMatchDetailPlugin_12", "imc-sim-formplugin"));
            return;
        }

        IDataModel model = this.getModel();
        // 匹配的时候，重置可匹配明细项的信息
        model.setValue("oriinvoiceid", json.get("oriinvoiceid"), selectRow);
        model.setValue("oriitemid", json.get("oriitemid"), selectRow);
        model.setValue("oriitemseq", json.get("oriitemseq"), selectRow);
        model.setValue("oriinvoicecode", json.get("invoicecode"), selectRow);
        model.setValue("oriinvoiceno", json.get("invoiceno"), selectRow);
        model.setValue("oriitemunitprice", json.get("unitprice"), selectRow);
        model.setValue("oritaxrate", json.get("taxrate"), selectRow);
        model.setValue("oriitemtaxunitprice", json.get("taxunitprice"), selectRow);
        model.setValue("oriitemgoodsname", json.get("goodsname"), selectRow);
        model.setValue("oriitemspecification", json.get("specification"), selectRow);
        model.setValue("oriitemunit", json.get("unit"), selectRow);
        // 累加当前匹配明细项的金额和税额
        model.setValue("matchamount", totalMatchAmount.negate());
        model.setValue("matchtax", totalMatchTax.negate());
        model.setValue("matchtotalamount", totalMatchAmount.add(totalMatchTax).negate());
        model.setValue("matchtype", "0");


        // 匹配的时候，需要判断是否可以全部匹配上
        boolean isAllMatch = false;

        BigDecimal amount = remainRedAmount;
        BigDecimal tax = remainRedTax;
        // Example: with 70/9.1 needed and 150/19.5 left on the blue item, the row takes 70/9.1 and
        // the line is fully matched. With 60 left on the dialog and 50 used elsewhere, 10 remains,
        // so the row takes 10 and the line is partial.
        if (oriItemRemainAmount.compareTo(remainRedAmount) <= 0) {
            amount = oriItemRemainAmount.abs();
            tax = oriItemRemainTax.abs();
            isAllMatch = true;
        }

        // 反写匹配的金额、税额和数量
        model.setValue("oriitemamount", amount, selectRow);
        model.setValue("oriitemtax", tax, selectRow);
        // A missing remaining quantity counts as zero. If the unit price is non-zero and |num| ×
        // price, rounded half-up to 2 places, differs from the chosen amount, the quantity is
        // recomputed from amount and price. Example: num 10 and price 7 against amount 70 keep 10,
        // while amount 35 triggers a recompute.
        BigDecimal num = json.getBigDecimal("itemremainrednum") == null ? BigDecimal.ZERO : json.getBigDecimal
                ("itemremainrednum");
        BigDecimal unitPrice = json.getBigDecimal("unitprice");
        if (!MathUtils.isNullOrZero(unitPrice) && num.abs().multiply(unitPrice).setScale(2, RoundingMode.HALF_UP).compareTo(amount) != 0) {
            num = UnitPriceHelper.calcNum(amount, unitPrice);
        }
        model.setValue("oriitemnum", num, selectRow);
        model.setValue("itemmatchstatus", isAllMatch ? MatchBillConstant.MatchStatusEnum.MATCH_SUCCESS.getCode() :
                MatchBillConstant.MatchStatusEnum.MATCH_PART_SUCCESS.getCode(), billItemSelectRow);
        // A partial line makes the header partial at once, and the other lines are not examined.
        if (!isAllMatch) {
            this.getModel().setValue("matchstatus", MatchBillConstant.MatchStatusEnum.MATCH_PART_SUCCESS.getCode());
            return;
        }

        // 只有当明细全部成功时，才能算是匹配成功
        for (int i = 0; i < mergeItems.size(); i++) {
            if (billItemSelectRow == i) {
                continue;
            }

            DynamicObject mergeItem = mergeItems.get(i);
            isAllMatch = isAllMatch && MatchBillConstant.MatchStatusEnum.MATCH_SUCCESS.getCode().equals(mergeItem.getString("itemmatchstatus"));
        }
        if (isAllMatch) {
            this.getModel().setValue("matchstatus", MatchBillConstant.MatchStatusEnum.MATCH_SUCCESS.getCode());
        } else {
            this.getModel().setValue("matchstatus", MatchBillConstant.MatchStatusEnum.MATCH_PART_SUCCESS.getCode());
        }
    }

    /**
     * Always copies the returned address and bank details. Email and phone are copied only when
     * both are empty on the form, so an existing contact is kept.
     */
    private void closeCallBackBuyerAddr(ClosedCallBackEvent event) {
        Map<String, Object> customParams = (Map<String, Object>) event.getReturnData();
        if (customParams != null) {
            this.getModel().setValue("buyeraddr", customParams.get("buyeraddr"));
            this.getModel().setValue("buyerbank", customParams.get("buyerbank"));
            String email = (String) this.getModel().getValue("buyeremail");
            String phone = (String) this.getModel().getValue("buyerphone");
            if (StringUtils.isEmpty(email) && StringUtils.isEmpty(phone)) {
                this.getModel().setValue("buyeremail", customParams.get("buyeremail"));
                this.getModel().setValue("buyerphone", customParams.get("buyerphone"));
            }
        }
    }

    /**
     * Cancel closes the dialog with no action. For callback id "red", the confirmed answer and the
     * bill's primary key go back to NegativeBillMatchControl.redConfirmCallBack.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        if (MessageBoxResult.Cancel.equals(messageBoxClosedEvent.getResult())) {
            return;
        }
        if ("red".equals(messageBoxClosedEvent.getCallBackId())) {
            NegativeBillMatchControl negativeBillMatchControl = new NegativeBillMatchControl();
            negativeBillMatchControl.redConfirmCallBack(this, messageBoxClosedEvent, new Object[]{this.getModel().getDataEntity().getPkValue()});
        }
    }
}
