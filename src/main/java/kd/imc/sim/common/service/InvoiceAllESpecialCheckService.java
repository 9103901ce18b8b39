/*
 * Holds the value set and the address check used when validating fully digital special business
 * details.
 */
package kd.imc.sim.common.service;

import java.util.Set;

import com.google.common.collect.ImmutableSet;

import org.apache.commons.lang3.StringUtils;

/**
 * 数电特定业务信息的校验
 */
public final class InvoiceAllESpecialCheckService {

    /** 货物运输服务的运输工具种类 */
    public static final Set<String> transportTypeSet = ImmutableSet.of("铁路运输", "公路运输", "水路运输", "航空运输", "管道运输", "其他运输工具");

    /**
     * Keywords are matched as substrings, so one keyword anywhere in the text is enough.
     */
    private static final String[] ADDRESS_KEYWORDS = {"街", "路", "村", "乡", "镇", "道", "巷", "号"};

    private InvoiceAllESpecialCheckService() {
    }

    /**
     * 不动产详细地址须含“街、路、村、乡、镇、道、巷、号”之一
     */
    public static boolean checkDetailAddress(String detailAddress) {
        // A null or empty address contains no keyword and returns false.
        return StringUtils.containsAny(detailAddress, ADDRESS_KEYWORDS);
    }
}
