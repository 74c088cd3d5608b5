/*
 * Checks that a material's kit business fields agree with whether the material is a kit parent.
 * For a kit parent, pricing, kit shipping, kit return and bill kit structure control must all be
 * filled. For any other material, all four must be left empty. Each record gets at most one error,
 * naming the material number.
 */
package kd.bd.sbd.validator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * 物料业务信息-套件业务信息校验器
 */
public class MaterialBizInfoKitValidator extends AbstractValidator {
    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : dataEntities) {
            materialKitInfoChecking(dataEntity);
        }
    }

    /**物料标准表“套件业务信息”校验*/
    private void materialKitInfoChecking(ExtendedDataEntity dataEntity) {
        DynamicObject entity = dataEntity.getDataEntity();
        DynamicObject matDO = entity.getDynamicObject("masterid");
        String priceModel = entity.getString("pricemodel");
        String kitTransferModel = entity.getString("kittransfermodel");
        String kitReturnModel = entity.getString("kitreturnmodel");
        String kitStructCtl = entity.getString("kitstructctl");
        // Records without a master material are not checked at all.
        if (matDO != null) {
            String materialNum = matDO.getString("number");
            boolean isSuite = matDO.getBoolean("suite");
            if (isSuite) {
                // 套件父项物料，校验套件业务信息是否为空
                if (StringUtils.isEmpty(priceModel) || StringUtils.isEmpty(kitTransferModel) || StringUtils.isEmpty(kitReturnModel) || StringUtils.isEmpty(kitStructCtl)) {
                    this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("物料“%1$s”是套件父项物料，“定价方式”、“套件发货方式”、“套件退货方式”、“单据套件结构控制”都不能为空，请修改后重试。"
                            , "MaterialBizInfoSubmitValidator_19", "bd-sbd-opplugin", new Object[0]), materialNum));
                }
            } else {
                // 非套件父项物料，校验套件业务信息是否都没有录入
                if (StringUtils.isNotEmpty(priceModel) || StringUtils.isNotEmpty(kitTransferModel) || StringUtils.isNotEmpty(kitReturnModel) || StringUtils.isNotEmpty(kitStructCtl)) {
                    this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("物料“%1$s”不是套件父项物料，“定价方式”、“套件发货方式”、“套件退货方式”、“单据套件结构控制”都只能为空，请修改后重试。"
                            , "MaterialBizInfoSubmitValidator_20", "bd-sbd-opplugin", new Object[0]), materialNum));
                }
            }
        }
    }

}
