/*
 * Checks material business-info records on submit, against the master material linked through
 * masterid. For each data entity it runs two checks in turn. The first adds an error when the
 * material's configuration property is "3". The second adds a message when the view's sales or
 * purchase unit is not among the measurement units found for the material and its base unit. Both
 * checks return quietly when no master material is set, and both may report on the same entity.
 */
package kd.bd.sbd.validator;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

public class MaterialBizInfoSubmitValidator extends AbstractValidator {
    private static final String PROP_MASTERID = "masterid";

    // 采购视图
    public static final String BD_MATERIALPURCHASEINFO = "bd_materialpurchaseinfo";
    // 销售视图
    public static final String BD_MATERIALSALINFO = "bd_materialsalinfo";

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            // 特征件不能生成业务信息
            this.materialConfigPropChecking(dataEntity);
            // 检查物料的计量单位是否在定义的计量单位范围内
            this.materialUnitChecking(dataEntity);
        }
    }

    private void materialConfigPropChecking(ExtendedDataEntity dataEntity) {
        DynamicObject material = dataEntity.getDataEntity().getDynamicObject(PROP_MASTERID);
        if (material == null) {
            return;
        }
        String materialNumber = material.getString("number");
        String configproperties = material.getString("configproperties");
        // "3" is the value that the message calls a feature part; any other value, including null,
        // passes.
        if ("3".equals(configproperties)) {
            addErrorMessage(dataEntity, String.format(ResManager.loadKDString("物料编码%1$s的配置属性为特征件，不允许生成业务信息。",
                                    "MaterialBizInfoSaveValidator_16", "bd-sbd-opplugin", new Object[0]),
                            materialNumber));
        }
    }

    private void materialUnitChecking(ExtendedDataEntity dataEntity) {
        DynamicObject entity = dataEntity.getDataEntity();
        String dataEntityTypeName = entity.getDataEntityType().getName();
        DynamicObject matDO = entity.getDynamicObject("masterid");
        if (matDO == null) {
            return;
        }
        DynamicObject baseunitDO = matDO.getDynamicObject("baseunit");
        Long mid = matDO.getLong("id");
        Long buid = baseunitDO.getLong("id");
        DynamicObject unit = null;
        // Looks up the ids of the units allowed for this material and its base unit, with "1" as
        // the last argument; the list is used only through contains.
        List<Long> fixconunitlist = BaseDataServiceHelper.getAssistMUListResult(mid, buid, "1");
        boolean flag = false;
        // Only the sales view type reads salesunit. Every other entity type, including the
        // purchase view, is treated as purchase and reads purchaseunit.
        if (StringUtils.equals(BD_MATERIALSALINFO, dataEntityTypeName)) {
            unit = entity.getDynamicObject("salesunit");
            flag = true;
        } else {
            unit = entity.getDynamicObject("purchaseunit");
        }
        // An empty sales or purchase unit is not in the list either, so it cannot pass here.
        if (flag && (unit == null || !fixconunitlist.contains(unit.getLong("id")))) {
            this.addMessage(dataEntity, String.format(ResManager.loadKDString("销售单位不在可用的计量单位范围内，请重新选择。", "MaterialBizInfoSubmitValidator_17", "bd-sbd-opplugin", new Object[0])));
        }

        // Because flag selects exactly one branch, each entity gets at most one unit message, for
        // either sales or purchase.
        if (!flag && (unit == null || !fixconunitlist.contains(unit.getLong("id")))) {
            this.addMessage(dataEntity, String.format(ResManager.loadKDString("采购单位不在可用的计量单位范围内，请重新选择。", "MaterialBizInfoSubmitValidator_18", "bd-sbd-opplugin", new Object[0])));
        }
    }
}
