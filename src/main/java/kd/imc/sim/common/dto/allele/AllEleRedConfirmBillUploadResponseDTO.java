/*
 * Holds the reply to a red-confirmation-bill application: the uuid, the bill number, the status
 * and the entry date, all kept as strings.
 */
package kd.imc.sim.common.dto.allele;

/**
 * 数电红字确认单申请的应答：税局确认单uuid、确认单编号、确认状态、录入日期
 */
public class AllEleRedConfirmBillUploadResponseDTO {

    private String govRedConfirmBillUuid;
    private String redConfirmBillNo;
    /**
     * The status is stored exactly as received; no allowed values are enforced here.
     */
    private String redConfirmBillStatus;
    /**
     * The entry date stays a string; no format is parsed or checked here.
     */
    private String redConfirmEnterDate;

    public String getGovRedConfirmBillUuid() {
        return govRedConfirmBillUuid;
    }

    public void setGovRedConfirmBillUuid(String govRedConfirmBillUuid) {
        this.govRedConfirmBillUuid = govRedConfirmBillUuid;
    }

    public String getRedConfirmBillNo() {
        return redConfirmBillNo;
    }

    public void setRedConfirmBillNo(String redConfirmBillNo) {
        this.redConfirmBillNo = redConfirmBillNo;
    }

    public String getRedConfirmBillStatus() {
        return redConfirmBillStatus;
    }

    public void setRedConfirmBillStatus(String redConfirmBillStatus) {
        this.redConfirmBillStatus = redConfirmBillStatus;
    }

    public String getRedConfirmEnterDate() {
        return redConfirmEnterDate;
    }

    public void setRedConfirmEnterDate(String redConfirmEnterDate) {
        this.redConfirmEnterDate = redConfirmEnterDate;
    }
}
