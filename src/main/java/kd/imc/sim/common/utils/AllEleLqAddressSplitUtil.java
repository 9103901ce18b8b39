/*
 * Splits a region name into province and city using two anchored patterns. The city pattern runs
 * on the text that follows the province match.
 */
package kd.imc.sim.common.utils;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

/**
 * 乐企接口的地址拆分：把行政区划名称拆成省（province）、市（city）
 */
public final class AllEleLqAddressSplitUtil {

    /**
     * Group 3 is set only for the four municipalities, whose trailing 市 is optional.
     */
    private static final Pattern PROVINCE = Pattern.compile("^(.+?(省|自治区|特别行政区)|(北京|上海|天津|重庆)市?)");
    private static final Pattern CITY = Pattern.compile("^(.+?(自治州|地区|盟|市))");

    private AllEleLqAddressSplitUtil() {
    }

    /**
     * 直辖市的省、市同名；认不出省份时整段作省份
     */
    public static Map<String, String> split(String address) {
        Map<String, String> result = new HashMap<>(2);
        // The literal text "null" is treated like blank input.
        if (StringUtils.isBlank(address) || "null".equals(address)) {
            result.put("province", "");
            result.put("city", "");
            return result;
        }
        // Whitespace, slashes, hyphens and both kinds of comma are removed before matching.
        String rest = address.trim().replaceAll("[\\s/\\-,，]", "");
        Matcher province = PROVINCE.matcher(rest);
        if (!province.find()) {
            result.put("province", rest);
            result.put("city", "");
            return result;
        }
        String provinceName = province.group(1);
        // For a municipality the suffix is normalised, so input with or without 市 gives the same
        // name for both keys.
        if (province.group(3) != null) {
            provinceName = province.group(3) + "市";
            result.put("province", provinceName);
            result.put("city", provinceName);
            return result;
        }
        result.put("province", provinceName);
        // Lazy matching stops at the first suffix: for X省Y市Z区 the province is X省 and the city Y市.
        Matcher city = CITY.matcher(rest.substring(province.end()));
        result.put("city", city.find() ? city.group(1) : "");
        return result;
    }
}
