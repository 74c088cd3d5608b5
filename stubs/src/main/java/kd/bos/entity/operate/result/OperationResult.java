// Stand-in for the host platform's API: whether an operation succeeded, the ids it did, and every message with its row.
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.entity.validate.ErrorLevel;

public class OperationResult {

    private boolean success;
    private final List<Object> successPkIds = new ArrayList<>();
    private final List<OperateErrorInfo> allErrorInfo = new ArrayList<>();

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public List<Object> getSuccessPkIds() {
        return successPkIds;
    }

    public List<OperateErrorInfo> getAllErrorInfo() {
        return allErrorInfo;
    }

    public String getMessage() {
        return allErrorInfo.stream().map(OperateErrorInfo::toString).collect(Collectors.joining("\n"));
    }

    @Override
    public String toString() {
        return (success ? "success " : "failed ") + successPkIds + (allErrorInfo.isEmpty() ? "" : "\n" + getMessage());
    }

    /** A message of the operation: the row index (-1 for the whole operation), the row's id, the text and level. */
    public static class OperateErrorInfo {

        private final int rowIndex;
        private final Object pkValue;
        private final String message;
        private final ErrorLevel level;

        public OperateErrorInfo(int rowIndex, Object pkValue, String message, ErrorLevel level) {
            this.rowIndex = rowIndex;
            this.pkValue = pkValue;
            this.message = message;
            this.level = level;
        }

        public int getRowIndex() {
            return rowIndex;
        }

        public Object getPkValue() {
            return pkValue;
        }

        public String getMessage() {
            return message;
        }

        @Override
        public String toString() {
            return (rowIndex < 0 ? "" : "row " + (rowIndex + 1) + " (id " + pkValue + "): ") + level + ": " + message;
        }
    }
}
