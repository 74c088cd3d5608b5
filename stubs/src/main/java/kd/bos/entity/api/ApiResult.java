// Stand-in for the host platform's API: the result of a service call (success and data).
package kd.bos.entity.api;

public class ApiResult {

    private boolean success;
    private Object data;

    public static ApiResult success(Object data) {
        ApiResult result = new ApiResult();
        result.success = true;
        result.data = data;
        return result;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    @Override
    public String toString() {
        return (success ? "success " : "failed ") + data;
    }
}
