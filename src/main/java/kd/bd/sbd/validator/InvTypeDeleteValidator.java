/*
 * Refuses deletion of inventory type records flagged ispreset, adding an error to each one.
 * Unflagged records pass without any reference lookup.
 */
package kd.bd.sbd.validator;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * 存货类型删除校验
 *
 */
public class InvTypeDeleteValidator extends AbstractValidator {
    @Override
    public void validate(){
        for (ExtendedDataEntity entity : dataEntities) {
            boolean isPreset = entity.getDataEntity().getBoolean("ispreset");
            if(isPreset){
                // The error is added per record, so in a mixed batch only the preset records fail.
                addErrorMessage(entity, ResManager.loadKDString("系统预设数据，不允许删除。","InvTypeDeleteValidator_0", "bd-sbd-opplugin", new Object[0]));
            }
        }
    }
}
