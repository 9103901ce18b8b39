/*
 * A form plugin for a vehicle invoice bill form that prepares, checks and issues one invoice. On
 * new data it fills the org, bill numbers, drawer and seller details. Depending on invoice type it
 * then loads electronic-service accounts or binds a tax device number (jqbh). Field changes
 * recompute tax, fetch the next invoice code and number, or clear vehicle data. Buyer and vehicle
 * pickers return through closedCallBack. The issue operation is checked in beforeDoOperation and
 * sent after the save in afterDoOperation. The page-cache flag doNotChangeProperty links
 * updateVehicleInfo and propertyChanged, silencing the handler while vehicle fields are written.
 */
package kd.imc.sim.formplugin.vehicle;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.TextEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.constant.ComponentInterfaceTypeEnum;
import kd.imc.bdm.common.constant.InvoiceType;
import kd.imc.bdm.common.constant.allele.AllEleInterfaceTypeEnum;
import kd.imc.bdm.common.dto.ComponentRequest;
import kd.imc.bdm.common.dto.ComponentResponse;
import kd.imc.bdm.common.dto.MoudleDataDTO;
import kd.imc.bdm.common.dto.allele.AllEleResponseDTO;
import kd.imc.bdm.common.dto.allele.AllEleVehicleRequestDTO;
import kd.imc.bdm.common.dto.allele.AllEleVehicleResponseDTO;
import kd.imc.bdm.common.enums.IssueStatusEnum;
import kd.imc.bdm.common.helper.AddressSplitHelper;
import kd.imc.bdm.common.helper.AllEleAuthHelper;
import kd.imc.bdm.common.helper.AllEleServiceHelper;
import kd.imc.bdm.common.helper.ComponentServiceHelper;
import kd.imc.bdm.common.helper.DrawerStrategyHelper;
import kd.imc.bdm.common.helper.ImcBaseDataHelper;
import kd.imc.bdm.common.message.constant.ErrorType;
import kd.imc.bdm.common.model.DrawerInfo;
import kd.imc.bdm.common.model.SaleInfo;
import kd.imc.bdm.common.util.ConvertUpMoneyUtils;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.EquipmentUtil;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.bdm.common.util.PropertieUtil;
import kd.imc.bdm.common.util.TaxUtils;
import kd.imc.bdm.common.util.UUID;
import kd.imc.bdm.common.util.ViewUtil;
import kd.imc.sim.common.dto.vehicle.VehicleInvoiceIssueResponseDTO;
import kd.imc.sim.common.service.IssueInvoiceService;
import kd.imc.sim.common.utils.DeviceUtil;
import kd.imc.sim.common.utils.MathUtils;
import kd.imc.sim.common.utils.TaxCalcUtil;
import kd.imc.sim.formplugin.issuing.helper.IssueInvoiceHelper;
import kd.imc.sim.mq.consumer.service.IssueVehicleInvoiceServiceImpl;

import org.apache.commons.lang3.tuple.Pair;

public class VehicleInvoiceFormPlugin extends AbstractFormPlugin {

    /**
     * Operation key of the issue action and also a toolbar control key; it is hidden once the bill
     * is viewed or issued and is matched in beforeDoOperation and afterDoOperation.
     */
    public static final String OPENINVOICE = "openinvoice";
    /**
     * Toolbar item key handled in itemClick; it opens the chassis-number entry dialog.
     */
    public static final String QUERY_VEHICLE_IDCODE = "queryvehicleidcode";
    /**
     * Form id of the chassis-number dialog, reused as its callback action id so closedCallBack can
     * route the returned code.
     */
    public static final String SIM_FILL_VIHICLE_CODE = "sim_fill_vihicle_code";

    /**
     * Errors during initialisation become an error notification instead of an exception, so the
     * new form still opens with whatever fields were filled before the failure.
     */
    @Override
    public void afterCreateNewData(EventObject e){
        try{
            initData();
        }catch(Exception ex){
            getView().showErrorNotification(ex.getMessage());
        }
    }

    /**
     * Order matters: orgid is written first and later steps read it, and setSaleInfo must run
     * before initAccountListAndSetDefault because the account lookup uses the salertaxno it fills.
     */
    private void initData() {
        long orgId = getOrgId();
        this.getModel().setValue("orgid", orgId);
        // The bill number joins a fixed prefix, a batch number and a fixed suffix; the order
        // number joins a prefix and a new unique id.
        this.getModel().setValue("billno", "200_" + UUID.getBatchNumber() + "_0001");
        this.getModel().setValue("orderno", "vehicle_" + UUID.next());
        this.getModel().setValue("billsource", "2");

        setDrawer(orgId);
        setSaleInfo(orgId);

        // All-electronic vehicle invoices are issued through an account, other types through a
        // bound tax device number.
        String invoiceType = (String)this.getModel().getValue("invoicetype");
        if(InvoiceUtils.isAllEVehicleInv(invoiceType)){
            initAccountListAndSetDefault();
        }else{
            EquipmentUtil.bindDevNoByOrg(this, "jqbh", orgId, null);
        }
    }

    /**
     * Finds the electronic-service account by seller tax number, fills the account dropdown from
     * the map half of the returned pair, then selects the default account. With no account a
     * seven-second tip is shown and the dropdown and selection are left as they were.
     */
    private void initAccountListAndSetDefault(){
        String salerTaxNo = (String)this.getModel().getValue("salertaxno");
        DynamicObject accountObj = AllEleAuthHelper.getAccountByTaxNo(salerTaxNo);
        if(null == accountObj){
            getView().showTipNotification(ResManager.loadKDString("当前销方未配置数电账号", "VehicleInvoiceFormPlugin_11", "imc-sim-formplugin", new Object[0]), 7000);
            return;
        }
        Pair<String, Map<String, String>> accountList = AllEleAuthHelper.getAccountList(accountObj, true);
        ViewUtil.setDropDownViewData(this, "account", accountList.getValue());

        String defaultAccount = AllEleAuthHelper.getEpDefaultAccount(accountObj, true, false);
        this.getModel().setValue("account", defaultAccount);
    }

    /**
     * Prefers the org already on the bill and falls back to the current request's org, so a fresh
     * bill takes the user's org.
     */
    private long getOrgId() {
        DynamicObject org = (DynamicObject) this.getModel().getValue("orgid");
        long orgId;
        if(org == null){
            orgId = RequestContext.get().getOrgId();
        }else{
            orgId = DynamicObjectUtil.getDynamicObjectLongValue(org);
        }
        return orgId;
    }

    /**
     * Seller name and tax number come from the org. Bank with account, and address with phone, are
     * each stored as one combined string and split into two fields by AddressSplitHelper. With no
     * address-bank record the four fields are cleared. Any failure is shown as an error and stops
     * further filling.
     */
    private void setSaleInfo(long orgId) {
        try {
            SaleInfo saleInfo = TaxUtils.getSaleInfoByOrg(orgId);
            this.getModel().setValue("salername", saleInfo.getSaleName());
            this.getModel().setValue("salertaxno", saleInfo.getSaleTaxNo());

            DynamicObject saleDynamicObject = TaxUtils.getSaleAddrBankByOrg(saleInfo);
            if (saleDynamicObject != null) {
                Pair<String, String> bankAndAccPair = AddressSplitHelper.splitBankAndName(saleDynamicObject.getString("openuserbank"));
                this.getView().getModel().setValue("salerbankname", bankAndAccPair.getKey());
                this.getView().getModel().setValue("saleraccount", bankAndAccPair.getValue());
                Pair<String, String> addrPhonePair = AddressSplitHelper.splitAddressAndTel(saleDynamicObject.getString("invoiceaddr"));
                this.getView().getModel().setValue("saleraddress", addrPhonePair.getKey());
                this.getView().getModel().setValue("salerphone", addrPhonePair.getValue());
            } else {
                setVehicleInfoNull("salerbankname", "saleraccount", "saleraddress", "salerphone");
            }
        } catch (Exception e) {
            this.getView().showErrorNotification(e.getMessage());
        }
    }

    /**
     * Builds a sim_original_bill object holding only the current user name and org so the drawer
     * strategy helper can resolve the drawer; nothing in this method saves it. jqbh is read as it
     * stands, which in initData is before any device is bound.
     */
    private void setDrawer(long orgId) {
        String jqbh = (String) this.getModel().getValue("jqbh");
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("sim_original_bill");
        bill.set("drawer", RequestContext.get().getUserName());
        bill.set("orgid", orgId);
        DrawerInfo info = DrawerStrategyHelper.getOriginalBillDrawerStrategy(jqbh, bill);
        this.getModel().setValue("drawer", info.getDrawer());
    }

    /**
     * Runs for new and saved bills. Devices are rebound without choosing a default and the account
     * dropdown is reloaded without setting a value, so a saved selection stays.
     * setDataChanged(false) sits outside the try, so the writes made here never mark the bill as
     * modified, even after an error.
     */
    @Override
    public void afterBindData(EventObject e){
        try{
            long orgId = getOrgId();
            EquipmentUtil.bindDevNoByOrgNotDefault(this, orgId, "jqbh", null);
            String salerTaxNo = (String) this.getModel().getValue("salertaxno");
            DynamicObject accountObj = AllEleAuthHelper.getAccountByTaxNo(salerTaxNo);
            Pair<String, Map<String, String>> accountList = AllEleAuthHelper.getAccountList(accountObj, true);
            ViewUtil.setDropDownViewData(this, "account", accountList.getValue());

            String invoiceType = (String)this.getModel().getValue("invoicetype");
            // For device-based invoice types the jqbh label mirrors the bound device number.
            if(!InvoiceUtils.isAllEVehicleInv(invoiceType)){
                Label jqbhAp = this.getControl("jqbhap");
                jqbhAp.setText((String)this.getModel().getValue("jqbh"));
            }

            setTotalAmountUp();

            // In view mode, or once issuestatus equals the issued code, the issue and refresh
            // buttons are hidden. Otherwise device-based bills fetch the next invoice code and
            // number from the device.
            if (this.getView().getFormShowParameter().getStatus() == OperationStatus.VIEW
                || IssueStatusEnum.ok.getCode().equals(this.getModel().getValue("issuestatus"))) {
                this.getView().setVisible(Boolean.FALSE, new String[]{OPENINVOICE, "refresh"});
            }else{
                if(!InvoiceUtils.isAllEVehicleInv(invoiceType)){
                    setNextInvoiceCodeNo();
                }
            }
        }catch(Exception ex){
            getView().showErrorNotification(ex.getMessage());
        }
        this.getModel().setDataChanged(false);
    }

    /**
     * Click listeners turn the buyername and vehicletype text fields into pickers handled in
     * click(); toolbar items go to itemClick.
     */
    @Override
    public void registerListener(EventObject e) {
        TextEdit textEdit = this.getView().getControl("buyername");
        textEdit.addClickListener(this);
        TextEdit vehicleTypeEdit = this.getView().getControl("vehicletype");
        vehicleTypeEdit.addClickListener(this);
        addItemClickListeners("toolbarap");
    }

    @Override
    public void click(EventObject evt) {
        Control control = (Control)evt.getSource();
        String key = control.getKey();
        switch(key){
            // Opens the invoice-title list filtered for the current org; the chosen row comes back
            // in closedCallBack under close_call_back_buyer_name.
            case "buyername":
                ViewUtil.openListPage(this, ImcBaseDataHelper.getInvTitleFilter(getOrgId()),
                    "bdm_invice_title_strate", "close_call_back_buyer_name");
                break;
            // Lists vehicle info rows of the current org; the action id equals the entity id
            // bdm_vehicle_info, which closedCallBack matches.
            case "vehicletype":
                ViewUtil.openListPage(this, new QFilter("org", "=", getOrgId()),
                    "bdm_vehicle_info", "bdm_vehicle_info");
                break;
            default:
                break;
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        switch(itemKey){
            case QUERY_VEHICLE_IDCODE:
                queryVehicleInfo();
                break;
            default:
                break;
        }
    }

    /**
     * Opens a dialog prefilled with the current chassis number. The entered code comes back in
     * closedCallBack and is passed to the overload below.
     */
    private void queryVehicleInfo() {
        String vehicleCode = (String)this.getModel().getValue("vehicleidcode");
        Map<String, Object> vehicleMap = new HashMap<String, Object>();
        vehicleMap.put("vehicleidcode", vehicleCode);
        ViewUtil.openDialog(this, ResManager.loadKDString("提示", "VehicleInvoiceFormPlugin_8", "imc-sim-formplugin", new Object[0]),
            vehicleMap, SIM_FILL_VIHICLE_CODE, SIM_FILL_VIHICLE_CODE);
    }

    /**
     * Queries the electronic service for vehicle details by chassis number, using the selected
     * account, the seller tax number, invoice type code "12" and the vehicle info query path. On
     * success it copies the response into the form, then applies tax fields from the org's
     * matching vehicle type record. Any other error code throws KDBizException carrying the
     * service description.
     */
    private void queryVehicleInfo(String vehicleIdCode) {
        AllEleVehicleRequestDTO requestDto = new AllEleVehicleRequestDTO();
        String account = (String)this.getModel().getValue("account");
        String salerTaxNo = (String)this.getModel().getValue("salertaxno");
        requestDto.setAccount(account);
        requestDto.setChassisNo(vehicleIdCode);
        requestDto.setInvoiceType("12");
        requestDto.setRequest_path(AllEleInterfaceTypeEnum.ELE_PAPER_MOTORVEHICLE_INFO_QUERY.getRequestPath());
        AllEleResponseDTO<AllEleVehicleResponseDTO> response = AllEleServiceHelper.doPost(salerTaxNo, requestDto, AllEleVehicleResponseDTO.class);
        if(ErrorType.SUCCESS.getCode().equals(response.getErrcode())){
            AllEleVehicleResponseDTO data = response.getData();
            updateViewData(data);
            updateViewFromVehicleInfo(data);
        }else{
            throw new KDBizException(String.format(ResManager.loadKDString("查询车辆信息失败:%s", "VehicleInvoiceFormPlugin_7", "imc-sim-formplugin", new Object[0]),
                    response.getDescription()));
        }
    }

    /**
     * Loads bdm_vehicle_info rows of the bill's org whose vehicletype equals the returned type and
     * applies only the first; with no match nothing changes. orgid must already be set, since its
     * long value is read directly.
     */
    private void updateViewFromVehicleInfo(AllEleVehicleResponseDTO data) {
        Object org = this.getModel().getValue("orgid");
        long orgPk = DynamicObjectUtil.getDynamicObjectLongValue(org);
        QFilter filter = new QFilter("vehicletype", "=", data.getVehicleType()).and("org", "=", orgPk);
        DynamicObject[] arrays = BusinessDataServiceHelper.load("bdm_vehicle_info", PropertieUtil.getAllPropertiesSplitByComma("bdm_vehicle_info",true), filter.toArray());
        if(arrays.length > 0){
            updateViewFromEleVehicleInfo(arrays[0]);
        }
    }

    /**
     * Overwrites the vehicle fields with the service response, including the uuid that
     * beforeDoOperation checks at issue time. vehicletype is written here without the
     * doNotChangeProperty flag.
     */
    private void updateViewData(AllEleVehicleResponseDTO data) {
        this.getModel().setValue("brandmodel", data.getModel());
        this.getModel().setValue("producingarea", data.getOrigin());
        this.getModel().setValue("certificatenum", data.getComplianceNo());
        this.getModel().setValue("importcertificate", data.getImportNo());
        this.getModel().setValue("enginenum", data.getEngineNo());
        this.getModel().setValue("vehicleidcode", data.getChassisNo());
        this.getModel().setValue("totalton", data.getVehicleWeight());
        this.getModel().setValue("limitepeople", data.getVehicleCapacity());
        this.getModel().setValue("overtaxcode", data.getTaxationVoucher());
        this.getModel().setValue("vehicletype", data.getVehicleType());
        this.getModel().setValue("producingname", data.getManufacturer());
        this.getModel().setValue("uuid", data.getVehicleUuid());
        this.getModel().setValue("commodityinspectionnum", data.getBusinessNo());
    }

    public void propertyChanged(PropertyChangedArgs e) {
        // skip handling while vehicle fields are being filled programmatically
        if (StringUtils.isNotBlank(getPageCache().get("doNotChangeProperty"))) {
            return;
        }

        // Amount and rate changes both recompute tax and net amount; a new device number fetches
        // that device's next invoice code and number.
        switch(e.getProperty().getName()){
            case "jqbh":
                setNextInvoiceCodeNo();
                break;
            case "totalamount":
                calcTaxAndInvoiceAmount();
                break;
            case "taxrate":
                calcTaxAndInvoiceAmount();
                break;
            case "vehicletype":
                // Only a cleared vehicle type resets the vehicle data; a picked type arrives
                // through the list callback instead.
                if(StringUtils.isBlank((String)this.getModel().getValue("vehicletype"))){
                    updateVehicleInfo(null);
                }
                break;
            case "invoicetype":
                editInvoiceType(e);
                break;
            default:
                break;
        }
    }

    /**
     * Reads the new value from the first change-set entry. The paper vehicle type binds a device,
     * clears the account, sets version to "1" and shows the device number. Any other type loads
     * accounts and clears jqbh.
     */
    private void editInvoiceType(PropertyChangedArgs e) {
        Object newValue = e.getChangeSet()[0].getNewValue();
        if(InvoiceType.PAPER_VEHICLE_INVOICE.getTypeCode().equals(newValue)){
            long orgId = getOrgId();
            EquipmentUtil.bindDevNoByOrg(this, "jqbh", orgId, null);
            this.getModel().setValue("account", null);
            this.getModel().setValue("version", "1");
            Label jqbhAp = this.getControl("jqbhap");
            jqbhAp.setText((String)this.getModel().getValue("jqbh"));
        }else{
            initAccountListAndSetDefault();
            this.getModel().setValue("jqbh", null);
        }
    }

    /**
     * Converts a decimal string to uppercase money wording and appends "整" when the wording ends
     * with "圆".
     */
    private String toChinese(String str) {
        String upStr = ConvertUpMoneyUtils.toChinese(str);
        if (upStr.endsWith("圆")) {
            upStr = upStr + "整";
        }
        return upStr;
    }

    /**
     * Refreshes the uppercase label first, so it stays correct even on the early return for a null
     * or zero amount; in that case totaltax and invoiceamount keep their old values. totalamount
     * is treated as tax-inclusive: if calTax returns 13.00 for a total of 113.00, invoiceamount
     * becomes 113.00 - 13.00 = 100.00, rounded half-up to two places.
     */
    private void calcTaxAndInvoiceAmount() {
        setTotalAmountUp();
        BigDecimal totalAmount = (BigDecimal)this.getModel().getValue("totalamount");
        if(MathUtils.isNullOrZero(totalAmount)){
            return;
        }

        String taxRate = (String)this.getModel().getValue("taxrate");
        BigDecimal tax = TaxCalcUtil.calTax(totalAmount, BigDecimal.ZERO, taxRate, true);
        this.getModel().setValue("totaltax", tax);
        this.getModel().setValue("invoiceamount", totalAmount.subtract(tax).setScale(2, BigDecimal.ROUND_HALF_UP));
    }

    /**
     * A null or zero amount shows the wording for "0.00"; any other amount uses its BigDecimal
     * string.
     */
    private void setTotalAmountUp() {
        Label totalAmountAp = this.getControl("totalamountap");
        BigDecimal totalAmount = (BigDecimal)this.getModel().getValue("totalamount");
        totalAmountAp.setText(toChinese(MathUtils.isNullOrZero(totalAmount) ? "0.00" : totalAmount.toString()));
    }

    /**
     * Sets the doNotChangeProperty flag around every write and removes it in finally, so early
     * returns or exceptions never leave propertyChanged silenced. For the all-electronic normal
     * type a null record changes nothing, and a record sets tax fields and fills blank descriptive
     * fields. For other types a record overwrites all fields and null clears the nine vehicle and
     * tax fields.
     */
    private void updateVehicleInfo(DynamicObject vehicle) {
        try{
            getPageCache().put("doNotChangeProperty", "doNotChangeProperty");
            if(InvoiceType.ALL_E_VEHICLE_NORMAL.getTypeCode().equals(this.getModel().getValue("invoicetype"))){
                if (null == vehicle) {
                    return;
                }
                updateViewFromEleVehicleInfo(vehicle);
                return;
            }

            if(null != vehicle){
                updateVehicleTypeBaseInfo(vehicle);
                return;
            }

            setVehicleInfoNull("vehicletype", "brandmodel", "producingarea", "producingname", "taxrate", "goodscode", "zerotaxmark", "taxpremark", "zzstsgl");
        }finally{
            getPageCache().remove("doNotChangeProperty");
        }
    }

    /**
     * Tax fields always come from the record, but descriptive fields only fill blanks, so values
     * returned by the chassis query are kept. goodscode stores the referenced goods object's
     * mergecode.
     */
    private void updateViewFromEleVehicleInfo(DynamicObject vehicle) {
        this.getModel().setValue("taxrate", vehicle.get("taxrate"));
        this.getModel().setValue("goodscode", vehicle.getDynamicObject("goodscode").getString("mergecode"));
        this.getModel().setValue("zerotaxmark", vehicle.get("zerotaxmark"));
        this.getModel().setValue("taxpremark", vehicle.get("taxpremark"));
        this.getModel().setValue("zzstsgl", vehicle.get("zzstsgl"));
        if(StringUtils.isBlank(this.getModel().getValue("vehicletype"))){
            this.getModel().setValue("vehicletype", vehicle.get("vehicletype"));
        }
        if(StringUtils.isBlank(this.getModel().getValue("brandmodel"))){
            this.getModel().setValue("brandmodel", vehicle.get("brandmodel"));
        }
        if(StringUtils.isBlank(this.getModel().getValue("producingarea"))){
            this.getModel().setValue("producingarea", vehicle.get("producingarea"));
        }
        if(StringUtils.isBlank(this.getModel().getValue("producingname"))){
            this.getModel().setValue("producingname", vehicle.get("producingname"));
        }
    }

    /**
     * Copies every field without condition, replacing whatever the form held.
     */
    private void updateVehicleTypeBaseInfo(DynamicObject vehicle) {
        this.getModel().setValue("vehicletype", vehicle.get("vehicletype"));
        this.getModel().setValue("brandmodel", vehicle.get("brandmodel"));
        this.getModel().setValue("producingarea", vehicle.get("producingarea"));
        this.getModel().setValue("producingname", vehicle.get("producingname"));
        this.getModel().setValue("taxrate", vehicle.get("taxrate"));
        this.getModel().setValue("goodscode", vehicle.getDynamicObject("goodscode").getString("mergecode"));
        this.getModel().setValue("zerotaxmark", vehicle.get("zerotaxmark"));
        this.getModel().setValue("taxpremark", vehicle.get("taxpremark"));
        this.getModel().setValue("zzstsgl", vehicle.get("zzstsgl"));
    }

    /**
     * Sets each given field to null in turn; used to clear seller and vehicle fields.
     */
    private void setVehicleInfoNull(String ... keys) {
        for(String key: keys){
            this.getModel().setValue(key, null);
        }
    }

    /**
     * For the issue operation on all-electronic types, cancels when no account is chosen or the
     * service reports a login is needed. When a vehicle type is set but uuid is empty, it queries
     * the service by chassis number for the uuid before the save. A failed query throws, which
     * aborts the operation.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        if (StringUtils.equalsIgnoreCase(OPENINVOICE, ((FormOperate)args.getSource()).getOperateKey())) {
            // The JSON carries only the seller tax number for the login check.
            JSONObject json = new JSONObject();
            json.put("salertaxno", this.getModel().getValue("salertaxno"));

            String invoiceType = (String)this.getModel().getValue("invoicetype");
            if(InvoiceUtils.isAllEVehicleInv(invoiceType)){
                if(StringUtils.isBlank(this.getModel().getValue("account"))){
                    getView().showTipNotification(ResManager.loadKDString("请先选择数电账号", "VehicleInvoiceFormPlugin_12", "imc-sim-formplugin", new Object[0]), 7000);
                    args.setCancel(true);
                    return;
                }

                if (AllEleServiceHelper.isNeedLogin(this, json)) {
                    args.setCancel(true);
                    return;
                }
                String vehicleType = (String)this.getModel().getValue("vehicletype");
                if (StringUtils.isNotBlank(vehicleType) && StringUtils.isBlank(this.getModel().getValue("uuid"))){
                    AllEleVehicleRequestDTO requestDto = new AllEleVehicleRequestDTO();
                    String account = (String)this.getModel().getValue("account");
                    String salerTaxNo = (String)this.getModel().getValue("salertaxno");
                    requestDto.setAccount(account);
                    requestDto.setChassisNo((String)this.getModel().getValue("vehicleidcode"));
                    requestDto.setInvoiceType("12");
                    requestDto.setRequest_path(AllEleInterfaceTypeEnum.ELE_PAPER_MOTORVEHICLE_INFO_QUERY.getRequestPath());
                    AllEleResponseDTO<AllEleVehicleResponseDTO> response = AllEleServiceHelper.doPost(salerTaxNo, requestDto, AllEleVehicleResponseDTO.class);
                    if(ErrorType.SUCCESS.getCode().equals(response.getErrcode())){
                        this.getModel().setValue("uuid", response.getData().getVehicleUuid());
                    }else{
                        throw new KDBizException(String.format(ResManager.loadKDString("查询机动车uuid失败:%s", "VehicleInvoiceFormPlugin_6", "imc-sim-formplugin", new Object[0]),
                            response.getDescription()));
                    }
                }
            }
        }
    }

    /**
     * Runs after the issue operation's save. Loads the first saved bill by primary key, issues it
     * and lets IssueInvoiceService record the response, then branches on its error code. Submitted
     * refreshes and notifies; success on a non-all-electronic-normal type refreshes and opens the
     * print dialog; other success refreshes and notifies; anything else shows the description.
     * Loading is hidden in finally on every path.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {

        String operateKey = afterDoOperationEventArgs.getOperateKey();
        if (OPENINVOICE.equals(operateKey)) {
            try {
                OperationResult result = afterDoOperationEventArgs.getOperationResult();
                if (result.isSuccess()) {
                    getView().showLoading(new LocaleString(ResManager.loadKDString("正在开票中", "VehicleInvoiceFormPlugin_2", "imc-sim-formplugin", new Object[0])));
                    result.setShowMessage(false);

                    Object vehicleId = result.getSuccessPkIds().get(0);
                    DynamicObject vehicle = BusinessDataServiceHelper.loadSingle(vehicleId, "sim_vatinvoice_vehicles");
                    String invoiceType = vehicle.getString("invoicetype");
                    // Every type other than the all-electronic normal type counts here as
                    // device-issued, which decides whether a successful issue opens the print
                    // dialog.
                    boolean isGold3VehicleInv = !InvoiceType.ALL_E_VEHICLE_NORMAL.getTypeCode().equals(invoiceType);
                    VehicleInvoiceIssueResponseDTO response = IssueVehicleInvoiceServiceImpl.issueAllVehicleInvoice(vehicle);
                    IssueInvoiceService.handleVehicleInvoiceIssueResponse(response, vehicle);
                    if(ErrorType.SUBMITED.getCode().equals(response.getErrorCode())){
                        getView().invokeOperation("refresh");
                        getView().showSuccessNotification(ResManager.loadKDString("提交开票成功", "VehicleInvoiceFormPlugin_9", "imc-sim-formplugin", new Object[0]));
                        resetView();
                    }else if(ErrorType.SUCCESS.getCode().equals(response.getErrorCode()) && isGold3VehicleInv){
                        getView().invokeOperation("refresh");
                        IssueInvoiceService.openPrintDialog(this, vehicle);
                        resetView();
                    }else if (ErrorType.SUCCESS.getCode().equals(response.getErrorCode())) {
                        getView().invokeOperation("refresh");
                        getView().showSuccessNotification(ResManager.loadKDString("开票成功", "VehicleInvoiceFormPlugin_10", "imc-sim-formplugin", new Object[0]));
                        resetView();
                    } else {
                        getView().showErrorNotification(response.getDescription());
                    }
                }
            } catch (Exception e) {
                getView().showErrorNotification(e.getMessage());
            }finally {
                getView().hideLoading();
            }
        }
    }

    /**
     * Hides issue, query and refresh after issuing, leaving no button on the form that reissues or
     * requeries the bill.
     */
    private void resetView() {
        this.getView().setVisible(Boolean.FALSE, new String[]{OPENINVOICE, QUERY_VEHICLE_IDCODE,"refresh"});
    }

    /**
     * Returns at once when a dialog closes without data; list callbacks use only the first
     * selected row.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        if(closedCallBackEvent.getReturnData() == null){
            return;
        }
        String actionId = closedCallBackEvent.getActionId();
        Object primaryKeyValue;
        DynamicObject dynamicObject;
        DynamicObject vehicleInfo;
        switch(actionId){
            case "close_call_back_buyer_name":
                ListSelectedRowCollection returnData = (ListSelectedRowCollection)closedCallBackEvent.getReturnData();
                primaryKeyValue = returnData.get(0).getPrimaryKeyValue();
                // Loads only the four fields updateBuyerTitleView reads.
                dynamicObject = BusinessDataServiceHelper.loadSingle(primaryKeyValue, "bdm_invice_title_strate", String.join(",", "name","buyertype","idcode","taxno"));
                updateBuyerTitleView(dynamicObject);
                break;
            case "bdm_vehicle_info":
                returnData = (ListSelectedRowCollection)closedCallBackEvent.getReturnData();
                primaryKeyValue = returnData.get(0).getPrimaryKeyValue();
                vehicleInfo = BusinessDataServiceHelper.loadSingle(primaryKeyValue, "bdm_vehicle_info");
                updateVehicleInfo(vehicleInfo);
                break;
            // The print confirmation callback is handed to IssueInvoiceHelper.
            case "callback_sim_invoice_print_confirm":
                IssueInvoiceHelper.handleInvoicePrinterConfirm(this,closedCallBackEvent);
                break;
            // A blank code is ignored; otherwise the electronic query runs and any KDBizException
            // it throws propagates out of the callback.
            case SIM_FILL_VIHICLE_CODE:
                String vihicleCode = (String)closedCallBackEvent.getReturnData();
                if(StringUtils.isNotBlank(vihicleCode)){
                    queryVehicleInfo(vihicleCode);
                }
                break;
        }
    }

    /**
     * When buyertype is "2" the buyer's idcode is used as the tax number, otherwise taxno. When
     * version is "0" the same value also goes into buyercardno.
     */
    private void updateBuyerTitleView(DynamicObject dynamicObject) {
        this.getModel().setValue("buyername", dynamicObject.get("name"));
        String taxNo = "2".equals(dynamicObject.getString("buyertype")) ? dynamicObject.getString("idcode") : dynamicObject.getString("taxno");
        this.getModel().setValue("buyertaxno", taxNo);
        if("0".equals(this.getModel().getValue("version"))){
            this.getModel().setValue("buyercardno", taxNo);
        }
    }

    /**
     * Does nothing without a device number. It updates the jqbh label, then skips devices of type
     * "3". Other devices are asked for tax disk info through their component URL. A next number of
     * "00000000" leaves the fields unchanged; otherwise code, number and the current time as issue
     * time are written and their labels refreshed. Failures surface as notifications, never as
     * exceptions.
     */
    private void setNextInvoiceCodeNo() {
        String jqbh = (String) this.getModel().getValue("jqbh");
        if (StringUtils.isBlank(jqbh)) {
            return;
        }

        setInvoiceAp("jqbh");
        String equipmentType = DeviceUtil.getDevType(jqbh);
        try {
            if("3".equals(equipmentType)){
                return;
            }
            ComponentRequest request = new ComponentRequest(ComponentInterfaceTypeEnum.GETTAXDISKINFO.getCzlx(), null, null, null);
            ComponentResponse<MoudleDataDTO> response = ComponentServiceHelper.doPost(ComponentServiceHelper.getComponentRequestUrl(jqbh), JSON.toJSONString(request), MoudleDataDTO.class);
            if (response.isSucess()) {
                if("00000000".equals(response.getResponse().getJdcfphm())){
                    return;
                }
                String invoiceCode = response.getResponse().getJdcfpdm();
                String invoiceNo = response.getResponse().getJdcfphm();
                this.getModel().setValue("invoicecode", invoiceCode);
                this.getModel().setValue("invoiceno", invoiceNo);
                this.getModel().setValue("issuetime", new Date());
                setInvoiceAp("invoicecode", "invoiceno");
            } else {
                this.getView().showErrorNotification(response.getDescription());
            }
        } catch (Exception e) {
            this.getView().showErrorNotification(String.format(ResManager.loadKDString("查询下一张发票代码号码失败： %s", "VehicleInvoiceFormPlugin_5", "imc-sim-formplugin", new Object[0]), e.getMessage()));
        }
    }

    /**
     * Each field key maps to a label keyed by the field key plus "ap", e.g. invoicecode to
     * invoicecodeap, whose text is set to the field value.
     */
    private void setInvoiceAp(String ... keys) {
        for (String key : keys) {
            Label label = this.getControl(key + "ap");
            label.setText((String)this.getModel().getValue(key));
        }
    }
}
