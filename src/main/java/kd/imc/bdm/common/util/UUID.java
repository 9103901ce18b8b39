/*
 * Generates identifiers: a 32-character hex string taken from a random java.util.UUID, and
 * increasing numeric ids from a shared atomic counter, which getBatchNumber turns into timestamped
 * batch numbers.
 */
package kd.imc.bdm.common.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.atomic.AtomicLong;

/**
 * 流水号、批次号
 */
public final class UUID {

    private static final AtomicLong LAST = new AtomicLong();

    private UUID() {
    }

    /**
     * 32位随机串（无连字符）
     */
    public static String randomUUID() {
        return java.util.UUID.randomUUID().toString().replace("-", "");
    }

    /**
     * 递增的唯一数字串（毫秒时间乘1000，同一毫秒内顺延）
     */
    public static String next() {
        long now = System.currentTimeMillis() * 1000;
        // Each call returns the larger of the previous value plus one and the current millis times
        // 1000, so values strictly increase across threads in this JVM, even within one
        // millisecond.
        return String.valueOf(LAST.updateAndGet(last -> Math.max(last + 1, now)));
    }

    /**
     * 批次号：yyyyMMddHHmmss加6位序号，唯一且递增
     */
    public static String getBatchNumber() {
        String id = next();
        String time = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date(Long.parseLong(id) / 1000));
        return time + id.substring(id.length() - 6);
    }
}
