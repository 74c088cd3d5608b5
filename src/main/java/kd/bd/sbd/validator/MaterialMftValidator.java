/*
 * Checks material manufacturing info records, and the operation key decides which checks run.
 * Submit checks the producible flag and that control rows are unique per business group. Audit
 * checks the producible flag and looks for an existing record for the same material. Save checks
 * the producible flag and the unit conversion, and enable runs only the lookup for an existing
 * record. Any other operation key runs no check. Each check walks dataEntities on its own and
 * reports through addErrorMessage, so one record can collect several errors from one operation.
 */
package kd.bd.sbd.validator;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

public class MaterialMftValidator extends AbstractValidator {
	@Override
    public void validate() {
        String operate = getOperateKey();
        switch (operate) {
            case "submit":
            	checkMaterial();
            	checkData();
                break;
            case "audit":
            	checkMaterial();
                checkUniqueMaterial();
                break;
            case "save":
            	checkMaterial();
                checkUnit();
                break;
            case "enable":
                checkUniqueMaterial();
                break;
        }
    }

    /**
     * Flags a record when two rows of mftcontrolentry share a business group. The rows are reduced
     * to a set of group keys, so a set smaller than the row count means a duplicate. For example,
     * groups A, A, B give a set of size 2 against 3 rows, and the record fails.
     */
    private void checkData(){
        for (int i = 0; i < dataEntities.length; i++) {
            DynamicObject obj = dataEntities[i].getDataEntity();
            Set<Object> set = new HashSet<>();
            for (int j = 0; j < obj.getDynamicObjectCollection("mftcontrolentry").size(); j++) {
                if(obj.getDynamicObjectCollection("mftcontrolentry").get(j).get("bizgroup") !=null){
                    set.add(obj.getDynamicObjectCollection("mftcontrolentry").get(j).getDynamicObject("bizgroup").getPkValue());
                }else {
                    // Every row without a group adds the same null key, so two ungrouped rows also
                    // count as a duplicate.
                    set.add(null);
                }

            }

            if(set.size()!=obj.getDynamicObjectCollection("mftcontrolentry").size()){
                addErrorMessage(dataEntities[i],ResManager.loadKDString("请只选择一个相同业务分组的物料控制组。", "MaterialMftValidator_0", "bd-sbd-opplugin"));
            }

        }
    }

    /**
     * Looks for an audited, enabled bd_materialmftinfo record with the same material that the
     * creating org can see. If one is found, the current record fails.
     */
    private void checkUniqueMaterial(){
        for (int i = 0; i < dataEntities.length; i++) {
            DynamicObject obj = dataEntities[i].getDataEntity();
            DynamicObject material = (DynamicObject) obj.get("masterid");
            DynamicObject createorg = (DynamicObject) obj.get("createorg");
            // Both values are needed to build the filter, so a record lacking either is skipped
            // rather than failed.
            if (material == null || createorg == null) {
                continue;
            }

            QFilter qFilter = new QFilter("masterid", "=", material.getPkValue());
            // Limits the search to the records the creating org can see under the base-data
            // control rules of bd_materialmftinfo.
            QFilter baseDataFilter = BaseDataServiceHelper.getBaseDataFilter("bd_materialmftinfo", createorg.getLong("id"));
            qFilter.and(baseDataFilter);
            // Only records in status "C" that are also enabled count as an existing duplicate.
            qFilter.and(new QFilter("status", "=", "C"));
            qFilter.and(new QFilter("enable", "=", "1"));

            DynamicObject queryone = BusinessDataServiceHelper.loadSingleFromCache("bd_materialmftinfo", "createorg,masterid", new QFilter[]{qFilter});
            if (queryone != null) {
                // The message uses the material number and org name read from the record that was
                // found.
                DynamicObject existsmaterial = queryone.getDynamicObject("masterid");
                DynamicObject existsorg = queryone.getDynamicObject("createorg");
                addErrorMessage(dataEntities[i], String.format(ResManager.loadKDString("物料编码%1$s +组织 %2$s 已存在。", "MaterialMftValidator_1", "bd-sbd-opplugin"), existsmaterial.getString("number"), existsorg.getString("name")));
            }
        }
    }

    /**
     * A material whose enableproduct flag is false fails on every operation that calls this check.
     * Records with no material are skipped here.
     */
    private void checkMaterial(){
        for (int i = 0; i < dataEntities.length; i++) {
            DynamicObject obj = dataEntities[i].getDataEntity();
            DynamicObject material = (DynamicObject) obj.get("masterid");
            if (material == null) {
                continue;
            }
            boolean isproduct =  material.getBoolean("enableproduct");
            if(!isproduct)
            {
                addErrorMessage(dataEntities[i], String.format(ResManager.loadKDString("物料编码%s 在【物料】基础资料中业务控制未设置可生产属性，保存失败。", "MaterialMftValidator_2", "bd-sbd-opplugin"), material.getString("number")));
            }
        }
    }

    //保存时校验生产计量单位和基本计量单位是否换算
    private void checkUnit() {
        for (int i = 0; i < dataEntities.length; i++) {
            DynamicObject obj = dataEntities[i].getDataEntity();
            DynamicObject matDO = (DynamicObject) obj.get("masterid");
            DynamicObject mftUnitDO = (DynamicObject) obj.get("mftunit");
            if (mftUnitDO != null) {
                DynamicObject baseunitDO = matDO.getDynamicObject("baseunit");
                Long mid = matDO.getLong("id");
                Long buid = baseunitDO.getLong("id");
                // Gets the unit ids returned for this material and its base unit. The production
                // unit's id must be among them. A record with no production unit is not checked.
                List<Long> fixconunitlist = BaseDataServiceHelper.getAssistMUListResult(mid, buid, "1", Boolean.FALSE);
                if(!fixconunitlist.contains(mftUnitDO.getLong("id"))){
                    addErrorMessage(dataEntities[i], ResManager.loadKDString("生产计量单位与基本单位无换算关系，保存失败。", "MaterialMftValidator_3", "bd-sbd-opplugin"));
                }
            }
        }

    }

}
