package kd.imc.sim.formplugin.bill.originalbill.workbench.task;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.imc.sim.common.dto.minusbill.MinusBillMatchConfig;

/**
 * 负数单据自动匹配蓝票
 */
public class AutoBillMatchTask {

    /**
     * 匹配配置（bdm_match_ori_inv_setting，红冲规则 bdm_match_redconfirm 同样）：matchstandard 1金额基准、2数量基准，
     * headfield、itemfield 为须一致的表头、明细字段（多选，",a,b,"）
     */
    public static MinusBillMatchConfig buildMatchConfigByDynamicObject(DynamicObject setting) {
        return new MinusBillMatchConfig((Long) setting.getPkValue(), !"2".equals(setting.getString("matchstandard")),
                fields(setting.getString("headfield")), fields(setting.getString("itemfield")));
    }

    private static List<String> fields(String multiValue) {
        return Arrays.stream(multiValue.split(",")).map(String::trim).filter(s -> !s.isEmpty()).collect(Collectors.toList());
    }
}
