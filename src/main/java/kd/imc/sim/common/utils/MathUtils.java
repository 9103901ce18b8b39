package kd.imc.sim.common.utils;

import java.math.BigDecimal;

/**
 * 数值工具
 */
public final class MathUtils {

    private MathUtils() {
    }

    /**
     * 为空或等于0
     */
    public static boolean isNullOrZero(BigDecimal value) {
        return value == null || value.compareTo(BigDecimal.ZERO) == 0;
    }
}
