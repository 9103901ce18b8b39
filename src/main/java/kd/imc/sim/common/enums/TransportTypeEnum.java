/*
 * Maps passenger transport types between codes 1 to 8 and their Chinese descriptions, for option
 * lists and conversion.
 */
package kd.imc.sim.common.enums;

import java.util.ArrayList;
import java.util.List;

/**
 * 旅客运输服务的交通工具类型
 */
public enum TransportTypeEnum {
    FLIGHT("1", "飞机"), TRAIN("2", "火车"), COACH("3", "长途汽车"), PUBLIC("4", "公共交通"), TAXI("5", "出租车"), CAR("6", "汽车"),
    SHIP("7", "船舶"), OTHER("8", "其他");

    private final String code;
    private final String desc;

    TransportTypeEnum(String code, String desc) {
        this.code = code;
        this.desc = desc;
    }

    public String getDesc() {
        return desc;
    }

    public static List<String> getTransportDescList() {
        List<String> descs = new ArrayList<>();
        // The list follows declaration order, so 飞机 comes first and 其他 last.
        for (TransportTypeEnum value : values()) {
            descs.add(value.desc);
        }
        return descs;
    }

    public static String getCodeByDesc(String desc) {
        for (TransportTypeEnum value : values()) {
            // Exact, case-sensitive match on the description; for example 出租车 returns code 5.
            if (value.desc.equals(desc)) {
                return value.code;
            }
        }
        // A miss returns the argument itself, not null: 地铁 returns 地铁, and only a null argument
        // returns null.
        return desc;
    }
}
