/*
 * Carries the vehicle attributes returned by a chassis-number query as thirteen string fields,
 * each with a plain getter and setter and no checks. Values that look numeric, such as weight and
 * capacity, are kept as text, so the caller parses them when needed.
 */
package kd.imc.bdm.common.dto.allele;

/**
 * 数电纸票机动车信息查询的结果
 */
public class AllEleVehicleResponseDTO {

    /** 厂牌型号 */
    private String model;
    /** 产地 */
    private String origin;
    /** 合格证号 */
    private String complianceNo;
    /** 进口证明书号 */
    private String importNo;
    /** 发动机号 */
    private String engineNo;
    /** 车辆识别代号/车架号码 */
    private String chassisNo;
    /** 吨位 */
    private String vehicleWeight;
    /** 限乘人数 */
    private String vehicleCapacity;
    /** 完税凭证号码 */
    private String taxationVoucher;
    /** 车辆类型 */
    private String vehicleType;
    /** 生产企业名称 */
    private String manufacturer;
    /** 机动车uuid */
    private String vehicleUuid;
    /** 商检单号 */
    private String businessNo;

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public String getOrigin() {
        return origin;
    }

    public void setOrigin(String origin) {
        this.origin = origin;
    }

    public String getComplianceNo() {
        return complianceNo;
    }

    public void setComplianceNo(String complianceNo) {
        this.complianceNo = complianceNo;
    }

    public String getImportNo() {
        return importNo;
    }

    public void setImportNo(String importNo) {
        this.importNo = importNo;
    }

    public String getEngineNo() {
        return engineNo;
    }

    public void setEngineNo(String engineNo) {
        this.engineNo = engineNo;
    }

    /**
     * The chassis number comes back in the reply as well as in the request, so a caller can match
     * a reply to the chassis number it asked for.
     */
    public String getChassisNo() {
        return chassisNo;
    }

    public void setChassisNo(String chassisNo) {
        this.chassisNo = chassisNo;
    }

    /**
     * Weight and capacity are text, so a value such as a decimal tonnage keeps its original form.
     * Parse it before any comparison or sum.
     */
    public String getVehicleWeight() {
        return vehicleWeight;
    }

    public void setVehicleWeight(String vehicleWeight) {
        this.vehicleWeight = vehicleWeight;
    }

    public String getVehicleCapacity() {
        return vehicleCapacity;
    }

    public void setVehicleCapacity(String vehicleCapacity) {
        this.vehicleCapacity = vehicleCapacity;
    }

    public String getTaxationVoucher() {
        return taxationVoucher;
    }

    public void setTaxationVoucher(String taxationVoucher) {
        this.taxationVoucher = taxationVoucher;
    }

    public String getVehicleType() {
        return vehicleType;
    }

    public void setVehicleType(String vehicleType) {
        this.vehicleType = vehicleType;
    }

    public String getManufacturer() {
        return manufacturer;
    }

    public void setManufacturer(String manufacturer) {
        this.manufacturer = manufacturer;
    }

    /**
     * vehicleUuid is a plain string; nothing here checks its format or uniqueness.
     */
    public String getVehicleUuid() {
        return vehicleUuid;
    }

    public void setVehicleUuid(String vehicleUuid) {
        this.vehicleUuid = vehicleUuid;
    }

    public String getBusinessNo() {
        return businessNo;
    }

    public void setBusinessNo(String businessNo) {
        this.businessNo = businessNo;
    }
}
