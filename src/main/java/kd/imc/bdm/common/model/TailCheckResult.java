/*
 * Immutable outcome of a rounding-difference check: a pass flag plus a failure description.
 */
package kd.imc.bdm.common.model;

/**
 * 尾差校验结果
 */
public class TailCheckResult {

    private final boolean checkSuccess;
    private final String failDescription;

    /**
     * The description is kept as given, even when checkSuccess is true.
     */
    public TailCheckResult(boolean checkSuccess, String failDescription) {
        this.checkSuccess = checkSuccess;
        this.failDescription = failDescription;
    }

    public boolean isCheckSuccess() {
        return checkSuccess;
    }

    public String getFailDescription() {
        return failDescription;
    }
}
