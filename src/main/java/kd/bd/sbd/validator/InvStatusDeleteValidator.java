/*
 * Refuses deletion of inventory status records whose issys flag is set, adding an error to each
 * such record; all other records pass.
 */
package kd.bd.sbd.validator;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * 存货状态删除校验
 *
 */
public class InvStatusDeleteValidator extends AbstractValidator {
    @Override
    public void validate(){
        for (ExtendedDataEntity entity : dataEntities) {
            // For this entity the preset flag is read from the issys field, not ispreset.
            boolean isPreset = entity.getDataEntity().getBoolean("issys");
            if(isPreset){
                addErrorMessage(entity, ResManager.loadKDString("系统预设数据，不允许删除。","InvStatusDeleteValidator_0", "bd-sbd-opplugin", new Object[0]));
            }
        }
    }
}
