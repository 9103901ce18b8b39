/*
 * Lets a user bring already issued invoices back into the system for one organization, either
 * through an account path (sync type "1") or through tax equipment (sync type "2"). Creating the
 * form, changing the organization or changing the sync type each call initLoadPage to reset the
 * fields and rebuild the invoice-type list, then initEquipment to fill the account or equipment
 * choices. Clicking confirm_sync checks the organization and permission, picks a path from
 * synctype and syncway, and ends in downloadDevInvoices, which syncs one invoice by code and
 * number or dispatches a batch task by date range. Results come back through closedCallBack and
 * clientCallBack, which read return data, task data and the page cache.
 */
package kd.imc.sim.formplugin.issuing;

import com.alibaba.fastjson.JSONObject;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.constant.EquipmentType;
import kd.imc.bdm.common.constant.ImcPermItemEnum;
import kd.imc.bdm.common.constant.InvoiceType;
import kd.imc.bdm.common.constant.ShowTipsConstant;
import kd.imc.bdm.common.helper.AllEleServiceHelper;
import kd.imc.bdm.common.helper.EnterpriseHelper;
import kd.imc.bdm.common.helper.EquipmentHelper;
import kd.imc.bdm.common.helper.PermissionHelper;
import kd.imc.bdm.common.message.exception.MsgException;
import kd.imc.bdm.common.model.SaleInfo;
import kd.imc.bdm.common.util.CacheHelper;
import kd.imc.bdm.common.util.DateUtils;
import kd.imc.bdm.common.util.EquipmentUtil;
import kd.imc.bdm.common.util.TaxUtils;
import kd.imc.sim.common.dto.syncinvoice.SyncQueryInvoiceDTO;
import kd.imc.sim.formplugin.issuing.control.CreateInvoiceBaseControl;
import kd.imc.sim.formplugin.issuing.control.InvoiceSyncControl;
import kd.imc.sim.schedule.syncinvoice.SyncDevInvoiceTask;

/**
 * @description: 同步发票
 */
public class InvoiceSyncPlugin extends AbstractFormPlugin  {

    private static final Log LOGGER = LogFactory.getLog(InvoiceSyncPlugin.class);

    /**
     * Both are values of the synctype field. click also compares SYNC_WAY_LEQI with the syncway
     * field, so there "2" selects the channel path instead.
     */
    private static final String SYNC_WAY_LEQI = "2";
    /**
     * This is the default sync type on form creation. In initLoadPage the "1" branch adds the two
     * extra invoice types and hides the equipment fields.
     */
    private static final String SYNC_WAY_RPA = "1";

    @Override
    public void afterCreateNewData(EventObject e) {
        // Initialization errors are only logged, so the form still opens, possibly without a
        // default organization.
        try {
            //初始化
            initLoadPage(SYNC_WAY_RPA);
            //默认值：当前组织
            DynamicObject orgDynamicObject = TaxUtils.getOrgDynamicObject(RequestContext.get().getOrgId());
            if (orgDynamicObject != null) {
                // If the model raises propertyChanged for this value, the orgid branch resets the
                // page and loads accounts or equipment for this organization.
                this.getView().getModel().setValue("orgid", orgDynamicObject);
            }
        } catch (Exception e1) {
            LOGGER.error("同步发票初始化错误", e1);
        }
    }

    /**
     * 初始化发票种类
     *
     * @param mathInvoice 是否为数电发票
     */
    private void initInvoiceTypeMode(boolean mathInvoice) {
        // The list is rebuilt on every call, so switching sync type replaces the items instead of
        // appending to them. 5 is only the starting capacity: 6 items are added, or 8 when
        // mathInvoice is true.
        List<ComboItem> items  = new ArrayList<>(5);
        ComboItem comboItem;
        //不限
        comboItem = new ComboItem(new LocaleString("不限"), "-1");
        items.add(comboItem);
        //纸质专用发票
        comboItem = new ComboItem(new LocaleString(InvoiceType.PAPER_SPECIAL_INVOICE.getDescription()), InvoiceType.PAPER_SPECIAL_INVOICE.getTypeCodeHx());
        items.add(comboItem);
        //电子专用发票
        comboItem = new ComboItem(new LocaleString(InvoiceType.ELECTRICAL_SPECIAL_INVOICE.getDescription()), InvoiceType.ELECTRICAL_SPECIAL_INVOICE.getTypeCodeHx());
        items.add(comboItem);
        //增值税普通发票
        comboItem = new ComboItem(new LocaleString(InvoiceType.PAPER_NOMAL_INVOICE.getDescription()), InvoiceType.PAPER_NOMAL_INVOICE.getTypeCodeHx());
        items.add(comboItem);
        //电子普通发票
        comboItem = new ComboItem(new LocaleString(InvoiceType.ELECTRICAL_NORMAL_INVOICE.getDescription()), InvoiceType.ELECTRICAL_NORMAL_INVOICE.getTypeCodeHx());
        items.add(comboItem);
        //电子发票（卷票）
        comboItem = new ComboItem(new LocaleString(InvoiceType.PAPER_VOLUME_INVOICE.getDescription()), InvoiceType.PAPER_VOLUME_INVOICE.getTypeCodeHx());
        items.add(comboItem);
        //电子发票（普通）
        if (mathInvoice) {
            comboItem = new ComboItem(new LocaleString(InvoiceType.ALL_E_NORMAL.getDescription()), InvoiceType.ALL_E_NORMAL.getTypeCode());
            items.add(comboItem);
            //电子发票（专用）
            comboItem = new ComboItem(new LocaleString(InvoiceType.ALL_E_SPECIAL.getDescription()), InvoiceType.ALL_E_SPECIAL.getTypeCode());
            items.add(comboItem);
        }
        ComboEdit comboEdit = (ComboEdit)this.getControl("invoicetype");
        comboEdit.setComboItems(items);

        // 默认选中不限.
        getModel().setValue("invoicetype", "-1");
    }

    /**
     * 初始化运行方式和设备类型
     * @param syncType 同步方式 1 全电 2 底账
     */
    private void initLoadPage( String syncType) {
        //初始化数据
        getModel().setValue("equipmentno", "");
        // Clearing the device, account and terminal first keeps values from a previous
        // organization or sync type from reaching downloadDevInvoices.
        getModel().setValue("issueaccount", "");
        getModel().setValue("terminalno", "");
        getModel().setValue("synctype", syncType);
        // The default range runs from the first day of the current month to now. Opened on the
        // 17th, for example, it covers the 1st through the 17th.
        Date startDate = DateUtils.getFirstDateOfMonth(new Date());
        Date endDate = new Date();
        getModel().setValue("issuedate_startdate", startDate);
        getModel().setValue("issuedate_enddate", endDate);
        // Only "2" shows the equipment field and leaves out the extra invoice types. Any other
        // value, null included, takes the else branch.
        if (StringUtils.equals(syncType, SYNC_WAY_LEQI)) {
            this.getView().setVisible(Boolean.TRUE, new String[]{"equipmentno"});
            // 初始化发票种类.
            initInvoiceTypeMode(false);
        } else {
            // 初始化发票种类.
            initInvoiceTypeMode(true);
            this.getView().setVisible(Boolean.FALSE, new String[]{"equipmentno", "issueaccount", "terminalno"});
            //设置全电设备为非必录
            ComboEdit equipEdits = (ComboEdit)this.getView().getControl("equipmentno");
            // Turning must-input off stops form validation from demanding a device on this path.
            // syncDevData turns it back on for sync type "2".
            equipEdits.setMustInput(false);
        }
    }

    /**
     * 同步设备，并加载到页面
     *
     * @param orgDynamicObject 组织dy
     * @param syncType         同步方式
     */
    private void initEquipment(DynamicObject orgDynamicObject, String syncType) {
        // Only KDBizException is caught and logged. Other runtime exceptions from the lookups
        // reach the caller.
        try {
            // Callers check the organization for null before calling. Its id selects the seller
            // info that both branches use.
            SaleInfo saleInfo = TaxUtils.getSaleInfoByOrg(orgDynamicObject.getLong("id"));
            if (StringUtils.equals(syncType, SYNC_WAY_LEQI)) {
                syncDevData(saleInfo, orgDynamicObject);
            } else {
                syncMathData(saleInfo);
            }
        } catch (KDBizException e) {
            // The sync type and the exception are logged separately, and nothing is shown to the
            // user.
            LOGGER.error("初始化页面数据异常信息：{}", syncType);
            LOGGER.error("初始化页面数据异常", e);
        }
    }

    /**
     * 使用数电同步加载开票账号信息
     * @param saleInfo 销方信息
     */
    private void syncMathData(SaleInfo saleInfo) {

        // 是否为乐企平台
        boolean isLqpt = EnterpriseHelper.isLqptChannel(saleInfo.getSaleTaxNo());
        // isLqpt only changes the log here. The account list loads either way.
        if (isLqpt) {
            LOGGER.info("切换为乐企平台授权...");
        }

        //查询数电账号
        QFilter qFilter = new QFilter("taxno", "=", saleInfo.getSaleTaxNo());
        // Loads only the alleinvoiceaccount field of account records whose taxno equals the
        // seller's tax number.
        DynamicObject[] accounts = BusinessDataServiceHelper.load("bdm_einvoice_account", "alleinvoiceaccount", qFilter.toArray());
        // With no accounts found, the combo keeps whatever items it already had.
        if (accounts.length > 0) {
            List<ComboItem> comboItems = new ArrayList<>(8);
            // Collecting into a Set drops duplicate account names. The combo order then follows
            // the set's iteration order, not the load order.
            Set<String> accountSet = Arrays.stream(accounts).map(o -> o.getString("alleinvoiceaccount")).collect(Collectors.toSet());
            accountSet.stream().forEach(account -> {
                ComboItem comboItem = new ComboItem();
                comboItem.setCaption(new LocaleString(account));
                comboItem.setValue(account);
                comboItems.add(comboItem);
            });
            ComboEdit comboEdit = (ComboEdit)this.getControl("issueaccount");
            comboEdit.setComboItems(comboItems);
        }

        // On this path the equipment, terminal and account fields are all hidden, whatever the
        // account lookup found.
        this.getView().setVisible(Boolean.FALSE, new String[]{"equipmentno", "terminalno"});
        this.getView().setVisible(Boolean.FALSE, new String[]{"issueaccount"});
        //设置全电设备为非必录
        ComboEdit equipEdits = (ComboEdit)this.getView().getControl("equipmentno");
        // Must-input is turned off again because this method also runs on its own from
        // initEquipment.
        equipEdits.setMustInput(false);
    }

    /**
     * 底账数据加载设备信息
     */
    private void syncDevData(SaleInfo saleInfo, DynamicObject orgDynamicObject) {
        // 1.如果没有配置，提示
        if (saleInfo.getDevNoList() == null) {
            // A null device list stops the load here. initEquipment catches this KDBizException
            // and only logs it.
            throw new KDBizException(ShowTipsConstant.getORG_UNBIND_ENTERPRISE());
        }

        // 2.初始化设备下拉框
        EquipmentUtil.initEquipmentAndTerminal(this, orgDynamicObject.getLong("id"), saleInfo.getSaleTaxNo(), "equipmentno", "terminalno", true);
        // Preselects the seller's default device. Through the equipmentno branch of
        // propertyChanged this can also fill its terminals.
        getModel().setValue("equipmentno", saleInfo.getDefaultDev());

        //设置底账设备为必填
        ComboEdit equipEdits = (ComboEdit)this.getView().getControl("equipmentno");
        // The device becomes required only on the equipment path. initLoadPage clears the flag for
        // the other path.
        equipEdits.setMustInput(true);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        IDataEntityProperty prop = e.getProperty();
        String name = prop.getName();
        // Keeps the batch range inside one calendar month.
        if ("issuedate_enddate".equals(name)){

            Date startDate = (Date)getModel().getValue("issuedate_startdate");
            Date endDate = (Date)getModel().getValue("issuedate_enddate");
            if (null == endDate) {
                return;
            }
            // The end date is clamped to the last day of the start date's month. With a start in
            // March and an end in April, the end resets to March's last day. That set re-enters
            // this branch, but the dates are then equal, so no further change is made.
            Date lastDate = DateUtils.getLastDateOfMonth(startDate);
            if (lastDate.compareTo(endDate) < 0 ) {
                getModel().setValue("issuedate_enddate", lastDate);
            }

        } else if ("equipmentno".equals(name)) {
            // The new value is read from the first change-set entry. A blank device leaves the
            // terminal options as they are.
            String equipmentNo = (String)e.getChangeSet()[0].getNewValue();
            if (StringUtils.isBlank(equipmentNo)) {
                return;
            }
            SaleInfo saleInfo = TaxUtils.getSaleInfoByOrg(CreateInvoiceBaseControl.getOrgIdByView(this));
            // Refills the terminal options for the chosen device under the seller's tax number.
            EquipmentUtil.showTerminalNo(this, equipmentNo,  saleInfo.getSaleTaxNo(), "terminalno", false);

        } else if ("orgid".equals(name)) {
            //同步方式
            DynamicObject orgDynamicObject = (DynamicObject)e.getChangeSet()[0].getNewValue();
            // The current sync type is read first so the reset and the device load reuse it.
            String synctype = (String)getModel().getValue("synctype");
            if (orgDynamicObject == null) {
                return;
            }
            // Reloads the organization by its primary key and type before passing it to
            // initEquipment.
            DynamicObject orgObject = BusinessDataServiceHelper.loadSingle(orgDynamicObject.getPkValue(), orgDynamicObject.getDynamicObjectType());
            //初始化页面
            initLoadPage(synctype);
            initEquipment(orgObject, synctype);

        } else if ("synctype".equals(name)) {
            //同步方式
            String newyncType = (String)e.getChangeSet()[0].getNewValue();

            //初始化页面
            initLoadPage(newyncType);

            // The page is reset before the organization check. With no organization, the fields
            // are cleared but no accounts or devices load.
            DynamicObject orgDynamicObject = (DynamicObject)getModel().getValue("orgid");
            if (orgDynamicObject == null) {
                return;
            }
            DynamicObject orgObject = BusinessDataServiceHelper.loadSingle(orgDynamicObject.getPkValue(), orgDynamicObject.getDynamicObjectType());
            initEquipment(orgObject, newyncType);
        }
    }

    @Override
    public void registerListener(EventObject e) {
        // Only these two keys are registered. click closes the form for any key other than
        // confirm_sync.
        this.addClickListeners(new String[]{"confirm_sync"});
        this.addClickListeners(new String[]{"cancel"});
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control c = (Control)evt.getSource();
        // The key is lowercased before comparison, so it matches "confirm_sync" whatever case the
        // control uses.
        String key = c.getKey().toLowerCase();
        if ("confirm_sync".equals(key)) {
            DynamicObject orgObject = (DynamicObject)this.getView().getModel().getValue("orgid");
            if (orgObject == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择组织信息", "InvoiceSyncPlugin_5", "imc-sim-formplugin", new Object[0]), 2000);
                return;
            }

            // The permission check runs before any sync work, for the organization id taken from
            // the view.
            PermissionHelper.checkPermission("sim", "sim_vatinvoice", CreateInvoiceBaseControl.getOrgIdByView(this), ImcPermItemEnum.INVOICE_SYNC);

            // 获取同步类型
            String syncType = (String)getModel().getValue("synctype");
            // syncway is optional and only matters when the sync type is "1".
            String syncWay = (String)getModel().getValue("syncway");
            // With syncway blank, the choice follows whether the tax number has the channel. "2"
            // forces the channel and any other non-blank value forces RPA. Example: no channel and
            // syncway "2" shows the configuration tip, while a channel with syncway blank shows
            // the unsupported tip.
            if (StringUtils.equals(syncType, SYNC_WAY_RPA)) {
                SaleInfo saleInfo = TaxUtils.getSaleInfoByOrg(CreateInvoiceBaseControl.getOrgIdByView(this));
                String saleTaxNo = saleInfo.getSaleTaxNo();
                // 是否开通乐企平台
                boolean isLqpt = EnterpriseHelper.isLqptChannel(saleInfo.getSaleTaxNo());
                // 未选择同步途径时按是否开通乐企判断
                boolean isUseLqpt = isLqpt;
                if (StringUtils.isNotBlank(syncWay)){
                    isUseLqpt = SYNC_WAY_LEQI.equals(syncWay);
                }

                // Asking for the channel without one configured stops here with a configuration
                // tip.
                if (!isLqpt && isUseLqpt) {
                    this.getView().showTipNotification(ResManager.loadKDString("未检测到乐企通道配置信息，如当前税号已开通乐企，请在基础资料→企业信息中配置乐企平台信息。", "InvoiceSyncPlugin_28", "imc-sim-formplugin", new Object[0]));
                    return;
                } else if (isLqpt && isUseLqpt) {
                    // 乐企平台暂不支持数电同步
                    this.getView().showTipNotification(ResManager.loadKDString("暂时不支持乐企平台获取同步发票信息", "InvoiceSyncPlugin_6", "imc-sim-formplugin", new Object[0]), 2000);
                } else {
                    // 判断是否需要登录，账号是否存在
                    LOGGER.info("RPA发票信息获取...");
                    // The RPA path needs at least one account record for the seller's tax number.
                    QFilter qFilter = new QFilter("taxno", "=", saleInfo.getSaleTaxNo());
                    DynamicObject[] accounts = BusinessDataServiceHelper.load("bdm_einvoice_account", "alleinvoiceaccount", qFilter.toArray());
                    if (accounts == null || accounts.length == 0) {
                        this.getView().showTipNotification(ResManager.loadKDString("未配置RPA账号信息", "InvoiceSyncPlugin_8", "imc-sim-formplugin", new Object[0]), 2000);
                        return;
                    }
                    HashMap<String, Object> param = Maps.newHashMap();
                    param.put("salertaxno", saleTaxNo);
                    // The download runs only when isNeedLogin returns false, and it passes "199",
                    // the value downloadDevInvoices checks for the RPA case.
                    boolean loginStatus = AllEleServiceHelper.isNeedLogin(this, param);
                    if(!loginStatus){
                        try {
                            downloadDevInvoices("199");
                        } catch (MsgException e) {
                            this.getView().showTipNotification(e.getErrorMsg(), 5000);
                        }
                    }
                }

            } else {
                try {
                    // The equipment path passes an empty type, so downloadDevInvoices looks the
                    // type up from the equipment number.
                    downloadDevInvoices("");
                } catch (MsgException e) {
                    // Only MsgException is turned into a five-second tip. KDBizException thrown
                    // inside downloadDevInvoices is not caught here.
                    this.getView().showTipNotification(e.getErrorMsg(), 5000);
                }
            }
        } else {
            // Any other registered control, which here is cancel, closes the form.
            getView().close();
        }
    }

    /**
     * 同步发票
     * @param equipmentType 设备类型
     */
    private void downloadDevInvoices(String equipmentType) {
        // This guards against calls that arrive without an organization, independently of the
        // check in click.
        if(getModel().getValue("orgid") == null){
            throw new KDBizException(ResManager.loadKDString("组织不存在", "InvoiceSyncPlugin_9", "imc-sim-formplugin", new Object[0]));
        }

        // All filter values are read up front and copied into the DTO below. Unused ones stay null
        // or blank.
        String equipmentNo = (String)getModel().getValue("equipmentno");
        String terminalNo = (String)getModel().getValue("terminalno");
        Date startDate = (Date)getModel().getValue("issuedate_startdate");
        Date endDate = (Date)getModel().getValue("issuedate_enddate");
        String invoiceType = (String)getModel().getValue("invoicetype");
        String invoiceCode = (String)getModel().getValue("invoicecode");
        String invoiceNo = (String)getModel().getValue("invoiceno");

        // The organization id comes from the view, and the seller tax number is taken from it
        // rather than from the form.
        Long orgId = CreateInvoiceBaseControl.getOrgIdByView(this);
        SaleInfo saleInfo = TaxUtils.getSaleInfoByOrg(orgId);
        SyncQueryInvoiceDTO dto = new SyncQueryInvoiceDTO();
        dto.setEquipmentNo(equipmentNo);
        dto.setTerminalNo(terminalNo);
        // Dates go to the DTO as yyyy-MM-dd text, and a null date stays null.
        dto.setStartDate(startDate == null ? null : DateUtils.format(startDate, "yyyy-MM-dd"));
        dto.setEndDate(endDate == null ? null : DateUtils.format(endDate, "yyyy-MM-dd"));
        dto.setInvoiceType(invoiceType);
        dto.setInvoiceCode(invoiceCode);
        dto.setInvoiceNo(invoiceNo);
        dto.setTaxNo(saleInfo.getSaleTaxNo());
        dto.setOrgId(orgId);
        // 按发票代码和号码同步
        // 选择了发票代码(号码)不进行日期判断
        if(!Strings.isNullOrEmpty(invoiceCode) && !Strings.isNullOrEmpty(invoiceNo)){
            // RPA同步逻辑
             if (StringUtils.equals(equipmentType, "199")) {
                 // RPA按代码号码同步
                 SyncDevInvoiceTask.rpaBatchCodeSync(dto, saleInfo.getSaleTaxNo(), false);
                 // The success tip shows once rpaBatchCodeSync returns normally. Its false
                 // argument is passed as given.
                 this.getView().showSuccessNotification(ResManager.loadKDString("发票同步成功", "InvoiceSyncPlugin_10", "imc-sim-formplugin", new Object[0]));
            } else {
                 // Equipment-path single sync runs its own validation before contacting the
                 // device.
                 singleSync(equipmentNo, terminalNo, invoiceType, invoiceCode, invoiceNo);
            }
            // Returning here means the dates are ignored whenever both code and number are filled.
            return;
        }
        // 开票日期 发票代码和号码没有填写走批量同步
        if(startDate != null && endDate != null){
            // The terminal check runs only for equipment types. "199" (RPA) skips it.
            if(!StringUtils.equals(equipmentType, "199")){
                // 如果是rpa 不需要校验
                EquipmentHelper.checkTerminalNo(equipmentNo, saleInfo.getSaleTaxNo(), terminalNo);
            }
            // 设备信息
            equipmentType = StringUtils.isEmpty(equipmentType) ? EquipmentHelper.getEquipmentTypeByNo(equipmentNo) : equipmentType;
            // 百望服务器仅支持同步一天内的发票数据
            if("8".equals(equipmentType) && DateUtils.compare(startDate, endDate) != 0){
                // Type "8" needs the start and end on the same day. For example, the 1st to the
                // 2nd is rejected.
                throw new KDBizException(ResManager.loadKDString("百望服务器仅支持同步一天内的发票数据，请重新选择开票日期跨度。",
                        "InvoiceSyncPlugin_12", "imc-sim-formplugin", new Object[0]));
            }
            // 不予支持发票同步的设备类型
            ImmutableSet<String> keySet = ImmutableSet.of("3", "4", "5", "6", "7");
            // The listed types get a tip naming the type description and the device number, and no
            // task is dispatched.
            if(keySet.contains(equipmentType)){
                this.getView().showTipNotification(String.format(ResManager.loadKDString("设备类型[%1$s],设备编号[%2$s]暂不支持发票同步",
                        "InvoiceSyncPlugin_26", "imc-sim-formplugin", new Object[0]), EquipmentType.EQUIPMENT_MAP.get(equipmentType), equipmentNo), 2000);
                return;
            }
            // The resolved type is stored so the dispatched task receives it together with the
            // filters.
            dto.setEquipmentType(equipmentType);
            // The task's result appears to come back through the dispatchDevTaskCall branch of
            // closedCallBack.
            SyncDevInvoiceTask.dispatchDevTask(this, dto);
            return;
        }
        // Reached when code and number are not both filled and either date is missing.
        this.getView().showTipNotification(
                ResManager.loadKDString("请填写发票代码和号码进行单张发票同步或填写日期进行批量发票同步。",
                        "InvoiceSyncPlugin_11", "imc-sim-formplugin", new Object[0]), 2000);
    }

    /**
     * 单张发票同步
     * @param equipmentNo 设备
     * @param terminalNo 终端
     * @param invoiceType 发票类型
     * @param invoiceCode 发票代码
     * @param invoiceNo 发票号码
     */
    private void singleSync(String equipmentNo, String terminalNo, String invoiceType, String invoiceCode, String invoiceNo){
        // The seller tax number is looked up again because the terminal check is keyed by it.
        SaleInfo saleInfo = TaxUtils.getSaleInfoByOrg(CreateInvoiceBaseControl.getOrgIdByView(this));
        EquipmentHelper.checkTerminalNo(equipmentNo, saleInfo.getSaleTaxNo(), terminalNo);
        String result;
        // A single sync needs a concrete invoice type, so blank and "-1" both fall through to the
        // tip at the end.
        if(!Strings.isNullOrEmpty(invoiceType) && !"-1".equals(invoiceType)){
            // 单张录入校验（发票代码/发票号码）
            if (!invoiceCode.matches("[0-9]+")) {
                // A non-digit code is cleared so the user must re-enter it. A wrong length keeps
                // the value for editing.
                this.getView().showTipNotification(ResManager.loadKDString("发票代码只能由数字组成[0-9]", "InvoiceSyncPlugin_15", "imc-sim-formplugin", new Object[0]), 2000);
                getModel().setValue("invoicecode", "");
                return;
            }
            // A code must have 10 or 12 digits, and a number exactly 8. For example, "1234567890"
            // with "12345678" passes both checks.
            if (invoiceCode.length() != 10 && invoiceCode.length() != 12) {
                this.getView().showTipNotification(ResManager.loadKDString("发票代码长度必须为10位或12位!", "InvoiceSyncPlugin_16", "imc-sim-formplugin", new Object[0]), 2000);
                return;
            }
            if (!invoiceNo.matches("[0-9]+")) {
                this.getView().showTipNotification(ResManager.loadKDString("发票号码只能由数字组成[0-9]", "InvoiceSyncPlugin_17", "imc-sim-formplugin", new Object[0]), 2000);
                // As with the code, a non-digit number is cleared, while a wrong length below
                // keeps the value.
                getModel().setValue("invoiceno", "");
                return;
            }
            if (invoiceNo.length() != 8) {
                this.getView().showTipNotification(ResManager.loadKDString("发票号码长度必须为8位!", "InvoiceSyncPlugin_18", "imc-sim-formplugin", new Object[0]), 2000);
                return;
            }

            // The guard avoids building the formatted log text when info logging is off.
            if (LOGGER.isInfoEnabled()) {
                LOGGER.info(String.format("同步发票：%s - %s", invoiceCode, invoiceNo));
            }
            // 单张
            result = InvoiceSyncControl.codeSync(equipmentNo, terminalNo, invoiceCode, invoiceNo, invoiceType, CreateInvoiceBaseControl.getOrgIdByView(this));
            // Success is recognized only by this exact result text. Any other text is shown as a
            // warning tip.
            if("发票同步成功".equals(result)){
                this.getView().showSuccessNotification(result);
            }else{
                this.getView().showTipNotification(result);
            }
            return;
        }
        this.getView().showTipNotification(ResManager.loadKDString("根据发票代码和号码同步必须选择发票种类！", "InvoiceSyncPlugin_14", "imc-sim-formplugin", new Object[0]));
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // The action id identifies which child form closed, so its return data is read
        // accordingly.
        String key = closedCallBackEvent.getActionId();
        if ("sim_sync_invoice_progress_call".equals(key)) {
            // Null return data means the progress form was closed before it finished. Writing "1"
            // under "syncEnd" plus the cached syncDev value records that, and the sync continues
            // in the background.
            if (closedCallBackEvent.getReturnData() == null) { // 关闭进度条
                LOGGER.info("发票同步 关闭进度条 " + this.getPageCache().get("syncDev"));
                CacheHelper.put("syncEnd" + this.getPageCache().get("syncDev"), "1");
                this.getView().showTipNotification(ResManager.loadKDString("发票已进入后台同步中，请稍后查询同步结果!", "InvoiceSyncPlugin_21", "imc-sim-formplugin", new Object[0]));
            } else { // 进度条完成
                // sign "-1" shows the message as a tip and "100" as an OK confirm box. Any other
                // sign shows nothing.
                HashMap hashMap = (HashMap) closedCallBackEvent.getReturnData();
                if ("-1".equals(hashMap.get("sign"))) {
                    this.getView().showTipNotification((String) hashMap.get("msg"));
                } else if ("100".equals(hashMap.get("sign"))) {   // 同步完成
                    this.getView().showConfirm((String) hashMap.get("msg"), MessageBoxOptions.OK);
                }
            }
        } else if (StringUtils.equalsIgnoreCase("dispatchDevTaskCall", key)) {
            // 使用设备类型同步发票需要使用taskinfo来进行回调
            taskCallBack(closedCallBackEvent.getReturnData());
        }
    }

    /**
     * task回调，并且判断是否成功完成
     * @param returnData 回调信息
     */
    private void taskCallBack(Object returnData) {
        // Each guard returns silently, so missing or malformed data produces no message.
        if (returnData == null) {
            return;
        }
        if (! (returnData instanceof Map)) {
            return;
        }
        Map<String, Object> result = (Map<String, Object>) returnData;
        if (!result.containsKey("taskinfo")) {
            return;
        }
        String taskInfoStr = (String)result.get("taskinfo");
        if (StringUtils.isEmpty(taskInfoStr)) {
            return;
        }
        // 比对任务进行结果
        TaskInfo taskInfo = SerializationUtils.fromJsonString(taskInfoStr, TaskInfo.class);
        // 如果任务进行完毕
        if(taskInfo.isTaskEnd() && !StringUtils.isEmpty(taskInfo.getData())) {
            // Only a finished task with non-empty data is reported. A task still running is
            // ignored.
            JSONObject dataJson = JSONObject.parseObject(taskInfo.getData());
            // On success the invoice count from the data is shown and the form closes. On failure
            // errMsg is shown and the form stays open.
            if (dataJson.getBoolean("success")) {
                this.getView().showMessage(String.format(ResManager.loadKDString("同步成功%s条发票", "InvoiceSyncPlugin_22", "imc-sim-formplugin", new Object[0]), dataJson.getString("invoiceCount")));
                this.getView().close();
            } else {
                this.getView().showMessage(dataJson.getString("errMsg"));
            }
        }
    }
    /**
     *  RPA同步回调 客户端回调事件
     *  @param e ClientCallBackEvent
     */
    @Override
    public void clientCallBack(ClientCallBackEvent e) {
        // The event name selects the message. Names other than the two below are only logged.
        LOGGER.info("发票同步 回调clientCallBack" + e.getName());
        if("showSuccess".equals(e.getName())){
            // The added and updated counts are read from the page cache keys addSize and
            // updateSize and inserted into the success text.
            this.getView().showSuccessNotification(String.format(
                ResManager.loadKDString("发票同步成功，新增发票数量：%1$s，更新发票数量：%2$s",
                    "InvoiceSyncPlugin_27", "imc-sim-formplugin", new Object[0]), this.getPageCache().get("addSize"), this.getPageCache().get("updateSize")));
        } else if("startDownload".equals(e.getName())){
            // This only reports that the download is running. The final result arrives through the
            // showSuccess event.
            this.getView().showTipNotification(ResManager.loadKDString("正在进行发票同步，请耐心等待...", "InvoiceSyncPlugin_25", "imc-sim-formplugin", new Object[0]));
        }
    }
}
