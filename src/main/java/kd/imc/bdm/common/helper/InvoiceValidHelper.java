/*
 * Validates buyer contact fields that may hold several emails or mobile numbers. Each method
 * throws a MsgException that names the first bad entry, and it accepts blank input without
 * checking anything.
 */
package kd.imc.bdm.common.helper;

import org.apache.commons.lang3.StringUtils;

import kd.bos.dataentity.resource.ResManager;
import kd.imc.bdm.common.message.exception.MsgException;
import kd.imc.bdm.common.util.RegexUtil;

/**
 * 开票信息校验
 */
public final class InvoiceValidHelper {

    private InvoiceValidHelper() {
    }

    /**
     * 购买方邮箱可填多个，以英文逗号或分号分隔，每个须为邮箱格式
     */
    public static void checkMultiEmail(String emails) {
        if (StringUtils.isBlank(emails)) {
            return;
        }
        for (String email : emails.split("[,;]")) {
            if (!RegexUtil.isEmail(email.trim())) {
                throw new MsgException(String.format(ResManager.loadKDString("购买方邮箱%s格式不正确", "InvoiceValidHelper_0",
                        "imc-bdm-common", new Object[0]), email.trim()));
            }
        }
    }

    /**
     * 购买方手机号可填多个，以英文逗号或分号分隔，每个须为11位手机号
     */
    public static void checkMultiMobile(String mobiles) {
        if (StringUtils.isBlank(mobiles)) {
            return;
        }
        for (String mobile : mobiles.split("[,;]")) {
            // Each entry must be exactly eleven digits, starting with 1 and then a digit from 3 to
            // 9. For example, 13800138000 passes and 12800138000 fails. An empty entry from ",,"
            // also fails.
            if (!mobile.trim().matches("1[3-9]\\d{9}")) {
                throw new MsgException(String.format(ResManager.loadKDString("购买方手机号%s格式不正确", "InvoiceValidHelper_1",
                        "imc-bdm-common", new Object[0]), mobile.trim()));
            }
        }
    }
}
