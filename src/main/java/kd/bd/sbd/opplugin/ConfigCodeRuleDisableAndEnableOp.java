/*
 * Stamps code rules with the user and time of a disable or enable operation once its transaction
 * is done, then saves them a second time. onPreparePropertys makes sure the disable and enable
 * user and time fields are loaded. For keys other than disable and enable, the method changes
 * nothing.
 */
package kd.bd.sbd.opplugin;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * <p>
 * 编码规则禁用、启用回填人员、时间
 * </p>
 * 
 * @category 编码规则禁用、启用回填人员、时间
 */

public class ConfigCodeRuleDisableAndEnableOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(final PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        e.getFieldKeys().add("disableuser");
        e.getFieldKeys().add("disabletime");
        e.getFieldKeys().add("enableuser");
        e.getFieldKeys().add("enabletime");
    }

    @Override
    public void afterExecuteOperationTransaction(final AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        final String key = e.getOperationKey();
        final RequestContext rc = RequestContext.get();
        final String userIDStr = rc.getUserId();
        Long userID = null;
        // parseLong throws NumberFormatException on a non-numeric user id; an empty id leaves
        // userID null, and null is written to the user field.
        if (StringUtils.isNotEmpty(userIDStr)) {
            userID = Long.parseLong(userIDStr);
        }

        final DynamicObject[] col = e.getDataEntities();
        // The time is taken once, before the loops, so all entities share one timestamp.
        final Date currDate = new Date();
        final String disable = "disable";
        final String enable = "enable";
        if (disable.equals(key)) {
            for (final DynamicObject dyn : col) {
                dyn.set("disableuser", userID);
                dyn.set("disabletime", currDate);
            }
            // The values are set after the operation's transaction has written the entities, so
            // they need this second save to persist.
            SaveServiceHelper.save(col);
        }
        if (enable.equals(key)) {
            for (final DynamicObject dyn : col) {
                dyn.set("enableuser", userID);
                dyn.set("enabletime", currDate);
            }
            SaveServiceHelper.save(col);
        }
    }

}
