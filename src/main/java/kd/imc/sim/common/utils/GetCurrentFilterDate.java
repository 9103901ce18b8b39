/*
 * Extracts the issue-date range from a list filter value.
 */
package kd.imc.sim.common.utils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.imc.bdm.common.util.DateUtils;

/**
 * 列表当前的开票日期过滤
 */
public final class GetCurrentFilterDate {

    /**
     * Matches only the yyyy-MM-dd shape; month and day ranges are not checked here.
     */
    private static final Pattern DAY = Pattern.compile("\\d{4}-\\d{2}-\\d{2}");

    private GetCurrentFilterDate() {
    }

    /**
     * 过滤值中的日期（一个日期或一个范围）：首个为开始日期，末个为结束日期；没有日期时为null
     */
    public static Map<String, Date> dealBillListCurrentFilterDate(Object searchDate) {
        List<String> days = new ArrayList<>(2);
        // Works on the value's toString, so any object whose text contains dates is accepted; null
        // gives no match.
        Matcher matcher = DAY.matcher(searchDate == null ? "" : searchDate.toString());
        while (matcher.find()) {
            days.add(matcher.group());
        }
        if (days.isEmpty()) {
            // Callers must handle null when the value holds no date.
            return null;
        }
        Map<String, Date> range = new HashMap<>(2);
        range.put("startDate", DateUtils.stringToDate(days.get(0)));
        // A single date becomes both start and end; with more than two dates, the middle ones are
        // ignored.
        range.put("endDate", DateUtils.stringToDate(days.get(days.size() - 1)));
        return range;
    }
}
