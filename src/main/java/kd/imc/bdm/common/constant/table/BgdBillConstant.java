/*
 * Source codes of customs declaration bills; only code "1", collection from the electronic port,
 * is defined.
 */
package kd.imc.bdm.common.constant.table;

/**
 * 报关单(sim_declaration_bill)
 */
public final class BgdBillConstant {

    private BgdBillConstant() {
    }

    /**
     * 报关单来源
     */
    public static final class BgdSource {
        /** 许诺：从电子口岸采集 */
        public static final String XU_NUO = "1";

        private BgdSource() {
        }
    }
}
