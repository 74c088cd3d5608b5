/*
 * Wraps one platform ErrorCode in a final field. The field is set in the constructor and read
 * through getErrorCode.
 */
package kd.bd.sbd.errorcode;

import kd.bos.exception.ErrorCode;

/**
 * <p>供应链错误信息，包装平台错误码</p>
 */
public class ScmErrorCode {

    private final ErrorCode errorCode;

    public ScmErrorCode(ErrorCode errorCode) {
        this.errorCode = errorCode;
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }
}
