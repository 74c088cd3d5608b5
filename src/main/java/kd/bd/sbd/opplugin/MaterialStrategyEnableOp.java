/*
 * Enable operation plugin whose only work is registering MaterialStrategyEnableValidator to check
 * records before enabling.
 */
package kd.bd.sbd.opplugin;

import kd.bd.sbd.validator.MaterialStrategyEnableValidator;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;

public class MaterialStrategyEnableOp extends AbstractOperationServicePlugIn {

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new MaterialStrategyEnableValidator());
    }

}
