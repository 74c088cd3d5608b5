/*
 * Rejects a close or unclose operation on a tracking number whose saved status already matches the
 * target. For each entity it reads trackstatus from bd_tracknumber by id and compares it with the
 * current operation key. closestatus fails when the status is "1", and unclosestatus fails when it
 * is "0".
 */
package kd.bd.sbd.validator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 跟踪号-关闭/反关闭校验
 */
public class TrackNumberStatusValidator extends AbstractValidator {

	@Override
	public void validate() {
		for(ExtendedDataEntity extendedDataEntity : this.dataEntities) {
			DynamicObject entity = extendedDataEntity.getDataEntity();
			DynamicObject obj = QueryServiceHelper.queryOne("bd_tracknumber", "trackstatus", new QFilter[] {new QFilter("id", "=", entity.get("id"))});
			Object status = obj.get("trackstatus");
			String key = this.getOperateKey();
			// Any other operation key or status combination adds no message.
			if(key.equals("closestatus") && status.equals("1")) {
				this.addErrorMessage(extendedDataEntity, String.format(ResManager.loadKDString("已经是关闭状态，无须关闭。", "TrackNumberStatusValidator_0", "bd-sbd-opplugin", new Object[0])));
			} else if(key.equals("unclosestatus") && status.equals("0")) {
				this.addErrorMessage(extendedDataEntity, String.format(ResManager.loadKDString("已经是未关闭状态，无须反关闭。", "TrackNumberStatusValidator_1", "bd-sbd-opplugin", new Object[0])));
			}
		}
	}
}
