/*
 * Registers LotCodeRuleValidator for this operation. The beforeExecuteOperationTransaction
 * override only passes the event to the parent and adds no behavior.
 */
package kd.bd.sbd.opplugin;

import kd.bd.sbd.validator.LotCodeRuleValidator;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;

/**
 * <pre>
 * 批号编码规则保存插件
 * </pre>
 */
public class LotCodeRuleSaveOp extends AbstractOperationServicePlugIn {
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new LotCodeRuleValidator());
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
    }
}
