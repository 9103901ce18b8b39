package kd.imc.bdm.common.constant;

import java.util.Map;

import com.google.common.collect.ImmutableMap;

/**
 * 税控设备类型
 */
public final class EquipmentType {

    /** 领优税控服务器 */
    private static final String LY_SERVER = "9";

    /** 设备类型代码 -> 名称 */
    public static final Map<String, String> EQUIPMENT_MAP = ImmutableMap.<String, String>builder()
            .put("0", "税务UKey")
            .put("1", "税控盘")
            .put("2", "金税盘")
            .put("3", "税控虚拟UKey")
            .put("8", "百望云服务器")
            .put(LY_SERVER, "领优服务器")
            .put("199", "数电RPA")
            .build();

    private EquipmentType() {
    }

    /**
     * 设备类型名称，未知类型为空串
     */
    public static String getNameByCode(String code) {
        String name = code == null ? null : EQUIPMENT_MAP.get(code);
        return name == null ? "" : name;
    }

    /**
     * 是否领优税控服务器
     */
    public static boolean isLyServer(String equipmentType) {
        return LY_SERVER.equals(equipmentType);
    }
}
