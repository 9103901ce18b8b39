/*
 * Issue channel values of enterprise info that count as this channel, held in a singleton list
 * that cannot be changed and holds only "lqpt".
 */
package kd.imc.bdm.common.constant.table;

import java.util.Collections;
import java.util.List;

/**
 * 企业信息(bdm_enterprise_baseinfo)
 */
public final class EnterPriseBaseInfoConstant {

    /** 乐企通道的开票渠道(issuechannel)取值 */
    public static final List<String> LQPT_CHANNEL = Collections.singletonList("lqpt");

    private EnterPriseBaseInfoConstant() {
    }
}
