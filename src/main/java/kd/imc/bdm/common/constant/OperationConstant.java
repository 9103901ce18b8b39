/*
 * Builds one readable failure message from an operation result, falling back to a default text
 * when the result carries no message.
 */
package kd.imc.bdm.common.constant;

import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;

import org.apache.commons.lang3.StringUtils;

/**
 * 操作结果的处理
 */
public final class OperationConstant {

    private OperationConstant() {
    }

    /**
     * 操作失败的原因：各校验器与插件的错误信息（去重，分号隔开）；没有错误信息时为“操作失败”
     */
    public static String getErrorMsg(OperationResult operationResult) {
        // The default text "操作失败" is localized through the imc-bdm-common bundle.
        return getErrorMsg(operationResult, ResManager.loadKDString("操作失败", "OperationConstant_0", "imc-bdm-common", new Object[0]));
    }

    /**
     * @param defaultMsg 没有错误信息时返回的内容
     */
    public static String getErrorMsg(OperationResult operationResult, String defaultMsg) {
        if (operationResult == null) {
            return defaultMsg;
        }
        // LinkedHashSet keeps messages in first-seen order and drops repeats. For example, two
        // validators reporting "A" and one reporting "B" yield "A；B".
        Set<String> messages = new LinkedHashSet<>();
        for (IOperateInfo info : operationResult.getAllErrorOrValidateInfo()) {
            if (StringUtils.isNotBlank(info.getMessage())) {
                messages.add(info.getMessage());
            }
        }
        // With no validator or plugin messages, the result's own message is used; the default is
        // returned only when that message is blank too.
        if (messages.isEmpty()) {
            String message = operationResult.getMessage();
            return StringUtils.isBlank(message) ? defaultMsg : message;
        }
        // Joined with a full-width semicolon, with no trailing separator.
        return String.join("；", messages);
    }
}
