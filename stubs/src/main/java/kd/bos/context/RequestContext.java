// Stand-in for the host platform's API: the current user and the orgs it may use, set by the console script or a test.
package kd.bos.context;

import java.util.ArrayList;
import java.util.List;

public class RequestContext {

    private static final RequestContext CURRENT = new RequestContext();
    private String userId = "";
    private final List<Long> permOrgs = new ArrayList<>();

    public static RequestContext get() {
        return CURRENT;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public long getCurrUserId() {
        return userId == null || userId.isEmpty() ? 0L : Long.parseLong(userId);
    }

    /** The orgs the current user has permission on. */
    public List<Long> getPermOrgs() {
        return permOrgs;
    }
}
