/*
 * Checks the inspection view of material business info on save. For each entity it adds an error
 * when the master material's configuration property is "3". It then collects the primary keys of
 * the suppliers in the entryqcp entries, skipping empty ones, and adds one duplicate-supplier
 * error if any key repeats. Both checks run for every entity, so one entity can get two errors.
 */
package kd.bd.sbd.validator;

import java.util.HashSet;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * @Description: 物料业务信息，质检视图保存时校验
 */
public class MaterialInspectValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity entity : this.getDataEntities()) {
            DynamicObject material = entity.getDataEntity().getDynamicObject("masterid");
            if(null != material &&
                    "3".equals(material.get("configproperties"))){
                this.addErrorMessage(entity,ResManager.loadKDString("配置属性为特征件的物料不可质检。","MaterialInspectValidator_1","bd-sbd-opplugin",new Object[0]));
            }
            qcpCheck(entity);
        }
    }

    /**
     * 判断供应商分录是否重复
     * @param entity
     */
    private void qcpCheck(ExtendedDataEntity entity) {
        DynamicObjectCollection entryQcp = entity.getDataEntity().getDynamicObjectCollection("entryqcp");
        // Example: entries with suppliers 10, 12, 10 and one empty supplier give the list [10, 12,
        // 10].
        List<Object> supplierList = entryQcp.stream().filter(x -> null != x.get("supplier")).map(x -> ((DynamicObject)x.get("supplier")).getPkValue()).collect(Collectors.toList());
        this.checkSingleList(entity,supplierList,ResManager.loadKDString("存在重复的供应商。","MaterialInspectValidator_0","bd-sbd-opplugin",new Object[0]));
    }

    /**
     * 校验列表中是否存在重复值
     * @param entity 动态实体对象
     * @param checkList 需要校验的列表
     * @param msg 错误信息内容
     */
    private void checkSingleList(ExtendedDataEntity entity,List<Object> checkList,String msg) {
        HashSet<Object> hashSet = new HashSet<>(checkList);
        // For [10, 12, 10] the set has 2 elements against 3 in the list, so an error is added. An
        // empty list passes, and the error does not say which supplier repeats.
        if(checkList.size() != hashSet.size()){
            addErrMsg(entity,msg);
        }
    }

    /**
     * 添加错误提示信息
     * @param entity 数据实体
     * @param msg 提示信息
     */
    private void addErrMsg(ExtendedDataEntity entity,String msg){
        this.addErrorMessage(entity,ResManager.loadKDString(msg,"MaterialInspectValidator_0","bd-sbd-opplugin",new Object[0]));
    }

}
