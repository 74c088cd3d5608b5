/*
 * Requires a version on BOM records whose type has isversion set. Records with no type, or with a
 * type that has isversion false, pass without a check.
 */
package kd.bd.sbd.validator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;

/**
* @描述 物料主版本BOM单据保存校验器
*/
public class SCMCBomVersionValidator extends AbstractValidator {
    @Override
    public void validate() {
        for (ExtendedDataEntity extend : this.dataEntities) {
        	DynamicObject bill = extend.getDataEntity();
        	DynamicObject bomType =  bill.getDynamicObject("type");
        	//版本号
        	DynamicObject version = bill.getDynamicObject("version");
        	//BOM类型是否启用版本
        	if(bomType != null) {
        		Boolean isVersion = bomType.getBoolean("isversion");
        		if(isVersion) {
        			// Only a missing version object fails; the contents of the version are not
        			// checked.
        			if(version == null) {
        				 addMessage(extend, ResManager.loadKDString("版本号不能为空。",
                                 "SCMCBomVersionValidator_0", "bd-sbd-opplugin"), ErrorLevel.Error);
				
                               }
        		}
        	}
        }
    }

}
