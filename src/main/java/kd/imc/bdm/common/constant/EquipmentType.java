/*
 * Maps device type codes to display names and recognizes the server codes "9", "10" and "11". Both
 * lookups use immutable Guava collections built once when the class loads.
 */
package kd.imc.bdm.common.constant;

import java.util.Map;
import java.util.Set;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

/**
 * 税控设备类型
 */
public final class EquipmentType {

    /** 领优税控服务器 */
    private static final Set<String> LY_SERVERS = ImmutableSet.of("9", "10", "11");

    /** 设备类型代码 -> 名称 */
    public static final Map<String, String> EQUIPMENT_MAP = ImmutableMap.<String, String>builder()
            .put("0", "税务UKey")
            .put("1", "税控盘")
            .put("2", "金税盘")
            .put("3", "税控虚拟UKey")
            .put("4", "托管（主机模式）设备")
            .put("5", "托管（主机模式）设备")
            .put("6", "托管（主机模式）设备")
            .put("7", "托管（主机模式）设备")
            .put("8", "百望云服务器")
            .put("9", "领优服务器")
            .put("10", "领优服务器")
            .put("11", "领优服务器")
            .put("199", "数电RPA")
            .build();

    private EquipmentType() {
    }

    /**
     * 设备类型名称，未知类型为空串
     */
    public static String getNameByCode(String code) {
        // A null code skips the map lookup; a null code and an unmapped code such as "12" both end
        // up as the empty string.
        String name = code == null ? null : EQUIPMENT_MAP.get(code);
        return name == null ? "" : name;
    }

    /**
     * 是否领优税控服务器
     */
    public static boolean isLyServer(String equipmentType) {
        // Exact string match, so "09" or " 9" is not recognized.
        return LY_SERVERS.contains(equipmentType);
    }
}
