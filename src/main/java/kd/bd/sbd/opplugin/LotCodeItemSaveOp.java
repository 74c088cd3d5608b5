/*
 * Registers LotCodeItemValidator for this operation after the parent's own validator setup, and
 * adds no other behavior.
 */
package kd.bd.sbd.opplugin;

import kd.bd.sbd.validator.LotCodeItemValidator;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;

/**
 * <pre>
 * 批号对象编码项保存插件
 * </pre>
 */
public class LotCodeItemSaveOp extends AbstractOperationServicePlugIn {
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new LotCodeItemValidator());
    }
}
