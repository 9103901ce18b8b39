/*
 * Lists the seat classes for each passenger transport and looks them up by the transport's Chinese
 * name.
 */
package kd.imc.sim.common.enums;

import java.util.ArrayList;
import java.util.List;

/**
 * 旅客运输服务的座位等级（飞机、火车、船舶）
 */
public enum SeatClassTypeEnum {
    FIRST("飞机", "头等舱"), BUSINESS("飞机", "公务舱"), ECONOMY("飞机", "经济舱"),
    FIRST_SEAT("火车", "一等座"), SECOND_SEAT("火车", "二等座"), SOFT("火车", "软席"), HARD("火车", "硬席"),
    SHIP_FIRST("船舶", "一等舱"), SHIP_SECOND("船舶", "二等舱"), SHIP_THIRD("船舶", "三等舱");

    private final String transport;
    private final String seatClass;

    SeatClassTypeEnum(String transport, String seatClass) {
        this.transport = transport;
        this.seatClass = seatClass;
    }

    /**
     * 交通工具类型可选的座位等级
     */
    public static List<String> getSeatClassNameByDesc(String transportDesc) {
        // Scans every constant in declaration order, so a match returns its classes in that order.
        List<String> seats = new ArrayList<>();
        for (SeatClassTypeEnum value : values()) {
            // Exact match on the transport name: 火车 gives 一等座, 二等座, 软席, 硬席, while 出租车, any unknown
            // name or null gives an empty list, never null.
            if (value.transport.equals(transportDesc)) {
                seats.add(value.seatClass);
            }
        }
        return seats;
    }
}
