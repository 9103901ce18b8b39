/*
 * Builds a full page URL from the configured mobile cloud address, a path and the configured
 * account id.
 */
package kd.imc.bdm.common.message.util;

import java.util.Map;

import kd.imc.bdm.common.util.ImcConfigUtil;

/**
 * 税务云页面的访问地址（移动云配置的地址与账套）
 */
public class IsmcToken {

    public String getRequestUrl(String path) {
        Map<String, String> config = ImcConfigUtil.getValue("bdm_ismc_config_move");
        String cloudUrl = config.getOrDefault("bdm_ismc_config_move_cloud_url", "");
        // The account id is appended with &, so path must already contain a query string. Missing
        // settings become empty strings rather than failing.
        return (cloudUrl.endsWith("/") ? cloudUrl.substring(0, cloudUrl.length() - 1) : cloudUrl) + path + "&accountId="
                + config.getOrDefault("bdm_ismc_config_move_cloud_accountid", "");
    }
}
