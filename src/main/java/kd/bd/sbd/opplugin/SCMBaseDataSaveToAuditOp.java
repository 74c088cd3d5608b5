/*
 * Marks base data as audited in the same transaction as its save, by setting status to C when the
 * transaction begins. onPreparePropertys makes sure the status field is loaded so this write is
 * kept.
 */
package kd.bd.sbd.opplugin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;

/**
 * description:  保存后直接提交审核
 */
public class SCMBaseDataSaveToAuditOp extends AbstractOperationServicePlugIn {

    /**
     * 事务开始时将数据状态置为已审核
     * @param e 操作事务参数，包含了单据编号，关联的数据包等信息
     */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        DynamicObject[] dos = e.getDataEntities();
        for (DynamicObject d : dos) {
            // Every entity is set, including ones whose status is already C.
            d.set("status", "C");
        }
    }

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        e.getFieldKeys().add("status");
    }
}
