/*
 * Answers whether a tax number's issuing or receiving channel is one of the LQPT channel codes, by
 * testing whether a matching enterprise record exists. Both public checks share one query that
 * differs only in the channel field it filters.
 */
package kd.imc.bdm.common.helper;

import org.apache.commons.lang3.StringUtils;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.bdm.common.constant.table.EnterPriseBaseInfoConstant;

/**
 * 企业信息(bdm_enterprise_baseinfo，number为税号)：销项开票渠道issuechannel、进项渠道inputchannel
 */
public final class EnterpriseHelper {

    private EnterpriseHelper() {
    }

    /**
     * 税号的开票渠道是否乐企
     */
    public static boolean isLqptChannel(String taxNo) {
        return isLqpt(taxNo, "issuechannel");
    }

    /**
     * 税号的进项（收票）渠道是否乐企
     */
    public static boolean isInputLqptChannel(String taxNo) {
        return isLqpt(taxNo, "inputchannel");
    }

    private static boolean isLqpt(String taxNo, String channelField) {
        if (StringUtils.isBlank(taxNo)) {
            // A blank tax number gives false without running a query.
            return false;
        }
        return QueryServiceHelper.exists("bdm_enterprise_baseinfo", new QFilter("number", "=", taxNo)
                .and(channelField, "in", EnterPriseBaseInfoConstant.LQPT_CHANNEL).toArray());
    }
}
