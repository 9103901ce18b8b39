/*
 * Holds what the tax login page returns when it closes: the custom parameters it was opened with,
 * keyed as passed in, and the login result carrying the seller tax number.
 */
package kd.imc.bdm.common.dto.allele;

import java.util.Map;

/**
 * 税局账号登录页(bdm_tax_login)关闭时返回的结果：登录结果及打开登录页时带入的参数
 */
public class AllEleTaxPlatformResponseDTO {

    private Map<String, Object> customParams;
    private LoginResult response;

    /**
     * customParams values are typed Object, so callers must cast each one back to the type they
     * put in.
     */
    public Map<String, Object> getCustomParams() {
        return customParams;
    }

    public void setCustomParams(Map<String, Object> customParams) {
        this.customParams = customParams;
    }

    public LoginResult getResponse() {
        return response;
    }

    public void setResponse(LoginResult response) {
        this.response = response;
    }

    /**
     * 登录结果
     */
    public static class LoginResult {
        /** 登录的销方税号 */
        private String taxNo;

        public String getTaxNo() {
            return taxNo;
        }

        public void setTaxNo(String taxNo) {
            this.taxNo = taxNo;
        }
    }
}
