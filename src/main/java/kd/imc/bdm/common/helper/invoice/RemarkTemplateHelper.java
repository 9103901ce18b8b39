package kd.imc.bdm.common.helper.invoice;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;

/**
 * 发票备注模板
 */
public final class RemarkTemplateHelper {

    private RemarkTemplateHelper() {
    }

    /**
     * 按红字信息表开具的红字专票的备注：开具红字增值税专用发票信息表编号XXXXXXXXXXXXXXXX
     */
    public static String generateRedInfoRemark(DynamicObject redInfo) {
        return String.format(ResManager.loadKDString("开具红字增值税专用发票信息表编号%s", "RemarkTemplateHelper_0", "imc-bdm-common",
                new Object[0]), redInfo.getString("infocode"));
    }
}
