/*
 * While validators are added, sets the ignorerefentityids option to bd_lotcoderule_maxserial. At
 * the end of the transaction, deletes every bd_lotcoderule_maxserial row whose lotcoderule is one
 * of the processed records' ids.
 */
package kd.bd.sbd.opplugin;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

/**
 * <pre>
 * 批号编码规则删除插件
 * </pre>
 */
public class LotCodeRuleDeleteOp extends AbstractOperationServicePlugIn {
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        this.getOption().setVariableValue("ignorerefentityids", "bd_lotcoderule_maxserial");
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        // 收集被删除规则的id
        DynamicObject[] dataEntities = e.getDataEntities();
        // The capacity equals the record count, and ids are collected as stored, without
        // conversion.
        List<Object> ids = new ArrayList<>(dataEntities.length);
        for (DynamicObject dd : dataEntities) {
            ids.add(dd.get("id"));
        }
        // 批号编码的注册表(最大流水号表)
        QFilter filter = new QFilter("lotcoderule", "in", ids.toArray());
        // One delete with an "in" filter covers the whole batch, rather than one call per rule.
        DeleteServiceHelper.delete("bd_lotcoderule_maxserial", new QFilter[]{filter});
    }
}
