/*
 * Joins query field names with commas, so "id" and "name" give "id,name".
 */
package kd.imc.bdm.common.util;

/**
 * 查询字段的拼接
 */
public final class DBUtils {

    private DBUtils() {
    }

    /**
     * 查询字段列表，逗号分隔
     */
    public static String getQueryFields(String... fields) {
        return String.join(",", fields);
    }
}
