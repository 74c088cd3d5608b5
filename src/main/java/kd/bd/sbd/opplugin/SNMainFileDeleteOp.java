/*
 * Delete-operation plugin for serial number master records. It loads the bill id, import flag and
 * occupying bill id fields, and registers SNMainFileDeleteValidator, which checks the loaded
 * records before they are deleted.
 */
package kd.bd.sbd.opplugin;

import kd.bd.sbd.validator.SNMainFileDeleteValidator;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;

/**
 * <p>
 * 序列号主档的删除操作
 * </p>
 */
public class SNMainFileDeleteOp extends AbstractOperationServicePlugIn {

    /**
     * @param e 事件参数，包含参与操作的数据实体属性信息
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // Fields not listed here are not loaded into the data package the validator reads.
        e.getFieldKeys().add("billid");
        e.getFieldKeys().add("isimport");
        e.getFieldKeys().add("occupybillid");
    }

    /**
     * 添加删除校验器
     *
     * @param e 参数中获取校验器集合，在该集合中添加校验器
     */
    @Override
    public void onAddValidators(final AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        SNMainFileDeleteValidator snMainFileDeleteValidator = new SNMainFileDeleteValidator();
        e.addValidator(snMainFileDeleteValidator);
    }
}
