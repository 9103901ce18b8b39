/*
 * Splits combined address-and-phone or bank-and-account text into a pair by peeling off the
 * trailing numeric run.
 */
package kd.imc.bdm.common.helper;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

/**
 * 拆分票面上合在一起的“地址 电话”“开户行 账号”：末尾的号码为电话（账号），其前为地址（开户行）
 */
public final class AddressSplitHelper {

    /**
     * The lazy first group and the optional whitespace leave the trailing digit-led run of digits
     * and hyphens to group 2. For example, "Road 8 010-6677" splits into "Road 8" and "010-6677".
     */
    private static final Pattern TEL = Pattern.compile("^(.*?)[\\s]*([0-9][0-9-]*)$");
    private static final Pattern ACCOUNT = Pattern.compile("^(.*?)[\\s]*([0-9]+)$");

    private AddressSplitHelper() {
    }

    public static Pair<String, String> splitAddressAndTel(String addressAndTel) {
        return split(TEL, addressAndTel);
    }

    public static Pair<String, String> splitBankAndName(String bankAndAccount) {
        return split(ACCOUNT, bankAndAccount);
    }

    private static Pair<String, String> split(Pattern pattern, String text) {
        String value = StringUtils.trimToEmpty(text);
        Matcher matcher = pattern.matcher(value);
        // Text without a trailing number, and null, yield the trimmed text and an empty second
        // part.
        return matcher.matches() ? Pair.of(matcher.group(1), matcher.group(2)) : Pair.of(value, "");
    }
}
