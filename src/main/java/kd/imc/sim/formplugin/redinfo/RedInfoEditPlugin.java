/*
 * Drives the create and edit form for a red-info table record (sim_red_info). On load,
 * afterCreateNewData picks an edit or add init service depending on whether the opener passed a
 * record key, fills org, device number and terminal number, clears a disabled device, and for new
 * records fills payee, reviewer and drawer. Save and submit run in two steps: itemClick checks
 * permissions and sends the event key to the custom HTML control, which answers through
 * customEvent with the item data. saveRedInfo then validates the record and inserts or updates it,
 * submit also locks the record and runs the submit operation, and refreshParent tells the parent
 * to refresh and closes. Picker buttons open list pages whose selection comes back through
 * closedCallBack and fills address and title fields, and the page cache keeps the latest hsbz
 * value.
 */
package kd.imc.sim.formplugin.redinfo;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.field.TextEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.imc.bdm.common.constant.EquipmentType;
import kd.imc.bdm.common.constant.ImcPermItemEnum;
import kd.imc.bdm.common.constant.OperationConstant;
import kd.imc.bdm.common.constant.table.RedInfoConstant;
import kd.imc.bdm.common.helper.DrawerStrategyHelper;
import kd.imc.bdm.common.helper.EquipmentHelper;
import kd.imc.bdm.common.helper.ImcBaseDataHelper;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.bdm.common.helper.PermissionHelper;
import kd.imc.bdm.common.message.exception.MsgException;
import kd.imc.bdm.common.model.DrawerInfo;
import kd.imc.bdm.common.model.DrawerStrategyDTO;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.EquipmentUtil;
import kd.imc.bdm.common.util.GBKUtils;
import kd.imc.bdm.common.util.UUID;
import kd.imc.bdm.common.util.ViewUtil;
import kd.imc.sim.common.helper.BillHelper;
import kd.imc.sim.common.helper.RedInfoHelper;
import kd.imc.sim.common.service.InvoiceCheckService;
import kd.imc.sim.common.utils.InvoiceQFilterUtil;
import kd.imc.sim.formplugin.issuing.control.CreateInvoiceControl;
import kd.imc.sim.formplugin.issuing.control.CreateInvoiceViewCloseCallBackControl;
import kd.imc.sim.formplugin.redinfo.service.AbstractInitRedInfoService;
import kd.imc.sim.formplugin.redinfo.service.AddInitRedInfoService;
import kd.imc.sim.formplugin.redinfo.service.EditInitRedInfoService;

/**
 * 新增/编辑红字信息表功能单据
 */
public class RedInfoEditPlugin extends AbstractFormPlugin{

    private static final Log LOGGER = LogFactory.getLog(RedInfoEditPlugin.class);

    /**
     * 加载单据时
     *
     * @param e
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        //获取编辑的红字信息表主键
        Object pkValue = getView().getFormShowParameter().getCustomParam("sim_red_info");
        // The edit or add service is chosen by whether a record key was passed in, and both kinds
        // then get this plugin through init.
        AbstractInitRedInfoService initService;
        if (null != pkValue) {
            initService = new EditInitRedInfoService();
            // Edit path: only the device number, terminal number and org are loaded from the
            // stored record, and they are put on the model before the init service runs.
            DynamicObject obj = BusinessDataServiceHelper.loadSingle(
                    "sim_red_info",
                    String.join(",","jqbh","terminalno","org"),
                    new QFilter("id", "=", pkValue ).toArray());
            getModel().setValue("org", DynamicObjectUtil.getDynamicObjectLongValue(obj.get("org")));
            getModel().setValue("jqbh", obj.getString("jqbh"));
            getModel().setValue("terminalno", obj.getString("terminalno"));
        } else {
            // Add path: the org comes from the opener's "org" parameter, and a fresh global id is
            // set, so saveRedInfo later finds no stored row with this id and takes the insert
            // path.
            getModel().setValue("org", getView().getFormShowParameter().getCustomParam("org"));
            initService = new AddInitRedInfoService();
            getModel().setValue("id", DBServiceHelper.genGlobalLongId());
        }
        //初始化信息
        initService.init(this);
        // 设备不可用时清空设备
        setJqbh();

        // 如果新增红字信息表 ，则开票人，收款人，复核人初始化按规则
        if (null == pkValue) {
            // Runs after setJqbh, so the drawer lookup uses a device number that has already
            // passed the disabled-device check, or none at all.
            initPayeeAndReviewer();
        }
    }

    /**
     * Clears the device and terminal number when EquipmentHelper reports the device as disabled
     * for the applicant's tax number.
     */
    private void setJqbh() {
        Object jqbh = getModel().getValue("jqbh");
        String applicant = (String) getModel().getValue("applicant");
        // The tax number follows the applicant: the seller's tax number when the applicant equals
        // the SALER code, otherwise the buyer's. Any other applicant value, including null, falls
        // to the buyer side.
        Object sellerTaxNo = getModel().getValue(RedInfoConstant.ApplicantEnum.SALER.getCode().equals(applicant) ? "salertaxno" : "buyertaxno");
        if (EquipmentHelper.isDisableJQBH(sellerTaxNo, jqbh)) {
            getModel().setValue("jqbh", null);
            getModel().setValue("terminalno", null);
        }

    }

    private void initPayeeAndReviewer() {
        // The three leading nulls ask for drawer info without an original bill; only the org id
        // and the current device number drive the result, which is logged as JSON.
        DrawerInfo drawerInfo = DrawerStrategyHelper.getDrawerInfoNonOriginalBill(null, null, null,
                DynamicObjectUtil.getDynamicObjectLongValue(getModel().getValue("org")), getModel().getValue("jqbh"));
        getModel().setValue("payee", drawerInfo.getPayee());
        getModel().setValue("reviewer", drawerInfo.getReviewer());
        getModel().setValue("drawer", drawerInfo.getDrawer());
        LOGGER.info(String.format("initPayeeAndReviewer %s", JSONObject.toJSONString(drawerInfo)));
    }

    /**
     * Called when the device number changes. It overwrites drawer, payee and reviewer from the
     * equipment record, but only for roles whose cached strategy code is "2". It returns without
     * changes when the org has no cached strategy or no equipment record matches org and device.
     */
    private void setDeviceOpUserMethod() {
        long orgId = DynamicObjectUtil.getDynamicObjectLongValue(getModel().getValue("org"));
        String jqbh = (String) getModel().getValue("jqbh");
        LOGGER.info("setDeviceOpUserMethod, orgId:{}, jqbh:{}", orgId, jqbh);
        DrawerStrategyDTO drawerStrategyDTO = DrawerStrategyHelper.getDrawerStrategyFromCache(orgId);

        if (drawerStrategyDTO == null){
            return;
        }
        DynamicObject devDynamicObject = EquipmentUtil.getEquipmentDynamicObject(orgId, jqbh);
        if (devDynamicObject == null) {
            return;
        }

        String drawerstrategy = drawerStrategyDTO.getDrawerStrategy();
        String payeeStrategy = drawerStrategyDTO.getPayeeStrategy();
        String reviewerStrategy = drawerStrategyDTO.getReviewerStrategy();
        LOGGER.info("setDeviceOpUserMethod, drawerstrategy:{}, payeeStrategy:{}, reviewerStrategy:{}", drawerstrategy,
                payeeStrategy, reviewerStrategy);

        // Each role is decided on its own: with a drawer strategy of "2" and a payee strategy of
        // "1", only the drawer is taken from the device and the payee keeps its current value.
        if (StringUtils.isNotBlank(drawerstrategy) && "2".equals(drawerstrategy)) {
            getModel().setValue("drawer", devDynamicObject.getString("drawer"));
        }
        if (StringUtils.isNotBlank(payeeStrategy) && "2".equals(payeeStrategy)) {
            getModel().setValue("payee", devDynamicObject.getString("payee"));
        }
        if (StringUtils.isNotBlank( reviewerStrategy) && "2".equals(reviewerStrategy)) {
            getModel().setValue("reviewer", devDynamicObject.getString("reviewer"));
        }
    }

    /**
     * 插件注册事件
     *
     * @param e
     */
    @Override
    public void registerListener(EventObject e) {
        // Toolbar clicks go to itemClick. The two address text fields get click listeners so that
        // click can open the invoice-setting picker.
        addItemClickListeners("toolbarap");
        final TextEdit saleEdit = this.getView().getControl("saleraddr");
        saleEdit.addClickListener(this);
        final TextEdit buyerEdit = this.getView().getControl("buyeraddr");
        buyerEdit.addClickListener(this);
    }

    @Override
    public void click(EventObject evt) {
        final Control source = (Control) evt.getSource();
        // The filter limits invoice settings to the tax number of the clicked party. An unknown
        // control key filters on taxno "-1".
        QFilter qFilter = null;
        switch (source.getKey()) {
            case "saleraddr":
                qFilter = new QFilter("taxno", "=", this.getModel().getValue("salertaxno"));
                break;
            case "buyeraddr":
                qFilter = new QFilter("taxno", "=", this.getModel().getValue("buyertaxno"));
                break;
            default:
                qFilter = new QFilter("taxno", "=", "-1");
                break;
        }
        // The control key is passed as the callback id, so closedCallBack knows which party's
        // address to fill.
        ViewUtil.openListPage(this, qFilter, "sim_invoice_setting", source.getKey());
    }

    /**
     * 工具栏操作
     *
     * @param evt
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        switch (evt.getItemKey()) {
            // 保存
            case "btn_save":
                // The apply reason is trimmed and given one leading space, so "  abc " becomes "
                // abc".
                getModel().setValue("applyreason", String.format(" %s", getModel().getValue("applyreason").toString().trim()));
                Object pkValue = getView().getFormShowParameter().getCustomParam("sim_red_info");
                // For an existing record, the edit permission is checked against the org stored on
                // that record, not the org on the form. New records, or a key that matches no
                // record, skip this check.
                if (null != pkValue) {
                    DynamicObject obj = BusinessDataServiceHelper.loadSingle(
                            "sim_red_info",
                            "org",
                            new QFilter("id", "=", pkValue).toArray());
                    if (obj != null) {
                        PermissionHelper.checkPermission("sim", "sim_red_info",
                                DynamicObjectUtil.getDynamicObjectLongValue(obj.get("org")),
                                ImcPermItemEnum.ITEM_EDIT);
                    }
                }
                // Nothing is saved here. The key goes to the custom control, and saving goes on
                // when a custom event named btn_save comes back to customEvent carrying the item
                // data.
                customSaveOrSubmit("btn_save");
                break;
            // 提交
            case "btn_submit":
                getModel().setValue("applyreason", String.format(" %s", getModel().getValue("applyreason").toString().trim()));
                // Submit checks the submit permission without an org, then follows the same round
                // trip as save.
                PermissionHelper.checkPermission("sim", "sim_red_info", ImcPermItemEnum.ITEM_SUBMIT);
                customSaveOrSubmit("btn_submit");
                break;
            default:
                break;
        }
    }

    /**
     * 将当前操作通过eventkey回传到前端自定义控件【提交/保存】
     *
     * @param operation 操作
     */
    private void customSaveOrSubmit(String operation) {
        // Only the eventkey entry is sent, so the map is sized for one.
        Map<String, Object> showDataMap = Maps.newHashMapWithExpectedSize(1);
        showDataMap.put("eventkey", operation);
        ViewUtil.bindDataToHtml(this, showDataMap, "customcontrolap");
    }

    /**
     * Called only after a save or submit succeeds. The parent receives "refresh" before this view
     * closes.
     */
    private void refreshParent() {
        this.getView().returnDataToParent("refresh");
        this.getView().close();
    }

    /**
     * 字段值发生改变
     *
     * @param e
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Only the first entry of each change set is read.
        switch (e.getProperty().getName()) {
            case "hsbz":
                Map<String, Object> showDataMap = new HashMap<>(4);
                // The new hsbz value is kept in the page cache as a string and also sent to the
                // custom control under the eventkey sethsbz.
                this.getPageCache().put("hsbz", String.valueOf(e.getChangeSet()[0].getNewValue()));
                showDataMap.put("eventkey", "sethsbz");
                showDataMap.put("hsbz", e.getChangeSet()[0].getNewValue());
                ViewUtil.bindDataToHtml(this, showDataMap, "customcontrolap");
                break;
            // 同步购买方地址字段至sim_red_info表的购买方地址字段buyeraddr
            case "buyeraddrtext":
                // The editable address text fields are copied into the stored address fields, so a
                // title picked in updateRedInfoTitleView also reaches buyeraddr and saleraddr.
                getModel().setValue("buyeraddr", e.getChangeSet()[0].getNewValue());
                break;
            // 同步销售方地址字段至sim_red_info表的销售方地址字段saleraddr
            case "saleraddrtext":
                getModel().setValue("saleraddr", e.getChangeSet()[0].getNewValue());
                break;
            case "jqbh":
                final String equipmentNo = (String) e.getChangeSet()[0].getNewValue();
                // A blank or cleared device number stops here, so no drawer fill, notification or
                // terminal lookup is done for it.
                if (StringUtils.isBlank(equipmentNo)){
                    return;
                }
                // 设置开票人，收款人，复核人
                setDeviceOpUserMethod();
                // 提示语
                this.getView().showSuccessNotification(String.format(ResManager.loadKDString("当前设备切换为%s", "RedInfoEditPlugin_0", "imc-sim-formplugin"), EquipmentType.getNameByCode(EquipmentHelper.getEquipmentTypeByNo(equipmentNo))));
                // The terminal number is looked up for the new device with the applicant's tax
                // number, chosen the same way as in setJqbh.
                EquipmentUtil.showTerminalNo(this,equipmentNo,(String) getModel().getValue(RedInfoConstant.ApplicantEnum.SALER.getCode().equals(getModel().getValue("applicant")) ? "salertaxno" : "buyertaxno"), "terminalno", false);
                break;
            default:
                break;
        }

    }

    /**
     * 保存信息表
     *
     * @param items 商品明细
     */
    private DynamicObject saveRedInfo(String items) {
        // Turns the item JSON and the form into an entity, validates it, and inserts or updates
        // it. The entity it returns is what submit sends to the submit operation.
        DynamicObject obj;
        // 模型转换
        try {
            // A MsgException from model conversion is rethrown as a KDBizException with the same
            // message. specialtype is copied from the checkboxtobacco field.
            obj = RedInfoHelper.buildInvoiceDynamicObject(this, items, getModel().getValue("org"));
            String specialType = (String) getModel().getValue("checkboxtobacco");
            obj.set("specialtype", specialType);
        } catch (MsgException e) {
            throw new KDBizException(e.getErrorMsg());
        }
        // 校验信息
        String errorMsg = InvoiceCheckService.checkRedInfo(obj);
        if (!StringUtils.isEmpty(errorMsg)) {
            throw new KDBizException(errorMsg);
        }
        // 校验根据原蓝票代码号码，金额，税额溢出问题
        checkRedLimitAmount(obj.getString("originalinvoicecode"),obj.getString("originalinvoiceno"),obj.getBigDecimal("invoiceamount"),obj.getBigDecimal("totaltax"));

        // 申请理由长度不能超过100
        if (GBKUtils.getGBKLength(obj.getString("applyreason")) > 100) {
            throw new KDBizException(ResManager.loadKDString("申请理由长度不能大于100（一个汉字2个字符长度）", "RedInfoEditPlugin_1", "imc-sim-formplugin"));
        }

        // Any Throwable inside, including a KDBizException thrown by save, marks the transaction
        // for rollback, is logged, and is replaced by the generic save-failed message.
        try (final TXHandle tx = TX.required()) {
            try {
                //查询这张单子在表里面有没有
                DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(
                        "sim_red_info",
                        "id",
                        new QFilter("id", "=", Long.valueOf(String.valueOf(getModel().getValue("id")))).toArray());
                //不存在则按新增保存
                if (dynamicObject == null) {
                    return save(obj);
                }

                //如果红字信息表已存在，说明是编辑，先删除子表，再更新主表
                //获取原对象
                dynamicObject = BusinessDataServiceHelper.loadSingle(dynamicObject.getPkValue(), "sim_red_info");
                DynamicObjectCollection collection = dynamicObject.getDynamicObjectCollection("items");
                //删除子表
                DeleteServiceHelper.delete(collection.getDynamicObjectType(),
                        collection.stream().map(DataEntityBase::getPkValue).toArray());

                //把可更新的字段更新成新数据
                buildRedInfo(dynamicObject, obj);
                ImcSaveServiceHelper.save(dynamicObject);
                return dynamicObject;
            } catch (Throwable ex) {
                tx.markRollback();
                LOGGER.error("信息表保存失败:{" + ex.getMessage() + "}", ex);
                throw new KDBizException(ResManager.loadKDString("信息表保存失败", "RedInfoEditPlugin_3", "imc-sim-formplugin"));
            }
        }
    }

    /**
     * Insert path. It sets the creation fields, infosource "1", a serial number generated from the
     * device number, a UUID order number, trimmed party fields, the tax org of applytaxno and the
     * initial bill status for code "1", then runs the "save" operation. A failed result is thrown
     * with its message.
     */
    private DynamicObject save(DynamicObject obj) {
        obj.set("createtime", new Date());
        obj.set("creater", RequestContext.get().getUserId());
        obj.set("infosource", "1");
        obj.set("infoserialno", RedInfoHelper.generateRedInfoSerialNo(obj.getString("jqbh")));
        obj.set("orderno", UUID.next());
        // 购方销方信息去除首尾空格，空值置为空串
        buildRedInfoSale(obj, obj);
        // 获取税号对应主体
        Long taxOrgId = RedInfoHelper.getTaxOrgId(obj.getString("applytaxno"));
        obj.set("taxorg", taxOrgId);
        // 申请方单据状态 @see BillHelper.getBillStatusByTableName
        obj.set("billstatus", BillHelper.getBillStatusByTableName("sim_red_info", "1"));
        OperationResult operationResult = OperationServiceHelper.executeOperate("save", "sim_red_info", new DynamicObject[]{obj},
                OperateOption.create());
        if (!operationResult.isSuccess()) {
            throw new KDBizException(operationResult.getMessage());
        }
        return obj;
    }

    private void buildDrawerPayeeReview(DynamicObject obj){
        long orgId = DynamicObjectUtil.getDynamicObjectLongValue(getModel().getValue("org"));
        String jqbh = (String) getModel().getValue("jqbh");
        LOGGER.info("setDeviceOpUserMethod, orgId:{}, jqbh:{}", orgId, jqbh);
        DrawerStrategyDTO drawerStrategyDTO = DrawerStrategyHelper.getDrawerStrategyFromCache(orgId);

        if (drawerStrategyDTO == null){
            return;
        }
        DynamicObject devDynamicObject = EquipmentUtil.getEquipmentDynamicObject(orgId, jqbh);

        if (devDynamicObject == null) {
            return;
        }

        String drawerstrategy = drawerStrategyDTO.getDrawerStrategy();
        String payeeStrategy = drawerStrategyDTO.getPayeeStrategy();
        String reviewerStrategy = drawerStrategyDTO.getReviewerStrategy();
        LOGGER.info("setDeviceOpUserMethod, drawerstrategy:{}, payeeStrategy:{}, reviewerStrategy:{}", drawerstrategy,
                payeeStrategy, reviewerStrategy);

        if ("3".equals(drawerstrategy)) {
            obj.set("drawer", drawerStrategyDTO.getDrawerName());
        }
        else if ("0".equals(drawerstrategy)){
            obj.set("drawer", RequestContext.get().getUserName());
        }
        else if ("1".equals(drawerstrategy)){
            obj.set("drawer", drawerStrategyDTO.getDrawerName());

        }
        else if ("4".equals(drawerstrategy)){
            obj.set("drawer", drawerStrategyDTO.getDrawerName());
        }
    }

    /**
     * 更新信息表的可更新属性
     **/
    private void buildRedInfo(DynamicObject dynamicObject, DynamicObject obj) {
        // Only the fields copied below change on edit. Creation time, creator, infosource, order
        // number, tax org and bill status keep their stored values.
        dynamicObject.set("applyreason", obj.get("applyreason"));
        dynamicObject.set("hsbz", obj.get("hsbz"));
        dynamicObject.set("invoicetype", obj.get("invoicetype"));
        dynamicObject.set("specialtype", obj.get("specialtype"));
        dynamicObject.set("invoiceamount", obj.get("invoiceamount"));
        dynamicObject.set("totaltax", obj.get("totaltax"));
        dynamicObject.set("totalamount", obj.get("totalamount"));

        dynamicObject.set("jqbh", obj.get("jqbh"));
        dynamicObject.set("terminalno", obj.get("terminalno"));
        // 购方销方信息去除首尾空格，空值置为空串
        buildRedInfoSale(obj, dynamicObject);
        dynamicObject.set("reviewer", obj.get("reviewer"));
        dynamicObject.set("payee", obj.get("payee"));
        dynamicObject.set("drawer", obj.get("drawer"));
        dynamicObject.set("modifytime", new Date());
        dynamicObject.set("modifier", RequestContext.get().getUserId());
        // The new items replace the collection whose rows were deleted in saveRedInfo.
        dynamicObject.set("items", obj.get("items"));
        dynamicObject.set("reason", obj.get("reason"));

        // 申请单号前缀与设备编号后12位不一致时重新生成申请单号
        String jqbh = dynamicObject.getString("jqbh");
        String infoSerialNo = dynamicObject.getString("infoserialno");
        if (StringUtils.isNotBlank(jqbh) && jqbh.length() >= 12) {
            jqbh = jqbh.substring(jqbh.length() - 12);
            if (!infoSerialNo.startsWith(jqbh)) {

                dynamicObject.set("infoserialno", RedInfoHelper.generateRedInfoSerialNo(jqbh));
            }
        }
    }


    /**
     * 更新信息表中购销方信息
     *
     * @param sourceObj 来源对象
     * @param targetObj 目标对象
     */
    private void buildRedInfoSale(DynamicObject sourceObj, DynamicObject targetObj) {
        // Copies the eight seller and buyer fields from source to target through trimStr, so
        // stored party values are never null.
        targetObj.set("salername",trimStr(sourceObj.getString("salername")));
        targetObj.set("salertaxno", trimStr(sourceObj.getString("salertaxno")));
        targetObj.set("saleraddr", trimStr(sourceObj.getString("saleraddr")));
        targetObj.set("salerbank", trimStr(sourceObj.getString("salerbank")));
        targetObj.set("buyername",trimStr(sourceObj.getString("buyername")));
        targetObj.set("buyertaxno", trimStr(sourceObj.getString("buyertaxno")));
        targetObj.set("buyeraddr", trimStr(sourceObj.getString("buyeraddr")));
        targetObj.set("buyerbank", trimStr(sourceObj.getString("buyerbank")));
    }

    /**
     * Null becomes "", and other values lose leading and trailing whitespace, e.g. " 9132 "
     * becomes "9132".
     */
    private String trimStr(String str){
        if (str==null){
            return "";
        }
        return str.trim();
    }

    /**
     * 验证红字剩余可用金额等信息
     * @param originalInvoiceCode
     * @param originalInvoiceNo
     * @param invoiceAmount
     * @param totalTax
     */
    private void checkRedLimitAmount(String originalInvoiceCode,String originalInvoiceNo,BigDecimal invoiceAmount,BigDecimal totalTax){
        // Runs only when both the original invoice code and number are present. It looks up the
        // original invoice and skips the check when no invoice is found or its buyer type is "9".
        if (StringUtils.isNotBlank(originalInvoiceCode) && StringUtils.isNotBlank(originalInvoiceNo)){
            DynamicObject invObj = QueryServiceHelper.queryOne("sim_vatinvoice",String.join(",","remainredamount","canredtaxamount","buyertype")
                    ,InvoiceQFilterUtil.getInvoiceByCodeAndNo(originalInvoiceCode, originalInvoiceNo).toArray());
            if (invObj != null && !"9".equals(invObj.getString("buyertype"))){  // 购方类型为9时不校验剩余额度
                BigDecimal remainAmount = invObj.getBigDecimal("remainredamount");
                BigDecimal remainTax = invObj.getBigDecimal("canredtaxamount");
                // Red amounts are compared by absolute value: with 100.00 remaining, an amount of
                // -120 (abs 120) fails and the message shows 100.00. Rounding to 2 places half up
                // is used only for the message.
                if (remainAmount.compareTo(invoiceAmount.abs()) < 0){
                    throw new KDBizException(String.format(ResManager.loadKDString("保存失败，当前剩余可申请红字信息表金额为%s","RedInfoEditPlugin_11","imc-sim-formplugin"),remainAmount.setScale(2, BigDecimal.ROUND_HALF_UP)));
                }
                if (remainTax.compareTo(totalTax.abs()) < 0){
                    throw new KDBizException(String.format(ResManager.loadKDString("保存失败，当前剩余可申请红字信息表税额为%s","RedInfoEditPlugin_12","imc-sim-formplugin"),remainTax.setScale(2, BigDecimal.ROUND_HALF_UP)));
                }
            }
        }
    }


    private void submit(final String items) {
        // The record is saved first, so a status or lock failure below still leaves the saved data
        // in place.
        DynamicObject obj = saveRedInfo(items);
        // Submitting is refused when RedInfoListPlugin.operationRedInfo returns true for the
        // current bill status and btn_submit.
        if (RedInfoListPlugin.operationRedInfo(obj.getString("billstatus"), "btn_submit")) {
            throw new KDBizException(ResManager.loadKDString("当前内部审核状态不允许上传", "RedInfoEditPlugin_6", "imc-sim-formplugin"));
        }
        // The lock is keyed by the record's primary key and released when the try block ends. A
        // second submit of the same record fails at once instead of waiting.
        try (DLock lock = DLock.create(String.valueOf(obj.getPkValue()), ResManager.loadKDString("红字信息表锁定", "RedInfoEditPlugin_7", "imc-sim-formplugin"))) {
            if (!lock.tryLock()) {
                throw new KDBizException(ResManager.loadKDString("该红字信息表正在被操作，请稍后重试", "RedInfoEditPlugin_8", "imc-sim-formplugin"));
            }
            OperationResult operationResult = OperationServiceHelper.executeOperate("btn_submit", "sim_red_info", new DynamicObject[]{obj}, OperateOption.create());
            if (!operationResult.isSuccess()) {
                throw new KDBizException(OperationConstant.getErrorMsg(operationResult));
            }
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // Null return data, such as a picker closed without a selection, changes nothing.
        if (closedCallBackEvent.getReturnData() == null) {
            return;
        }

        if (closedCallBackEvent.getReturnData() instanceof ListSelectedRowCollection) {
            final ListSelectedRowCollection returnData = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
            // Only the first selected row is used.
            final Object primaryKeyValue = returnData.get(0).getPrimaryKeyValue();
            switch (closedCallBackEvent.getActionId()) {
                // 选择销售方地址后，回填地址
                case "saleraddr":
                    // Seller addresses are filled by the shared invoice-view control, and buyer
                    // addresses by updateBuyerAddressView in this class.
                    CreateInvoiceViewCloseCallBackControl.updateSaleAddressView(BusinessDataServiceHelper.loadSingle(primaryKeyValue, "sim_invoice_setting"), getView());
                    break;
                case "buyeraddr":
                    updateBuyerAddressView(BusinessDataServiceHelper.loadSingle(primaryKeyValue, "sim_invoice_setting"));
                    break;
                case "salername":
                case "buyername":
                    // Both title pickers load the same title strategy fields, and the action id
                    // decides which party updateRedInfoTitleView fills.
                    final DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(primaryKeyValue, "bdm_invice_title_strate", "taxno,name,telephone,addr,openingbank,bankaccount,mobilephone,email,buyertype,idcode");
                    updateRedInfoTitleView(dynamicObject, closedCallBackEvent.getActionId());
                    break;
                default:
                    break;
            }
        } else if (closedCallBackEvent.getActionId().equals("queryGoods")) {
            ViewUtil.bindDataToHtml(this, CreateInvoiceControl.handleGoodsCodeCloseCallBack(closedCallBackEvent, this), "customcontrolap");
        }
    }

    /**
     * Fills the buyer or seller title from a title strategy, then sends the name to that party's
     * title control (querytitlediy or saletitlediy) with eventkey updateTitle.
     */
    private void updateRedInfoTitleView(DynamicObject dynamicObject, String actionId) {
        final Map<String, Object> showDataMap = Maps.newHashMapWithExpectedSize(5);
        showDataMap.put("eventkey", "updateTitle");
        if (actionId.equals("buyername")) {
            // A buyer of type "2" uses idcode as tax number, any other type uses taxno. The seller
            // side always uses taxno.
            if ("2".equals(dynamicObject.getString("buyertype"))) {
                this.getModel().setValue("buyertaxno", dynamicObject.get("idcode"));
            } else {
                this.getModel().setValue("buyertaxno", dynamicObject.get("taxno"));
            }
            this.getModel().setValue("buyername", dynamicObject.getString("name"));
            // The address goes to the text field, and propertyChanged copies it on to buyeraddr.
            this.getModel().setValue("buyeraddrtext", dynamicObject.get("addr"));
            this.getModel().setValue("buyerbank", dynamicObject.get("openingbank"));
            showDataMap.put("buyername", dynamicObject.getString("name"));
        } else {
            this.getModel().setValue("salertaxno", dynamicObject.get("taxno"));
            this.getModel().setValue("salername", dynamicObject.getString("name"));
            this.getModel().setValue("saleraddrtext", dynamicObject.get("addr"));
            this.getModel().setValue("salerbank", dynamicObject.get("openingbank"));
            showDataMap.put("salername", dynamicObject.getString("name"));
        }
        ViewUtil.bindDataToHtml(this, showDataMap, actionId.equals("buyername") ? "querytitlediy" : "saletitlediy");
    }

    /**
     * 回填信息表中购方地址信息
     *
     * @param object 地址信息
     */
    private void updateBuyerAddressView(DynamicObject object) {
        // Buyer address and bank come from the invoice setting's invoiceaddr and openuserbank
        // fields.
        this.getView().getModel().setValue("buyeraddr", object.get("invoiceaddr"));
        this.getView().getModel().setValue("buyerbank", object.get("openuserbank"));
    }

    @Override
    public void customEvent(CustomEventArgs e) {
        // Handles events sent by the custom HTML control, and eventArgs carries that event's
        // payload.
        final String event = e.getEventName();
        String eventArgs = e.getEventArgs();
        switch (event) {
            case "chooseTitle":
                // Only "sale" opens the seller title picker, and any other argument opens the
                // buyer one.
                String closedCallBack = eventArgs.equals("sale") ? "salername" : "buyername";
                ViewUtil.openListPage(this, ImcBaseDataHelper.getInvTitleFilter(getModel().getValue("org")), "bdm_invice_title_strate", closedCallBack);
                break;
            case "queryTitle":
                // The typed name is set on the counterparty: the buyer when the applicant is the
                // seller, otherwise the seller. The client callback then runs the title search in
                // clientCallBack.
                if (RedInfoConstant.ApplicantEnum.SALER.getCode().equals(this.getModel().getValue("applicant"))) {
                    this.getModel().setValue("buyername", eventArgs);
                    this.getView().addClientCallBack("querytitlediy");
                } else {
                    this.getModel().setValue("salername", eventArgs);
                    this.getView().addClientCallBack("saletitlediy");
                }
                break;
            case "updateBuyerTaxNo":
                // For a seller applicant, the shared helper fills the buyer. Otherwise the JSON's
                // "tax" is set only when non-blank, while "name" is always set, even when absent.
                if (RedInfoConstant.ApplicantEnum.SALER.getCode().equals(this.getModel().getValue("applicant"))) {
                    CreateInvoiceControl.updateBuyerTaxNo(eventArgs, this, "buyertaxno", "buyername");
                } else {
                    final JSONObject jsonObject = JSONObject.parseObject(eventArgs);
                    if (StringUtils.isNotBlank(jsonObject.getString("tax"))) {
                        this.getView().getModel().setValue("salertaxno", jsonObject.get("tax"));
                    }
                    this.getView().getModel().setValue("salername", jsonObject.get("name"));
                }
                break;
            case "queryGoods":
                CreateInvoiceControl.queryGoods(eventArgs, this);
                break;
            // On failure the loading mask is hidden and the exception rethrown so its message
            // shows. On success the view closes, so the mask is not hidden.
            case "btn_save":
                try {
                    this.getView().showLoading(new LocaleString(ResManager.loadKDString("正在保存", "RedInfoEditPlugin_9", "imc-sim-formplugin")));
                    saveRedInfo(eventArgs);
                    refreshParent();
                } catch (Exception ex) {
                    this.getView().hideLoading();
                    throw ex;
                }
                break;
            // Same pattern as save, but submit also runs the submit operation under the record
            // lock.
            case "btn_submit":
                try {
                    this.getView().showLoading(new LocaleString(ResManager.loadKDString("正在上传", "RedInfoEditPlugin_10", "imc-sim-formplugin")));
                    submit(eventArgs);
                    refreshParent();
                } catch (Exception ex) {
                    this.getView().hideLoading();
                    throw ex;
                }
                break;
            case "tipNotify":
                // The tip from the control is shown for 2000 ms.
                this.getView().showTipNotification(eventArgs, 2000);
                break;
            case "queryName":
                CreateInvoiceControl.queryLikeGoodsByName(this, eventArgs);
                break;
            default:
                break;
        }
    }

    @Override
    public void clientCallBack(ClientCallBackEvent e) {
        // Searches titles by the name now on the model and sends the results to the named title
        // control of this page.
        switch (e.getName()) {
            case "querytitlediy":
                CreateInvoiceControl.queryBuyerTitle((String) this.getModel().getValue("buyername"), "querytitlediy", this, this.getView().getPageId());
                break;
            case "saletitlediy":
                CreateInvoiceControl.queryBuyerTitle((String) this.getModel().getValue("salername"), "saletitlediy", this, this.getView().getPageId());
                break;
            default:
                break;
        }
    }
}
