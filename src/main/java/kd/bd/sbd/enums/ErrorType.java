package kd.bd.sbd.enums;

/**
 * <p>错误类型，由SbdBaseErrorCode给出对应的错误码和提示</p>
 */
public enum ErrorType {
    /** 分录中操作员重复 */
    MSG_Same_Operator
}
