/*
 * Drives a customs declaration form. Clicking a consignor, owner or consignee field opens a
 * selection list, and the close callback writes the chosen record's values back into the model.
 * Each edit to the issue rule, an exchange rate, a fee, insurance or other rate or amount, or an
 * entry-row price is sent to a matching DeclarationFormControl method, and changes that affect
 * converted values also recalculate every issue amount. After data binding, each header or entry
 * field that already holds a value is locked unless it appears in a fixed editable set, and the
 * USD currency record is put into the dollar field.
 */
package kd.imc.sim.formplugin.decalaration;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashSet;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.constant.CommonConstant;
import kd.imc.bdm.common.helper.ImcBaseDataHelper;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.PropertieUtil;
import kd.imc.bdm.common.util.ViewUtil;
import kd.imc.sim.common.helper.issueinvoice.UnitPriceHelper;
import kd.imc.sim.formplugin.bill.delclarationbill.DeclarationFormControl;

/**
 *
 * 报关单的表单插件
 */
public class DeclarationFormPlugin extends AbstractFormPlugin {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Registering these five keys is what makes click() fire for them; no other control
        // reaches the switch below.
        this.addClickListeners(new String[]{"consignorcname", "cnsntradescc", "ownername", "ownerscc", "consigneeename"});
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();

        // The organization is read before the switch but is only used to filter the invoice title
        // list by that organization.
        Object org = this.getModel().getValue("org");
        long orgId = DynamicObjectUtil.getDynamicObjectLongValue(org);
        String key = control.getKey();
        switch (key) {
            case "consignorcname":
            case "cnsntradescc":
            case "ownername":
            case "ownerscc":
                // The clicked field's key is passed as the action id, so closedCallBack gets it
                // back from getActionId() and knows which field pair to fill.
                ViewUtil.openListPage(this, ImcBaseDataHelper.getInvTitleFilter(orgId), "bdm_invice_title_strate", key);
                break;
            case "consigneeename":

                // The consignee list has no organization filter, and its description comes from
                // CommonConstant.
                ViewUtil.openListPage(this, null, "bdm_enterprise_bas_layout", key, true, false, null, null, CommonConstant.getBDM_ENTERPRISE_BAS_LAYOUT_DESCRIPTION());
                break;
            default:
                break;
        }
    }


    /**
     * 值变化事件
     *
     * @param e 值变化事件
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // A non-blank value under this page-scoped cache key makes the handler return at once, so
        // every branch below is skipped while it is set.
        if (StringUtils.isNotBlank(getPageCache().get("not_property_change" + getView().getPageId()))) {
            return;
        }
        String name = e.getProperty().getName();
        // Only the first entry of the change set is read, so a change covering several rows is
        // handled for its first row only.
        ChangeData changeData = e.getChangeSet()[0];

        Object newValue = changeData.getNewValue();
        Object oldValue = changeData.getOldValue();


        EntryGrid entryGrid = (EntryGrid) getView().getControl("items");
        int[] rows = entryGrid.getSelectRows();
        // Header fields report a negative row index, so the first selected grid row is used
        // instead. For example, row index -1 with rows {2, 5} gives editIndex 2. With no selection
        // it stays negative.
        int editIndex = changeData.getRowIndex();
        if (editIndex < 0 && rows.length > 0) {
            editIndex = rows[0];
        }
        switch (name) {
            case "issuerule":
                DeclarationFormControl.editIssueRule(this, name, newValue, oldValue);
                break;
            case "issueprice":
                DeclarationFormControl.editIssuePrice(this, oldValue, newValue, editIndex);
                break;
            case "issueamount":
                DeclarationFormControl.editIssueAmount(this, oldValue, newValue, editIndex);
                break;
            // An exchange rate changes converted values, so the rate's own handler runs first and
            // then issue amounts are recalculated for all rows.
            case "otherexchangerate":
                DeclarationFormControl.editOtherExchangeRate(this, oldValue, newValue);
                DeclarationFormControl.calculateAllIssueAmount(this);
                break;
            case "feeexchangerate":
                DeclarationFormControl.editFeeExchangeRate(this, oldValue, newValue);
                DeclarationFormControl.calculateAllIssueAmount(this);
                break;
            case "insurexchangerate":
                DeclarationFormControl.editInsurExchangeRate(this, oldValue, newValue);
                DeclarationFormControl.calculateAllIssueAmount(this);
                break;
            case "dealexchangerate":
                // newValue is cast to BigDecimal here, so a value of any other type would throw a
                // ClassCastException.
                DeclarationFormControl.editDealExchangeRate(this, name, (BigDecimal) newValue, oldValue);
                DeclarationFormControl.calculateAllIssueAmount(this);
                break;
            case "insurlocalamount":
                DeclarationFormControl.editInsurAmount(this, oldValue, newValue);
                break;
            case "feeamount":
                DeclarationFormControl.editFeeAmount(this, oldValue, newValue);
                break;
            case "otherlocalamount":
                DeclarationFormControl.editOtherAmount(this, oldValue, newValue);
                break;
            case "issuedolaramount":
                DeclarationFormControl.editIssueAmountByDollar(this, oldValue, newValue, editIndex);
                break;
            case "dollarexchangerate":
                DeclarationFormControl.editDollarExchangeRate(this, oldValue, newValue);
                break;
            // A transport mode change sets no value itself but still triggers the full
            // recalculation of issue amounts.
            case "transmodename":
                DeclarationFormControl.calculateAllIssueAmount(this);
                break;
            case "insurrate":
                DeclarationFormControl.editInsurRate(this, (BigDecimal) newValue, oldValue);
                // The rate handler may change the insurance local amount, so its control is
                // refreshed right after the handler runs.
                this.getView().updateView("insurlocalamount");
                break;
            case "otherrate":
                DeclarationFormControl.editOtherRate(this, (BigDecimal) newValue, oldValue);
                this.getView().updateView("otherlocalamount");
                break;
            case "feerate":
                DeclarationFormControl.editFeeRate(this, (BigDecimal) newValue, oldValue);
                this.getView().updateView("feeamount");
                break;
            case "otherMark":
                // When the mark becomes "3", the local amount is set to rate times exchange rate,
                // rounded half-up to MONEY_ACCURACY. For example, 1.5 × 7.123 = 10.6845 before
                // rounding.
                if ("3".equals(newValue)) {
                    BigDecimal rate = (BigDecimal) getModel().getValue("otherrate");
                    BigDecimal otherExchangeRate = (BigDecimal) getModel().getValue("otherexchangerate");

                    getModel().setValue("otherlocalamount", rate.multiply(otherExchangeRate).setScale(UnitPriceHelper.MONEY_ACCURACY,
                            RoundingMode.HALF_UP));

                }
                // The refresh runs for every new mark value, not only "3", so switching away from
                // "3" also redraws the field.
                this.getView().updateView("otherlocalamount");

                break;
            case "insurMark":
                // Works like the other-cost branch, using the insurance rate and the insurance
                // exchange rate.
                if ("3".equals(newValue)) {
                    BigDecimal rate = (BigDecimal) getModel().getValue("insurrate");
                    BigDecimal insurExchangeRate = (BigDecimal) getModel().getValue("insurexchangerate");

                    getModel().setValue("insurlocalamount", rate.multiply(insurExchangeRate).setScale(UnitPriceHelper.MONEY_ACCURACY,
                            RoundingMode.HALF_UP));

                }
                this.getView().updateView("insurlocalamount");
                break;
            case "feeMark":
                // Works like the other-cost branch, using the fee rate and the fee exchange rate.
                if ("3".equals(newValue)) {
                    BigDecimal rate = (BigDecimal) getModel().getValue("feerate");
                    BigDecimal feeExchangeRate = (BigDecimal) getModel().getValue("feeexchangerate");

                    getModel().setValue("feeamount", rate.multiply(feeExchangeRate).setScale(UnitPriceHelper.MONEY_ACCURACY,
                            RoundingMode.HALF_UP));

                }
                this.getView().updateView("feeamount");
                break;
            // A tax rate change is matched here but does nothing.
            case "taxrate":
                break;
            default:
                break;
        }
    }

    /**
     * 加载完数据之后
     */
    @Override
    public void afterBindData(EventObject e) {

        super.afterBindData(e);
        DynamicObject dataEntity = this.getModel().getDataEntity();
        DataEntityPropertyCollection allProperties = dataEntity.getDataEntityType().getProperties();
        HashSet<String> editAbleFields = new HashSet<>();
        // These fields stay editable even when filled. The set holds both header and entry names,
        // including the entry key "items" and "seq", because the same set is checked in both loops
        // below.
        Collections.addAll(editAbleFields, new String[]{"issuerule", "dealexchangerate", "feeexchangerate", "insurexchangerate", "feeamount", "insurlocalamount",
                "issuefromamount", "otherlocalamount", "otherexchangerate", "issueprice", "issueamount", "items", "seq", "issuedolaramount", "issueoriginamount", "dollarexchangerate"});

        for (IDataEntityProperty property : allProperties) {
            String name = property.getName();
            Object value = dataEntity.get(name);
            // Header values are tested with DeclarationFormControl.isFieldNotBlank, and only
            // filled fields outside the editable set are disabled. Empty fields stay open for
            // input.
            if (DeclarationFormControl.isFieldNotBlank(value) && !editAbleFields.contains(name)) {
                this.getView().setEnable(false, new String[]{name});
            }
        }

        DynamicObjectCollection itemList = getModel().getEntryEntity("items");
        // Locking is done row by row, so a field can be disabled on rows where it has a value and
        // stay editable on rows where it is blank.
        for (int i = 0; i < itemList.size(); i++) {
            DataEntityPropertyCollection itemProperties = itemList.get(i).getDynamicObjectType().getProperties();
            for (IDataEntityProperty itemProperty : itemProperties) {
                String name = itemProperty.getName();
                Object value = itemList.get(i).get(name);
                // Entry values are tested with StringUtils.isNotBlank instead of the header's
                // check.
                if (StringUtils.isNotBlank(value) && !editAbleFields.contains(name)) {
                    this.getView().setEnable(false, i, new String[]{name});
                }

            }
        }
        // The currency whose number is "USD" is loaded with all its properties and stored in the
        // dollar field each time data is bound.
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("bd_currency"
                , PropertieUtil.getAllPropertiesSplitByComma("bd_currency"), new QFilter("number", QCP.equals, "USD").toArray());
        getModel().setValue("dollar", dynamicObject);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);

        String actionId = closedCallBackEvent.getActionId();
        Object returnData = closedCallBackEvent.getReturnData();

        // When the list returns no data, the form is left unchanged.
        if (null == returnData) {
            return;
        }

        // Both keys of a pair share one branch, so picking from either the name or the tax number
        // field fills both fields from the same record.
        switch (actionId) {
            case "ownername":
            case "ownerscc":
                // Only the first selected primary key is used, cast to Long, so extra selections
                // are ignored.
                Long pk = (Long) ((ListSelectedRowCollection) returnData).getPrimaryKeyValues()[0];
                DynamicObject buyerTitle = BusinessDataServiceHelper.loadSingle(pk, "bdm_invice_title_strate");
                getModel().setValue("ownername", buyerTitle.getString("name"));
                getModel().setValue("ownerscc", buyerTitle.getString("taxno"));
                break;
            case "consignorcname":
            case "cnsntradescc":
                pk = (Long) ((ListSelectedRowCollection) returnData).getPrimaryKeyValues()[0];
                buyerTitle = BusinessDataServiceHelper.loadSingle(pk, "bdm_invice_title_strate");
                getModel().setValue("consignorcname", buyerTitle.getString("name"));
                getModel().setValue("cnsntradescc", buyerTitle.getString("taxno"));
                break;
            case "consigneeename":
                pk = (Long) ((ListSelectedRowCollection) returnData).getPrimaryKeyValues()[0];
                // The record is loaded from bdm_enterprise_baseinfo by the returned key, although
                // the list was opened on bdm_enterprise_bas_layout. Only its name is copied.
                DynamicObject epInfo = BusinessDataServiceHelper.loadSingle(pk, "bdm_enterprise_baseinfo");
                getModel().setValue("consigneeename", epInfo.getString("name"));
                break;
            default:
                break;
        }
    }
}
