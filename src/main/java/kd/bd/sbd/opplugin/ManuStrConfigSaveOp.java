/*
 * Loads the using bill, the sequence fields of the entry and sub-entry, and the dimension and
 * field keys, then registers ManuStrConfigValidator for this operation. The validator therefore
 * receives records that carry these properties.
 */
package kd.bd.sbd.opplugin;

import kd.bd.sbd.validator.ManuStrConfigValidator;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;

/**
 * 生产调配单参数设置保存插件
 *
 */
public class ManuStrConfigSaveOp extends AbstractOperationServicePlugIn{

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        e.getFieldKeys().add("billentity");//使用单据
        e.getFieldKeys().add("entryentity.seq");//维度字段明细分录
        e.getFieldKeys().add("subentryentity.seq");//维度字段明细分录
        e.getFieldKeys().add("dimension");//维度编码
        e.getFieldKeys().add("field");//维度字段
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new ManuStrConfigValidator());
    }

}
