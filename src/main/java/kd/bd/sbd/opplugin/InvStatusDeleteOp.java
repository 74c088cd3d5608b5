/*
 * Adds the issys field to the loaded properties and registers InvStatusDeleteValidator for this
 * operation, so the records the validator receives can carry that field.
 */
package kd.bd.sbd.opplugin;

import kd.bd.sbd.validator.InvStatusDeleteValidator;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;

/**
 * 库存状态删除插件
 *
 */
public class InvStatusDeleteOp extends AbstractOperationServicePlugIn{
	
	/**
     * 添加字段
     * 
     * @param e 字段预加载事件参数
     */
	@Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // 预制状态
        e.getFieldKeys().add("issys");
    }
    
    /**
     * 添加校验器
     * 
     * @param e 添加校验器参数
     */
	@Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        // Registered after the parent's own validator setup.
        e.addValidator(new InvStatusDeleteValidator());
    }
}
