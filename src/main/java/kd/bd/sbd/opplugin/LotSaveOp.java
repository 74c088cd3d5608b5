/*
 * Sets status to "C" on every record when the operation's transaction begins.
 */
package kd.bd.sbd.opplugin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;

/**
 * 批号保存逻辑
 */
public class LotSaveOp extends AbstractOperationServicePlugIn {
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        DynamicObject[] dos = e.getDataEntities();
        // 保存时直接将状态置为 C
        for (DynamicObject d : dos) {
			// Applied unconditionally, so any earlier status value is replaced.
			d.set("status", "C");
        }
    }
}
