/*
 * Rejects BOM records in which a component row uses the same material as the product. One error is
 * added per offending row, naming its 1-based position. Records without a product material are not
 * checked.
 */
package kd.bd.sbd.validator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;

/**
* @描述 物料主版本BOM单据校验器
*/
public class SCMCBomMaterialValidator extends AbstractValidator {
    @Override
    public void validate() {
        for (ExtendedDataEntity extend : this.dataEntities) {
        	DynamicObject bill = extend.getDataEntity();
        	DynamicObjectCollection billEntrys = bill.getDynamicObjectCollection("entry");
        	DynamicObject material = bill.getDynamicObject("material");
        	if(material != null && material.getPkValue() != null) {
        		// index goes up for every entry row, including rows without a material, so it
        		// gives the row's 1-based position in entry.
        		int index = 0;
        		for(DynamicObject billEntry : billEntrys) {
        			index++;
        			DynamicObject entryMaterial = billEntry.getDynamicObject("entrymaterial");
					if(entryMaterial != null && entryMaterial.getPkValue() != null) {
						//明细与父项编码相等
						if(((Long)material.getPkValue()).longValue() == ((Long)entryMaterial.getPkValue()).longValue()) {
							addMessage(extend, String.format(ResManager.loadKDString("组件明细第%s行，组件编码与产品编码不允许一致，请修改后重试。",
		                            "SCMCBomMaterialValidator_0", "bd-sbd-opplugin"), index), ErrorLevel.Error);
						}
     				}
        		}
        	}
        }
    }

}
