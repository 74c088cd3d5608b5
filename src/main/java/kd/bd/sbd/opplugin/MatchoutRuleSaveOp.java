/*
 * Save operation plugin for outbound matching rules. It registers MatchoutRuleSaveValidator, so
 * every save runs that validation.
 */
package kd.bd.sbd.opplugin;

import kd.bd.sbd.validator.MatchoutRuleSaveValidator;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;

/**
 * <pre>
 * 出库匹配规则保存插件
 * </pre>
 */
public class MatchoutRuleSaveOp extends AbstractOperationServicePlugIn {
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // The base handling runs first, and the rule validator is then added to the same event
        // arguments.
        super.onAddValidators(e);
        e.addValidator(new MatchoutRuleSaveValidator());
    }
}
