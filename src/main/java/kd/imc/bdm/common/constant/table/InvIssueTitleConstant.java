/*
 * Field key of the electronic archive setting on invoice titles.
 */
package kd.imc.bdm.common.constant.table;

/**
 * 发票抬头(bdm_invice_title_strate)
 */
public final class InvIssueTitleConstant {

    /** 电子档案设置：0三要素、1全部、2四要素 */
    public static final String ELE_SCHEDULE = "eleschedule";

    private InvIssueTitleConstant() {
    }
}
