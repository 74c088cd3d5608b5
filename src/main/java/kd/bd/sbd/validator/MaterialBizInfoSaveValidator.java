/*
 * Blocks saving business information for a material whose config properties value is "3", adding
 * an error that names the material number.
 */
package kd.bd.sbd.validator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * 物料标准表业务信息保存操作校验器
 */
public class MaterialBizInfoSaveValidator extends AbstractValidator {

    private static final String PROP_MASTERID = "masterid";

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            materialConfigPropChecking(dataEntity);
        }
    }

    /**物料配置属性校验*/
    private void materialConfigPropChecking(ExtendedDataEntity dataEntity) {
        DynamicObject material = dataEntity.getDataEntity().getDynamicObject(PROP_MASTERID);
        // Without a master material there is nothing to check, so the record passes this
        // validator.
        if (material == null) {
            return;
        }
        //物料编码
        String materialNumber = material.getString("number");
        //物料配置属性，"3"为特征件
        String configproperties = material.getString("configproperties");
        // Any other value, including null, passes, since the constant is on the left side of
        // equals.
        if ("3".equals(configproperties)) {
            this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("物料编码%1$s的配置属性为特征件，不允许生成业务信息。"
            , "MaterialBizInfoSaveValidator_16", "bd-sbd-opplugin", new Object[0]), materialNumber));
        }
    }
}
