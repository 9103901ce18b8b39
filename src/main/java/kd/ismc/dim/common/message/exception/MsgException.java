/*
 * Unchecked, so message failures propagate without throws clauses.
 */
package kd.ismc.dim.common.message.exception;

/**
 * 报文处理中的业务异常
 */
public class MsgException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public MsgException(String message) {
        super(message);
    }
}
