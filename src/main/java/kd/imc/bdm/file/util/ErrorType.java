/*
 * Two error constants, each carrying fixed description text exposed through getDescription; the
 * constant name is the only code.
 */
package kd.imc.bdm.file.util;

/**
 * 文件（发票数据）处理的错误类型
 */
public enum ErrorType {

    USER_ERROR_A0160("未查询到发票数据"),

    USER_ERROR_A0507("任务已被用户终止");

    private final String description;

    ErrorType(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }
}
