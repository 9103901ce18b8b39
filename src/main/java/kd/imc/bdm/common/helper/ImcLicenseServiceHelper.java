/*
 * Returns the SMS quota left for the current organization's seller tax number by delegating to
 * MsgSendAuthHelper.getSmsRemain.
 */
package kd.imc.bdm.common.helper;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDBizException;
import kd.imc.bdm.common.util.TaxUtils;

/**
 * 发票云许可服务
 */
public final class ImcLicenseServiceHelper {

    private ImcLicenseServiceHelper() {
    }

    /**
     * 当前组织的企业剩余的发票短信条数（许可服务查询，未许可时为0）
     */
    public static int getInvoiceMsgAuth() {
        try {
            return MsgSendAuthHelper.getSmsRemain(TaxUtils.getSaleInfoByOrg(RequestContext.get().getOrgId()).getSaleTaxNo());
        } catch (KDBizException e) {
            return 0;
        }
    }
}
