/*
 * Maps an ErrorType to an ScmErrorCode that holds a platform ErrorCode and a localized message
 * template.
 */
package kd.bd.sbd.errorcode;

import kd.bd.sbd.enums.ErrorType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;

/**
 * <p>供应链基础资料错误码</p>
 */
public class SbdBaseErrorCode {

    /**
     * 取错误类型的错误信息，提示模板含一个%s
     */
    public ScmErrorCode getErrorInfo(ErrorType type) {
        // Only MSG_Same_Operator is mapped; every other type returns null. The template's %s takes
        // the row number.
        if (type == ErrorType.MSG_Same_Operator) {
            return new ScmErrorCode(new ErrorCode("bd.sbd.SameOperator",
                    ResManager.loadKDString("分录第%s行的操作员重复。", "SbdBaseErrorCode_0", "bd-sbd-common")));
        }
        return null;
    }
}
