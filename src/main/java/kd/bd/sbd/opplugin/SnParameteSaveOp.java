/*
 * Save-operation plugin for serial number parameter settings that only registers
 * SnParameteSaveValidator and adds no extra fields to load.
 */
package kd.bd.sbd.opplugin;

import kd.bd.sbd.validator.SnParameteSaveValidator;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;

/**
 * 序列号主档参数维护的保存操作
 */
public class SnParameteSaveOp extends AbstractOperationServicePlugIn {

    /**
     * @param e 事件参数，包含参与操作的数据实体属性信息
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
    }

    /**
     * 添加保存校验器
     *
     * @param e 参数中获取校验器集合，在该集合中添加校验器
     */
    @Override
    public void onAddValidators(final AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        // A new validator instance is created each time validators are added.
        SnParameteSaveValidator validator = new SnParameteSaveValidator();
        e.addValidator(validator);
    }
}
