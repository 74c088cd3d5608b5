/*
 * Returns the subset of the given material ids whose named boolean field on bd_material is true.
 * It runs one query with an "in" filter on the ids. The dataEntities argument is not read.
 */
package kd.bd.sbd.business.helper;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * <p>物料业务信息校验辅助</p>
 */
public class MaterialBizInfoCheckHelper {

    /**
     * 取物料中业务控制属性为是的物料id
     *
     * @param materialIds 物料id
     * @param property 物料的布尔属性，如 enableinv 可库存
     * @param dataEntities 校验的数据（不参与判断）
     * @return 属性为是的物料id
     */
    public Set<Long> checkMaterialData(Set<Long> materialIds, String property, ExtendedDataEntity[] dataEntities) {
        Set<Long> ids = new HashSet<>(materialIds.size());
        // Empty input returns early, so no query is built with an "in" filter that has no values.
        if (materialIds.isEmpty()) {
            return ids;
        }
        for (DynamicObject material : QueryServiceHelper.query("bd_material", "id," + property,
                new QFilter[] {new QFilter("id", "in", materialIds)})) {
            // The property name is joined into the select field list, so it must be a boolean
            // field that exists on bd_material.
            if (material.getBoolean(property)) {
                ids.add(material.getLong("id"));
            }
        }
        return ids;
    }
}
