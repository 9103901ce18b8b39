package kd.imc.sim.common.helper.issueinvoice;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * 单价的位数：税控发票最多16位（含小数点）、小数最多8位；数电发票最多25位、小数最多13位
 */
public final class PriceHelper {

    private static final int ALL_E_MAX_LENGTH = 25;
    private static final int ALL_E_MAX_SCALE = 13;

    private PriceHelper() {
    }

    /**
     * 由金额和数量计算单价；数量为空或0时为null
     *
     * @param isAllEle 是否数电发票（含数电纸票）
     */
    public static BigDecimal calcPriceOrNum(BigDecimal amount, BigDecimal num, boolean isAllEle) {
        if (amount == null || num == null || num.compareTo(BigDecimal.ZERO) == 0) {
            return null;
        }
        int maxScale = isAllEle ? ALL_E_MAX_SCALE : UnitPriceHelper.MAX_SCALE;
        int maxLength = isAllEle ? ALL_E_MAX_LENGTH : UnitPriceHelper.MAX_LENGTH;
        return UnitPriceHelper.fit(amount.divide(num, maxScale, RoundingMode.HALF_UP), "单价", maxLength, maxScale);
    }
}
