/*
 * Checks each sort rule row of a match-out rule on save. A custom sort type needs non-blank custom
 * order content. Overall match is allowed only on the row whose seq is 1, and never together with
 * the value-out type "B". Each violation adds its own error, so one row can produce several.
 */
package kd.bd.sbd.validator;

import kd.bd.sbd.utils.StringUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

public class MatchoutRuleSaveValidator extends AbstractValidator {
	
	@Override
	public void validate() {
		for (ExtendedDataEntity extendedDataEntity : this.dataEntities) {
			this.validEntry(extendedDataEntity);
		}
	}

	private void validEntry(ExtendedDataEntity extendedDataEntity) {
		
		DynamicObject rule = extendedDataEntity.getDataEntity();
		DynamicObjectCollection entries = rule.getDynamicObjectCollection("entryentity");
		for (DynamicObject entry : entries) {
			
			Integer seq = entry.getInt("seq");
			String type = entry.getString("type");
			String customorder = entry.getString("customorder");
			// 自定义排序字段内容必填
			if("custom".equals(type) && StringUtils.isBlank(customorder)){
				this.addErrorMessage(extendedDataEntity, String.format(ResManager.loadKDString("排序规则第%d行的排序方式设置为自定义时，自定义排序字段内容不能为空。", "MatchoutRuleSaveValidator_0", "bd-sbd-opplugin"), seq));
			}
			
			// 整体匹配只允许第1行设置，且设置了整体匹配后，不能设置空值优先出库。
			Boolean overallmatch = entry.getBoolean("overallmatch");
			String valueouttype = entry.getString("valueouttype");
			if(overallmatch){
				// The stored seq value is compared, not the row's position in the collection.
				if(seq != 1){
					this.addErrorMessage(extendedDataEntity, String.format(ResManager.loadKDString("排序规则第%d行不能设置为整体匹配（只有第1行允许设置）。", "MatchoutRuleSaveValidator_1", "bd-sbd-opplugin"), seq));
				}
				
				if("B".equals(valueouttype)){
					this.addErrorMessage(extendedDataEntity, String.format(ResManager.loadKDString("排序规则第%d行设置为空值优先出库时，不能同时设置为整体匹配。", "MatchoutRuleSaveValidator_2", "bd-sbd-opplugin"), seq));
				}
			}
		}
	}
}
