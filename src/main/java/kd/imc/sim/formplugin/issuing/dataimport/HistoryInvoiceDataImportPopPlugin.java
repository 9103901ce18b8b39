/*
 * Options dialog for importing history invoices. On creation it fills the invoice-date combo with
 * recent years and hides the issue-account panel. F7 selection of sellers ("epinfo") is limited to
 * enterprises the user has permission for. propertyChanged keeps the account panel and the
 * required flags in step with the seller, import method, download channel and data type.
 * setAccount loads the accounts for a tax number into the "issueaccount" combo. On OK the whole
 * data entity, plus the attachment list in file mode, goes back to the parent.
 */
package kd.imc.sim.formplugin.issuing.dataimport;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.MulComboEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.imc.bdm.common.helper.AllEleAuthHelper;
import kd.imc.bdm.common.helper.OrgHelper;

import org.apache.commons.lang3.StringUtils;

public class HistoryInvoiceDataImportPopPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

    private static final Log LOGGER = LogFactory.getLog(HistoryInvoiceDataImportPopPlugin.class);
    /**
     * Key of the panel holding the issue-account field. It is hidden at creation and shown only
     * after setAccount reports that at least one account exists.
     */
    private static final String FLEX_ACCOUNT = "flexaccount";

    @Override
    public void afterCreateNewData(EventObject e) {
        this.setInvoiceDate();

        this.getView().setVisible(false, FLEX_ACCOUNT);
    }

    @Override
    public void registerListener(EventObject e) {
        Button btnOk = this.getView().getControl("btnok");
        btnOk.addClickListener(this);
        // The listener is registered only when the form contains the "epinfo" control. Without it,
        // no permission filter is applied.
        BasedataEdit basedataEdit = (BasedataEdit) this.getView().getControl("epinfo");
        if (basedataEdit != null) {
            basedataEdit.addBeforeF7SelectListener(this);
        }
    }

    public void click(EventObject evt) {
        super.click(evt);

        Control control = (Control) evt.getSource();
        if ("btnok".equals(control.getKey())) {

            String importMethod = (String) this.getModel().getValue("importmethod");
            // Capacity 2 matches the two keys this map can hold.
            Map<String, Object> returnMap = new HashMap<>(2);
            // 导入方式选择"导入电子税局文件"时，获取导入的文件列表
            if ("2".equals(importMethod)) {
                AttachmentPanel panel = this.getControl("attachmentpanel");
                // Attachments are read only when the import method is "2". In other modes the map
                // has no "attachmentpanel" key, so the parent must handle its absence.
                List<Map<String, Object>> attachmentData = panel.getAttachmentData();
                returnMap.put("attachmentpanel",attachmentData);
            }

            // The whole data entity is returned, so the parent reads each filter field from it by
            // key.
            returnMap.put("paramData",this.getModel().getDataEntity());

            this.getView().returnDataToParent(returnMap); // 返回筛选条件
            this.getView().close();
        }
    }

    /**
     * 获取从若干年前到今年的年份列表
     * @param yearsAgo 往前追溯的年数
     */
    private List<String> getLastYearList(int yearsAgo) {
        DateTimeFormatter yearFormatter = DateTimeFormatter.ofPattern("yyyy");
        LocalDate currentDate = LocalDate.now();
        LocalDate fiveYearsAgo = currentDate.minusYears(yearsAgo);
        // With yearsAgo 4 and current year Y, the range is Y-4 through Y inclusive: five
        // four-digit strings in ascending order. Each is formatted from January 1 of that year.
        return IntStream.rangeClosed(fiveYearsAgo.getYear(), currentDate.getYear())
                .mapToObj(year -> yearFormatter.format(LocalDate.of(year, 1, 1)))
                .collect(Collectors.toList());
    }

    private void setInvoiceDate(){
        // 动态设置发票日期前四年的年份选项值
        List<String> lastYearList = getLastYearList(4);
        // Caption and value are both the year string, so the stored value is the year text itself.
        List<ComboItem> comboItems = new ArrayList<>(lastYearList.size());
        for (String yearStr : lastYearList) {
            ComboItem comboItem = new ComboItem();
            comboItem.setCaption(new LocaleString(yearStr));
            comboItem.setValue(yearStr);
            comboItems.add(comboItem);
        }
        ComboEdit comboEdit = (ComboEdit)this.getControl("invoicedate");
        // Replaces any options defined on the form with the computed years.
        comboEdit.setComboItems(comboItems);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String name = beforeF7SelectEvent.getProperty().getName();
        if ("epinfo".equals(name)) {
            List<QFilter> list = new ArrayList<>();
            // 客商权限，数据权限
            Set<Long> permEpSet = OrgHelper.getUserHasPermEpPk();
            // Only enterprise ids in the user's permission set can be picked in the F7 list.
            list.add(new QFilter("id", "in",permEpSet.toArray()));
            beforeF7SelectEvent.setCustomQFilters(list);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        ChangeData[] changeSet = e.getChangeSet();
        if ("epinfo".equals(name)) {
            String importMethod = (String) this.getModel().getValue("importmethod");
            boolean showAccount = false;
            // "epinfo" is multi-select, so the new value is a collection. Each row holds the
            // referenced enterprise under "fbasedataId".
            DynamicObjectCollection newValueCollection = (DynamicObjectCollection) changeSet[0].getNewValue();
            if (newValueCollection != null) {
                int size = newValueCollection.size();

                boolean isFile = "2".equals(importMethod);
                String downloadChannel = (String) this.getModel().getValue("downloadchannel");
                boolean isRpa = "2".equals(downloadChannel);

                // Accounts are looked up only for exactly one seller, a non-file import method,
                // and download channel "2". Any other combination leaves showAccount false.
                if (size == 1 && !isFile && isRpa) {
                    DynamicObject dynamicObject = newValueCollection.get(0).getDynamicObject("fbasedataId");
                    if (dynamicObject != null) {
                        String taxNo = dynamicObject.getString("number");
                        showAccount = this.setAccount(taxNo);
                    }
                }

                // Throwing here stops the handler, so the account panel code below does not run
                // for this change.
                if (size > 1 && isFile) {
                    throw new KDBizException(ResManager.loadKDString("导入方式为导入电子税局文件时，只能选择一个销方",
                            "HistoryInvoiceDataImportPopPlugin_0", "imc-sim-formplugin"));
                }
            }

            // When no accounts were found, the value and options of "issueaccount" are cleared.
            // This stops a previous seller's account from staying selected.
            if (!showAccount) {
                this.getModel().setValue("issueaccount", null);
                ComboEdit comboEdit = this.getControl("issueaccount");
                comboEdit.setComboItems(null);
            }
            this.getView().setVisible(showAccount, FLEX_ACCOUNT);
        } else if  ("importmethod".equals(name)) {
            // 导入方式发生改变时，设置发票日期/发票类型是否必填
            Object newValue = changeSet[0].getNewValue();
            MulComboEdit invoiceDateEdit = this.getControl("invoicedate");
            MulComboEdit invoiceTypeEdit = this.getControl("invoicetype");
            // Switching to file import drops a multi-seller selection. This keeps the one-seller
            // rule enforced in the "epinfo" branch.
            if ("2".equals(newValue)) {
                DynamicObjectCollection epInfos = (DynamicObjectCollection) this.getModel().getValue("epinfo");
                if (epInfos != null && epInfos.size() > 1) {
                    this.getModel().setValue("epinfo", null);
                }
                // 选择导入电子税局
                invoiceDateEdit.setMustInput(false);
                invoiceTypeEdit.setMustInput(false);
            } else {
                invoiceDateEdit.setMustInput(true);
                invoiceTypeEdit.setMustInput(true);
            }
        } else if  ("downloadchannel".equals(name)) {
            Object newValue = changeSet[0].getNewValue();
            // Channel "1" hides the panel. Any other channel repeats the account lookup for a
            // single seller. The panel is shown only if setAccount returns true, and otherwise its
            // visibility is left unchanged.
            if ("1".equals(newValue)) {
                // 选择持久化浏览器
                this.getView().setVisible(Boolean.FALSE, FLEX_ACCOUNT);
            } else {
                DynamicObjectCollection epInfos = (DynamicObjectCollection) this.getModel().getValue("epinfo");
                if (epInfos != null && epInfos.size() == 1) {
                    DynamicObject epInfo = epInfos.get(0).getDynamicObject("fbasedataId");
                    String taxNo = epInfo.getString("number");
                    if (this.setAccount(taxNo)) {
                        this.getView().setVisible(Boolean.TRUE, FLEX_ACCOUNT);
                    }
                }
            }
        } else if ("datatype".equals(name)) {
            // 获取日期，获取类型是否必填
            MulComboEdit invoiceDateEdit = this.getControl("invoicedate");
            MulComboEdit invoiceTypeEdit = this.getControl("invoicetype");

            String importMethod = (String) this.getModel().getValue("importmethod");
            boolean isFile = "2".equals(importMethod);

            Object newValue = changeSet[0].getNewValue();

            // Date and type become optional only when the import method is "2" and the data type
            // is "1". For example, method "2" with data type "2" keeps both required.
            if (isFile && "1".equals(newValue)) {
                invoiceDateEdit.setMustInput(false);
                invoiceTypeEdit.setMustInput(false);
            } else {
                invoiceDateEdit.setMustInput(true);
                invoiceTypeEdit.setMustInput(true);
            }
        }
    }


    /**
     * Returns true only when an account record exists for the tax number and has at least one
     * "entryentity" row. The default account may still be written when there are no rows. In that
     * case the result is false, and the "epinfo" branch then clears it again.
     */
    private boolean setAccount (String taxNo) {

        boolean accountIsNotEmpty = false;
        DynamicObject accountDO = AllEleAuthHelper.getAccountByTaxNo(taxNo);
        if (accountDO != null) {
            String defaultAccount = AllEleAuthHelper.getEpDefaultAccount(accountDO, true, false);
            // The default is set before the options are loaded. An empty default leaves the
            // current value untouched.
            if (StringUtils.isNotEmpty(defaultAccount)) {
                this.getModel().setValue("issueaccount", defaultAccount);
            }

            DynamicObjectCollection items = accountDO.getDynamicObjectCollection("entryentity");
            if (items != null && !items.isEmpty()) {
                // 8 is only the initial capacity. The list grows to hold every entry row.
                List<ComboItem> comboItems = new ArrayList<>(8);
                for (DynamicObject item : items) {
                    String accountStr = item.getString("account");
                    ComboItem comboItem = new ComboItem();
                    comboItem.setCaption(new LocaleString(accountStr));
                    comboItem.setValue(accountStr);
                    comboItems.add(comboItem);
                }
                ComboEdit comboEdit = this.getControl("issueaccount");
                // Options are replaced, not merged, so only this record's accounts are offered.
                comboEdit.setComboItems(comboItems);
                accountIsNotEmpty = true;
            }
        }
        return accountIsNotEmpty;
    }
}
