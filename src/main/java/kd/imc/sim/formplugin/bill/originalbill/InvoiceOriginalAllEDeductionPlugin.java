/*
 * Drives the deduction entries of an original bill form. Clicking an invoice field opens a
 * filtered invoice list. A chosen or typed invoice code/number looks up the invoice and fills the
 * row's amounts and date. Amount edits are checked against caps before the header deduction total
 * is recomputed. The list filter picks positive invoices when billproperties is "1" and negative
 * ones otherwise, and it is always limited to the form's organisation. The special industry number
 * F7 is filtered by special type and, once chosen, copies its estate fields into the header.
 */
package kd.imc.sim.formplugin.bill.originalbill;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.constant.table.EstateLeaseConstant;
import kd.imc.bdm.common.util.CallbackHelperUtil;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.bdm.common.util.ViewUtil;
import kd.imc.sim.common.utils.InvoiceQFilterUtil;
import kd.imc.sim.formplugin.bill.originalbill.control.InvoiceOriginalFormControl;

public class InvoiceOriginalAllEDeductionPlugin extends AbstractFormPlugin implements BeforeF7SelectListener,
    AfterF7SelectListener {

    @Override
    public void registerListener(EventObject evt) {
        InvoiceOriginalFormControl.addTextEditClickListener(this,
            new String[] {"etaxinvoiceno", "deductioninvoicecode", "deductioninvoiceno"});
        this.addF7SelectListener("specialindustrynumber");
    }

    /**
     * Controls that are not on the form are skipped, so a missing field does not fail
     * registration.
     */
    private void addF7SelectListener(String... keys) {
        for (String key : keys) {
            BasedataEdit basedataEdit = this.getView().getControl(key);
            if (basedataEdit != null) {
                basedataEdit.addAfterF7SelectListener(this);
                basedataEdit.addBeforeF7SelectListener(this);
            }
        }
    }

    @Override
    public void click(EventObject evt) {

        Control control = (Control)evt.getSource();

        String billProperties = (String)this.getModel().getValue("billproperties");
        long orgId = DynamicObjectUtil.getDynamicObjectLongValue(this.getModel().getValue("orgid"));
        // Bill property "1" lists only invoices with a positive amount; any other value, including
        // none, lists only negative ones.
        QFilter qFilter = new QFilter("invoiceamount", "1".equals(billProperties) ? ">" : "<", BigDecimal.ZERO);
        qFilter.and("orgid", "=", orgId);

        switch (control.getKey()) {
            // The control key doubles as the list's action id, which closedCallBack switches on to
            // decide which fields to fill.
            case "etaxinvoiceno":
                qFilter.and("invoicetype", "in", InvoiceUtils.getAllEInvoiceType());
                ViewUtil.openListPage(this, qFilter, "sim_vatinvoice", control.getKey(), true, false,
                    null, null, null);
                break;
            case "deductioninvoicecode":
            case "deductioninvoiceno":
                final EntryGrid grid = this.getControl("deductions");
                // The evidence type comes from the first selected deductions row, so a row must be
                // selected; closedCallBack later writes to that same row.
                int selectRows = grid.getSelectRows()[0];
                String evidenceType = (String)this.getModel().getValue("evidencetype", selectRows);
                if ("02".equals(evidenceType) || "03".equals(evidenceType)) {
                    qFilter.and("invoicetype", "not in", InvoiceUtils.getAllEInvoiceType());
                } else {
                    // For other evidence types an orgid of -1 is added beside the real org
                    // condition, so the list finds nothing unless the org id is itself -1.
                    qFilter.and("orgid", "=", -1);
                }
                ViewUtil.openListPage(this, qFilter, "sim_vatinvoice", control.getKey(), true, false,
                    null, null, null);
                break;
            default:
                break;
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        List<QFilter> list = Lists.newArrayList();

        Control source = (Control)evt.getSource();
        String key = source.getKey();
        switch (key) {
            case "specialindustrynumber":
                // 增加楼盘，物业企业，销售场所业务的下拉关联输出条件过滤
                String specialType = (String)this.getModel().getValue("specialtype");
                // Special type E05 limits the choice to estate sale records, E03 to building
                // records and E06 to estate lease records; any other type adds no filter.
                switch (specialType) {
                    case "E05":
                        list.add(new QFilter("estatetype", "=", "estateSaleInfo"));
                        break;
                    case "E03":
                        list.add(new QFilter("estatetype", "=", "buildInfo"));
                        break;
                    case "E06":
                        list.add(new QFilter("estatetype", "=", "estateLeaseInfo"));
                        break;
                    default:
                        break;
                }
                evt.setCustomQFilters(list);
                return;
            default:
                break;
        }
        // Every other F7 field gets an empty filter list.
        evt.setCustomQFilters(list);
    }

    @Override
    public void afterF7Select(AfterF7SelectEvent evt) {

    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Only the first change in the set is handled. The row's original, evidence and deduction
        // amounts are read from that change's row index before the switch, for every case.
        ChangeData changeData = e.getChangeSet()[0];
        int rowIndex = changeData.getRowIndex();
        IDataModel model = this.getModel();
        BigDecimal oriAmount = (BigDecimal)model.getValue("orievidenceamount", rowIndex);
        BigDecimal rowEvidenceAmount = (BigDecimal)model.getValue("evidenceamount", rowIndex);
        BigDecimal rowDeductionAmount = (BigDecimal)model.getValue("deductionamount", rowIndex);

        switch (e.getProperty().getName()) {
            case "deductionamount":
                BigDecimal deductionAmount = (BigDecimal)changeData.getNewValue();

                // A zero bound disables each cap. For example, evidence 100 and deduction 120 on
                // the row shows the tip and restores the old deduction.
                if (rowEvidenceAmount.compareTo(BigDecimal.ZERO) != 0 && rowDeductionAmount.compareTo(rowEvidenceAmount) > 0) {
                    this.getView().showTipNotification(ResManager.loadKDString("本次扣除金额不能大于凭证金额",
                        "InvoiceOriginalAllEDeductionPlugin_0", "imc-sim-formplugin"));
                    model.setValue("deductionamount", changeData.getOldValue(), changeData.getRowIndex());
                    return;
                }

                // The new value must not exceed the row's original invoice total; for example, an
                // original of 500 rejects a new deduction of 600.
                if (oriAmount.compareTo(BigDecimal.ZERO) != 0 && deductionAmount.compareTo(oriAmount) > 0) {
                    this.getView().showTipNotification(ResManager.loadKDString("本次扣除金额不能大于发票金额",
                        "InvoiceOriginalAllEDeductionPlugin_1", "imc-sim-formplugin"));
                    model.setValue("deductionamount", changeData.getOldValue(), changeData.getRowIndex());
                    return;
                }
                // The sum over all rows is checked against the header invoice amount and is
                // written to the header deduction only after all three checks pass.
                BigDecimal sumDeduction = calaDeductionAmount();
                BigDecimal invoiceAmount = (BigDecimal)model.getValue("invoiceamount");

                //扣除金额不允许大于总计发票金额
                if (invoiceAmount.compareTo(BigDecimal.ZERO) != 0 && sumDeduction.compareTo(invoiceAmount) > 0) {
                    this.getView().showTipNotification(ResManager.loadKDString("总计扣除金额不能大于发票金额",
                        "InvoiceOriginalAllEDeductionPlugin_2", "imc-sim-formplugin"));
                    model.setValue("deductionamount", changeData.getOldValue(), changeData.getRowIndex());
                    return;
                }

                this.getModel().setValue("deduction", sumDeduction);

                break;
            case "evidenceamount":
                BigDecimal evidenceAmount = (BigDecimal)changeData.getNewValue();

                // Evidence amount is capped above by the original invoice total and below by the
                // row's deduction, and each check is skipped when its bound is zero. For example,
                // a deduction of 80 rejects an evidence amount of 50.
                if (oriAmount.compareTo(BigDecimal.ZERO) != 0 && evidenceAmount.compareTo(oriAmount) > 0) {
                    this.getView().showTipNotification(ResManager.loadKDString("凭证金额不能大于发票金额",
                        "InvoiceOriginalAllEDeductionPlugin_3", "imc-sim-formplugin"));
                    model.setValue("evidenceamount", changeData.getOldValue(), changeData.getRowIndex());
                    return;
                }

                if (rowDeductionAmount.compareTo(BigDecimal.ZERO) != 0
                    && rowDeductionAmount.compareTo(evidenceAmount) > 0) {
                    this.getView().showTipNotification(ResManager.loadKDString("凭证金额不能小于本次扣除金额",
                        "InvoiceOriginalAllEDeductionPlugin_4", "imc-sim-formplugin"));
                    model.setValue("evidenceamount", changeData.getOldValue(), changeData.getRowIndex());
                    return;
                }
                break;
            case "etaxinvoiceno":
            case "deductioninvoicecode":
            case "deductioninvoiceno":
                invoiceCodeNoChange(changeData);
                break;
            case "specialtype":
                // Changing the special type clears every estate field and the simple address.
                this.setValue(EstateLeaseConstant.ESTATE_ALL_INFO_STRING, null);
                break;
            case "specialindustrynumber":
                // The estate type of the chosen record decides which field group is copied. An
                // unknown type copies nothing, and clearing the choice changes nothing.
                DynamicObject dynamicObject = (DynamicObject)this.getModel().getValue("specialindustrynumber");
                if (dynamicObject != null) {
                    switch (dynamicObject.getString("estatetype")) {
                        case "buildInfo":
                            this.setValue(EstateLeaseConstant.BUILD_INFO_STRING, dynamicObject);
                            break;
                        case "estateLeaseInfo":
                            this.setValue(EstateLeaseConstant.ESTATE_LEASE_INFO_STRING, dynamicObject);
                            break;
                        case "estateSaleInfo":
                            this.setValue(EstateLeaseConstant.ESTATE_SALE_INFO_STRING, dynamicObject);
                            break;
                        default:
                            break;
                    }
                }
            default:
                break;
        }
    }

    /**
     * Copies each key's string value from the record into the header, plus simpleaddress; a null
     * record clears the same fields.
     */
    public void setValue(String[] keys, DynamicObject dynamicObject) {
        if (dynamicObject != null) {
            for (String key : keys) {
                this.getModel().setValue(key, dynamicObject.getString(key));
            }
            this.getModel().setValue("simpleaddress", dynamicObject.get("simpleaddress"));
        } else {
            for (String key : keys) {
                this.getModel().setValue(key, null);
            }
            this.getModel().setValue("simpleaddress", null);
        }
    }

    private void invoiceCodeNoChange(ChangeData changeData) {

        int rowIndex = changeData.getRowIndex();
        IDataModel model = this.getModel();

        String evidenceType = (String)model.getValue("evidencetype", rowIndex);
        // Only evidence types 01, 02 and 03 are looked up; other types keep whatever amounts the
        // row already holds.
        if (!"01".equals(evidenceType) && !"02".equals(evidenceType) && !"03".equals(evidenceType)) {
            return;
        }

        // 凭证类型为全电发票时使用发票号码
        String eTaxInvoiceNo = (String)model.getValue("etaxinvoiceno", rowIndex);

        // 其他凭证类型使用发票代码和发票号码
        String invoiceCode = (String)model.getValue("deductioninvoicecode", rowIndex);
        String invoiceNo = (String)model.getValue("deductioninvoiceno", rowIndex);

        // Type 01 needs only the e-tax number, while the other two need both code and number. A
        // missing part resets the row as not found.
        if (("01".equals(evidenceType) && StringUtils.isBlank(eTaxInvoiceNo)) || (!"01".equals(evidenceType) && (
            StringUtils.isBlank(invoiceCode) || StringUtils.isBlank(invoiceNo)))) {
            setInvoiceNotExist(model, rowIndex);
            return;
        }
        QFilter qFilter =
            new QFilter("orgid", "=", DynamicObjectUtil.getDynamicObjectLongValue(model.getValue("orgid")));

        // Type 01 searches electronic invoice types by number with an empty code. The others
        // search non-electronic types by code and number. Both stay within the form's
        // organisation.
        if ("01".equals(evidenceType)) {
            qFilter.and(InvoiceQFilterUtil.getInvoiceByCodeAndNo("", eTaxInvoiceNo));
            qFilter.and("invoicetype", "in", InvoiceUtils.getAllEInvoiceType());
        } else {
            qFilter.and(InvoiceQFilterUtil.getInvoiceByCodeAndNo(invoiceCode, invoiceNo));
            qFilter.and("invoicetype", "not in", InvoiceUtils.getAllEInvoiceType());
        }

        // Only one matching invoice is loaded, and no match resets the row.
        DynamicObject invoice = BusinessDataServiceHelper.loadSingle("sim_vatinvoice",
            String.join(",", "invoicecode", "invoiceno", "issuetime", "totalamount"), qFilter.toArray());

        if (invoice == null) {
            setInvoiceNotExist(model, rowIndex);
            return;
        }
        setInvoiceExist(model, invoice, rowIndex);
    }

    private void setInvoiceExist(IDataModel model, DynamicObject invoice, int rowIndex) {

        // The original amount is written before the evidence amount, so the evidence cap in
        // propertyChanged, which reads the row's original amount, sees the new total. Both amounts
        // start equal to the invoice total.
        model.setValue("orievidenceamount", invoice.getBigDecimal("totalamount"), rowIndex);
        model.setValue("invoicedate", invoice.get("issuetime"), rowIndex);
        model.setValue("evidenceamount", invoice.getBigDecimal("totalamount"), rowIndex);
    }

    private void setInvoiceNotExist(IDataModel model, int rowIndex) {
        // These zeros also switch off the caps in propertyChanged, because each check is skipped
        // when its bound is zero.
        model.setValue("orievidenceamount", BigDecimal.ZERO, rowIndex);
        model.setValue("invoicedate", null, rowIndex);
        model.setValue("evidenceamount", BigDecimal.ZERO, rowIndex);
        model.setValue("deductionamount", BigDecimal.ZERO, rowIndex);
    }

    private BigDecimal calaDeductionAmount() {
        // When the system source is an AR issue bill, the stored header deduction is returned as
        // is, so the total check compares that value instead of a row sum.
        if(CallbackHelperUtil.isFromArIssueBill((String)getModel().getValue("systemsource"))){
            return (BigDecimal)getModel().getValue("deduction");
        }
        // Otherwise the row deduction amounts are summed; an empty entry gives zero.
        DynamicObjectCollection deductionItems = this.getModel().getEntryEntity("deductions");

        return deductionItems.stream().map(deductionItem -> deductionItem.getBigDecimal("deductionamount"))
            .reduce(BigDecimal.ZERO, BigDecimal::add);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        // Deleting deduction rows changes the sum, so the header total is recalculated after that
        // operation.
        if("deletedeductionentry".equals(args.getOperateKey())){
            this.getModel().setValue("deduction",calaDeductionAmount());
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {

        Object returnData = closedCallBackEvent.getReturnData();

        // Null return data means the list closed without a choice, so nothing changes.
        if (null == returnData) {
            return;
        }

        ListSelectedRowCollection list = (ListSelectedRowCollection)returnData;
        // Only the first selected invoice is used, reloaded by its primary key.
        DynamicObject invoice = BusinessDataServiceHelper.loadSingle("sim_vatinvoice",
            String.join(",", "invoicecode", "invoiceno", "issuetime", "totalamount"),
            new QFilter("id", "=", list.get(0).getPrimaryKeyValue()).toArray());

        IDataModel model = this.getModel();
        final EntryGrid grid = this.getControl("deductions");
        int selectRows = grid.getSelectRows()[0];
        setInvoiceExist(model, invoice, selectRows);

        String actionId = closedCallBackEvent.getActionId();
        // The code and number are written in init mode so these writes do not raise
        // propertyChanged and run invoiceCodeNoChange a second time. For that reason the three
        // fields are refreshed in the view by hand afterwards.
        model.beginInit();
        switch (actionId) {
            case "etaxinvoiceno":
                model.setValue("etaxinvoiceno", invoice.getString("invoiceno"), selectRows);
                break;
            case "deductioninvoicecode":
            case "deductioninvoiceno":
                model.setValue("deductioninvoicecode", invoice.getString("invoicecode"), selectRows);
                model.setValue("deductioninvoiceno", invoice.getString("invoiceno"), selectRows);
                break;
            default:
                break;
        }
        model.endInit();
        this.getView().updateView("etaxinvoiceno", selectRows);
        this.getView().updateView("deductioninvoicecode", selectRows);
        this.getView().updateView("deductioninvoiceno", selectRows);
    }
}
