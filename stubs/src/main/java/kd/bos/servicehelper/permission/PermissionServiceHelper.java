// Stand-in for the host platform's API: permitted orgs; the current user's come from RequestContext (no sign-in here).
package kd.bos.servicehelper.permission;

import java.util.ArrayList;

import kd.bos.context.RequestContext;
import kd.bos.permission.api.HasPermOrgResult;

public class PermissionServiceHelper {

    /** The orgs the user may use for the entity's permission item: the current user's permitted orgs, none for another user. */
    public static HasPermOrgResult getAllPermOrgs(long userId, String viewType, String appId, String entityNum, String permItemId, boolean includeSub) {
        return new HasPermOrgResult(userId == RequestContext.get().getCurrUserId() ? RequestContext.get().getPermOrgs() : new ArrayList<>());
    }
}
