/*
 * Syncs the available state of purchase groups after an operator group is enabled, disabled or
 * deleted, once the operation transaction has committed. onPreparePropertys loads the fields that
 * the sync utility reads. afterExecuteOperationTransaction then picks a path: enable and delete
 * hand all entities to the filtering utility, while disable first collects the ids of groups of
 * type CGZ and passes only those.
 */
package kd.bd.sbd.opplugin;

import java.util.ArrayList;
import java.util.List;

import kd.bd.sbd.utils.GroupSynPurStateUtil;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;

public class OperatorGroupSynEnableOp extends AbstractOperationServicePlugIn {

    /**
     * 重载此方法可在操作事务提交后执行的代码
     *
     * @param e 操作事务参数，包含了单据编号，关联的数据包等信息
     */
    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        String key = e.getOperationKey();
        // 对接同步采购组上的可用状态
        if(!"enable".equals(key) && !"disable".equals(key) && !"delete".equals(key)) {
            return;
        }
        DynamicObject[] entities = e.getDataEntities();
        // 只针对采购组进行处理
        List<Long> groups = new ArrayList<>(entities.length);
        for (DynamicObject grp : entities) {
            if("CGZ".equals(grp.getString("operatorgrouptype"))) {
                // Primary keys are parsed as long from their string form, so a key that is not
                // numeric throws NumberFormatException.
                groups.add(Long.parseLong(grp.getPkValue().toString()));
            }
        }
        // Only enable maps to "1"; disable and delete both send "0", so the purchase group of a
        // deleted operator group is set unavailable.
        String enable = "enable".equals(key) ? "1" : "0";
        if("1".equals(enable) || "delete".equals(key)) {
            // 启用时传入全部数据，由工具类过滤；删除后作业组已查不到，也按传入数据找采购组
            GroupSynPurStateUtil.synPurGroupStateFilter(entities, "", enable);
        }else {
            // 禁用时只同步采购组
            GroupSynPurStateUtil.synPurGroupState(groups, "", enable);
        }
    }

    /**
     * 重载该方法可实现负责数据包的准备
     *
     * @param e 事件参数，包含参与操作的数据实体属性信息
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // The fields added here must be loaded for the sync utility, which reads group type,
        // entries, operators, numbers and create orgs.
        super.onPreparePropertys(e);
        List<String> keys = e.getFieldKeys();
        // These keys must match the fields the sync utility reads, or it sees unloaded values.
        keys.add("operatorgrouptype");
        keys.add("entryentity");
        keys.add("invalid");
        keys.add("operator");
        keys.add("number");
        keys.add("createorg");
    }
}
