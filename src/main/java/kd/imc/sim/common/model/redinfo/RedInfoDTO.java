/*
 * Holds the device number, tied by the annotation to the field jqbh, and exposes it only through a
 * getter.
 */
package kd.imc.sim.common.model.redinfo;

import kd.ismc.dim.common.constant.BeanFieldAnnotation;

/**
 * 开票页面上的红字信息表
 */
public class RedInfoDTO {

    /** 开票设备编号 */
    @BeanFieldAnnotation(dynamicFiled = "jqbh")
    private String jqbh;

    public String getJqbh() {
        return jqbh;
    }
}
