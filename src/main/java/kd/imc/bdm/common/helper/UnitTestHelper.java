/*
 * Reports whether the JVM system property imc.unittest is set to true.
 */
package kd.imc.bdm.common.helper;

/**
 * 是否在单元测试环境中运行：由系统属性imc.unittest=true开启，测试时跳过依赖设备或人工操作的步骤
 */
public final class UnitTestHelper {

    private UnitTestHelper() {
    }

    public static boolean isUnitTest() {
        // A missing property or any value other than true, ignoring case, gives false.
        return Boolean.getBoolean("imc.unittest");
    }
}
