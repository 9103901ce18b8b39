/*
 * Carries the motor-vehicle invoice code and number read from the tax disk info data segment. Both
 * stay null until set.
 */
package kd.imc.bdm.common.dto;

/**
 * 税控盘信息（组件 GETTAXDISKINFO 的数据段）：机动车发票的下一张发票代码、号码
 */
public class MoudleDataDTO {

    private String jdcfpdm;
    private String jdcfphm;

    public String getJdcfpdm() {
        return jdcfpdm;
    }

    public void setJdcfpdm(String jdcfpdm) {
        this.jdcfpdm = jdcfpdm;
    }

    public String getJdcfphm() {
        return jdcfphm;
    }

    public void setJdcfphm(String jdcfphm) {
        this.jdcfphm = jdcfphm;
    }
}
