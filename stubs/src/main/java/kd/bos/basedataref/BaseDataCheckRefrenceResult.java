// Stand-in for the host platform's API: the outcome of a reference check for one id.
package kd.bos.basedataref;

public class BaseDataCheckRefrenceResult {

    private final BaseDataRefenceKey refenceKey;

    public BaseDataCheckRefrenceResult(BaseDataRefenceKey refenceKey) {
        this.refenceKey = refenceKey;
    }

    public boolean isRefence() {
        return refenceKey != null;
    }

    public BaseDataRefenceKey getRefenceKey() {
        return refenceKey;
    }
}
