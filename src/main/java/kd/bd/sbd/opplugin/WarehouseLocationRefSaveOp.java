/*
 * Registers WarehouseLocationRefValidator and loads the location and warehouse fields. After the
 * operation transaction, it clears the data-entity cache for the warehouse entity type, taken from
 * the first record that has a warehouse.
 */
package kd.bd.sbd.opplugin;

import kd.bd.sbd.validator.WarehouseLocationRefValidator;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.orm.datamanager.DataEntityCacheManager;

public class WarehouseLocationRefSaveOp extends AbstractOperationServicePlugIn {

	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		super.onAddValidators(e);
		e.addValidator(new WarehouseLocationRefValidator());
	}
	
	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		super.onPreparePropertys(e);
		e.getFieldKeys().add("location");
		e.getFieldKeys().add("warehouse");	
	}

	@Override
	public void afterExecuteOperationTransaction(AfterOperationArgs e) {
		super.afterExecuteOperationTransaction(e);
		DynamicObject[] dataEntities = e.getDataEntities();
		DynamicObject wh=null;
		// The loop stops at the first non-null warehouse because only that warehouse's data entity
		// type is used to build the cache manager. For example, if the first record has no
		// warehouse and the second does, the second one's is used.
		for (DynamicObject dataEntity : dataEntities) {
			Object warehouse = dataEntity.get("warehouse");
			if(warehouse!=null){
				wh=(DynamicObject)warehouse;
				break;
			}

		}
		// If no record has a warehouse, no cache is cleared.
		if(wh==null){
			return;
		}
		DataEntityCacheManager cacheManager = new DataEntityCacheManager(wh.getDataEntityType());
		cacheManager.removeByDt();
		
	}

}
