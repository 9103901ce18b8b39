/*
 * Result bean of one customs-declaration collection run: an error code and message, plus counts of
 * declarations added, updated and failed.
 */
package kd.imc.sim.common.dto.bgd.response;

/**
 * 报关单采集结果：新增、更新、失败的报关单数
 */
public class BgdCollectResponse {

    private String errorCode;
    private String errorMsg;
    /**
     * The three counts are primitive ints, so they read 0 until set and can never be null; the
     * setters store any value, negative included, unchecked.
     */
    private int newBgdNums;
    private int updateNums;
    private int failedBgdNums;

    public String getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public void setErrorMsg(String errorMsg) {
        this.errorMsg = errorMsg;
    }

    public int getNewBgdNums() {
        return newBgdNums;
    }

    public void setNewBgdNums(int newBgdNums) {
        this.newBgdNums = newBgdNums;
    }

    public int getUpdateNums() {
        return updateNums;
    }

    public void setUpdateNums(int updateNums) {
        this.updateNums = updateNums;
    }

    public int getFailedBgdNums() {
        return failedBgdNums;
    }

    public void setFailedBgdNums(int failedBgdNums) {
        this.failedBgdNums = failedBgdNums;
    }
}
