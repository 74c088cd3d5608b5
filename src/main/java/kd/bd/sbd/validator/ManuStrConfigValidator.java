/*
 * Validates manufacturing strategy dimension configurations so that at most one stays enabled, and
 * checks the field paths on their trace ranges. validate branches on the operation key. On save,
 * it looks for an enabled record with status "C" and reports a conflict only if such a record
 * exists other than the one being saved; checkEntryField runs for every record either way. On
 * enable, every record is rejected if such a record already exists; otherwise only the first
 * selected record is let through. Other operation keys add no messages.
 */
package kd.bd.sbd.validator;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.SubEntryProp;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public class ManuStrConfigValidator extends AbstractValidator {
	@Override
	public void validate() {
		String opKey = this.getOperateKey();
		QFilter enableQF = new QFilter("enable","=","1");
		QFilter statusQF = new QFilter("status","=","C");
		if("save".equals(opKey)){//保存时 如果提示已存在启动，直接提示存在启动状态
			// On save, each record being saved is excluded from its own check so that re-saving it
			// does not count as a conflict.
			if(QueryServiceHelper.exists("bd_manustrconfig",new QFilter[]{enableQF,statusQF})){
				// The broad query runs once; the per-record query with the id filter runs only
				// when the broad query found a match.
				for (ExtendedDataEntity data : dataEntities) {
					QFilter pkQF = new QFilter("id","!=",data.getDataEntity().getPkValue());
					if(QueryServiceHelper.exists("bd_manustrconfig",new QFilter[]{enableQF,statusQF,pkQF})){
						this.addErrorMessage(data, ResManager.loadKDString("已存在可用的制造策略维度配置,请先禁用。","ManuStrConfigValidator_0","bd-sbd-opplugin"));
					}
					//检查entryentity和subentryentity的字段
					this.checkEntryField(data);
				}
			}else{
				for (ExtendedDataEntity data : dataEntities) {
					//检查entryentity和subentryentity的字段
					this.checkEntryField(data);
				}
			}
		}else if("enable".equals(opKey)){
			if(QueryServiceHelper.exists("bd_manustrconfig",new QFilter[]{enableQF,statusQF})){
				for (ExtendedDataEntity data : dataEntities) {
					this.addErrorMessage(data, ResManager.loadKDString("已存在可用的制造策略维度配置,请先禁用。","ManuStrConfigValidator_0","bd-sbd-opplugin"));
				}
			}else{
				// With no enabled record yet, each record after index 0 gets an error, so enabling
				// several at once leaves only the first to proceed.
				int n = dataEntities.length;
				for (int i = 0; i < n; i++) {
					//只有第一条选中数据可以启用
					if(i != 0){
						this.addErrorMessage(dataEntities[i],ResManager.loadKDString("已设置第一条选中数据为可用。","ManuStrConfigValidator_1","bd-sbd-opplugin"));
					}
				}
			}
		}
	}

	private void checkEntryField(ExtendedDataEntity data) {
		DynamicObject dataEntity = data.getDataEntity();
		//分录
		DynamicObjectCollection col = dataEntity.getDynamicObjectCollection("entryentity");
		//分录字段
		Set<String> entrySet = new HashSet<>();
		//子分录字段
		Set<String> subEntrySet = new HashSet<>();
		//分录字段校验
		for (DynamicObject entry : col) {
			//单据id为空就不校验
			if(entry.getString("billentity.id") == null){
				// Rows without a bill are skipped because the field paths below are resolved
				// against that bill's metadata.
				continue;
			}
			//单据信息
			MainEntityType appBillMainType = MetadataServiceHelper.getDataEntityType(entry.getString("billentity.id"));
			//单据字段
			DataEntityPropertyCollection properties = appBillMainType.getProperties();
			//维度set
			Set<Object> dimensionSet = new HashSet<>(col.size());
			//分录字段
			entrySet.clear();
			//子分录字段
			subEntrySet.clear();
			// A path such as "entry1.sub1.qty" adds "entry1" to entrySet when the bill has an
			// entry property of that name. It adds "sub1" to subEntrySet when that entry also has
			// a sub-entry property of that name. A path without a dot adds neither.
			int n = entry.getDynamicObjectCollection("subentryentity").size();
			for (int i = 0; i < n; i++) {
				//子分录
				DynamicObject subEntry = entry.getDynamicObjectCollection("subentryentity").get(i);
				//维度
				dimensionSet.add(subEntry.getString("dimension.number"));
				//字段
				String field = subEntry.getString("field");
				//分录字段
				int index = field.indexOf('.');
				if(index != -1){
					String name = field.substring(0,index);
					//收集分录字段
					if(properties.get(name) instanceof EntryProp){
						entrySet.add(name);
						DynamicObjectType propertyType = ((EntryProp) properties.get(name)).getDynamicCollectionItemPropertyType();
						//分录属性
						DataEntityPropertyCollection entryProp = propertyType.getProperties();
						//子分录
						if(field.length() >= index+1 ){
							String substring = field.substring(index+1,field.length());
							//子分录字段
							if(substring.indexOf('.') != -1 && entryProp.get(substring.substring(0,substring.indexOf('.'))) instanceof SubEntryProp){
								subEntrySet.add(substring.substring(0,substring.indexOf('.')));
							}
						}
					}
				}
			}

			// A set smaller than the sub-row count means at least two sub-rows share a dimension
			// number.
			if(dimensionSet.size() != entry.getDynamicObjectCollection("subentryentity").size()){
				addErrorMessage(data, String.format(ResManager.loadKDString("第%s行追溯范围存在重复的追溯维度。","ManuStrConfigValidator_3","bd-sbd-opplugin"),entry.get("seq")));
			}
			// All fields of one trace range must come from a single entry and a single sub-entry;
			// sets are cleared per row, so rows are judged separately.
			if(entrySet.size()>1){
				addErrorMessage(data, String.format(ResManager.loadKDString("第%s行追溯范围内追溯维度不允许设置多个单据体。","ManuStrConfigValidator_4","bd-sbd-opplugin"),entry.get("seq")));
			}
			if(subEntrySet.size()>1){
				addErrorMessage(data, String.format(ResManager.loadKDString("第%s行追溯范围内追溯维度不允许设置多个子单据体。","ManuStrConfigValidator_5","bd-sbd-opplugin"),entry.get("seq")));
			}
		}
	}
}
