/*
 * Validates a business type before save. For non-preset records it reports bill forms that appear
 * in more than one row of the billentity entry. For every record it requires exactly one default
 * row in linetypeentry whenever that entry has rows. All errors are attached to the record being
 * saved.
 */
package kd.bd.sbd.validator;

import java.util.Set;
import java.util.TreeSet;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;

/**
 * 检查所保存的业务类型是否符合业务类型单据列表规则
 */
public class BizTypeSaveValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity entity : dataEntities) {
            boolean isPreset = entity.getDataEntity().getBoolean("ispreset");
            // Preset records skip the duplicate-form check but still go through the default line
            // type check.
            if (!isPreset) {
                DynamicObject billObj = entity.getDataEntity();
                DynamicObjectCollection entrys = billObj.getDynamicObjectCollection("billentity");
                checkSameBiztype(entrys, entity);
            }
            //校验关联行类型--必须有且只能有一个默认
            defLineTypeUniquenessChecking(entity);
        }
    }

    /**
     * 判断业务类型的单据重复
     */
    private void checkSameBiztype(DynamicObjectCollection col, ExtendedDataEntity entity) {
        if (null == col || col.size() == 0) {
            return;
        }
        // The TreeSet keeps the reported row numbers sorted and unique within one message.
        Set<Object> indexs = new TreeSet<>();
        // flag[j] marks rows already placed in a duplicate group. When the outer loop later
        // reaches a member of that group, its matches are skipped, so each group is reported once.
        boolean[] flag = new boolean[col.size()];
        for (int i = 0; i < col.size(); i++) {
            DynamicObject curEntity = col.get(i).getDynamicObject("billform");
            for (int j = i + 1; j < col.size(); j++) {
                DynamicObject rowEntity = col.get(j).getDynamicObject("billform");
                // Rows with no bill form chosen are never counted as duplicates.
                if (null == rowEntity || null == curEntity || flag[j])
                    continue;
                Object curValue = curEntity.getPkValue();
                Object rowValue = rowEntity.getPkValue();
                if (curValue.equals(rowValue)) {// 确定是不是同一条单据
                    indexs.add(j + 1);
                    // 表示第j行存在重复单据了
                    flag[j] = true;
                }
            }
            // 发现有同一行单据存在重复 indexs大小大于0 说明有重复
            if (indexs.size() > 0) {
                // Example: rows 1, 3 and 4 point to the same form. When i is row 1, one message
                // lists [1, 3, 4]. When i reaches row 3, row 4 is already flagged, so nothing
                // repeats.
                indexs.add(i + 1);// 这里添加i+1---两个下标都是从1开始
                addMessage(entity, String.format(
                        ResManager.loadKDString("关联单据列表：第 %1$s 行单据重复", "BizTypeSaveValidator_0", "bd-sbd-opplugin",
                                new Object[0]), indexs),
                        ErrorLevel.Error);
                // Clearing the set lets the next group start empty.
                indexs.clear();// 这里清除
            }
        }
    }

    /**
     * 校验行类型默认
     */
    private void defLineTypeUniquenessChecking(ExtendedDataEntity entity) {
        DynamicObjectCollection lineTypeEntrys = entity.getDataEntity().getDynamicObjectCollection("linetypeentry");
        int isDefaultCount = 0;
        for (DynamicObject lineTypeEntry : lineTypeEntrys) {
            boolean isDefault = lineTypeEntry.getBoolean("isdefault");
            if (isDefault) {
                isDefaultCount += 1;
            }
        }
        // An empty entry passes. Rows with no default fail with the "needs one" message, and rows
        // with two or more defaults fail with the "only one" message.
        if (lineTypeEntrys.size() > 0 && isDefaultCount == 0) {
            addErrorMessage(entity, ResManager.loadKDString("关联行类型中需要有一个默认的行类型。", "BizTypeSaveValidator_2",
                    "bd-sbd-opplugin", new Object[0]));
        } else if (lineTypeEntrys.size() > 0 && isDefaultCount > 1) {
            addErrorMessage(entity, ResManager.loadKDString("关联行类型中只能有一个默认的行类型。", "BizTypeSaveValidator_3",
                    "bd-sbd-opplugin", new Object[0]));
        }
    }

}
