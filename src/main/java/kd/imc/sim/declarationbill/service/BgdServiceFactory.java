/*
 * Chooses the collection implementation from the DTO's declaration-source code. Only one source is
 * mapped, and each call returns a new instance.
 */
package kd.imc.sim.declarationbill.service;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.imc.bdm.common.constant.table.BgdBillConstant;
import kd.imc.sim.common.dto.bgd.service.BgdCollectDTO;

/**
 * 按报关单来源取采集服务
 */
public final class BgdServiceFactory {

    private BgdServiceFactory() {
    }

    public static BgdCollectService getCollectService(BgdCollectDTO collectDTO) {
        if (BgdBillConstant.BgdSource.XU_NUO.equals(collectDTO.getBgdSource())) {
            return new XuNuoBgdCollectService();
        }
        // Any other source value, including null, fails with a localized business exception that
        // names the value.
        throw new KDBizException(String.format(ResManager.loadKDString("不支持的报关单来源：%s", "BgdServiceFactory_0",
                "imc-sim-service", new Object[0]), collectDTO.getBgdSource()));
    }
}
