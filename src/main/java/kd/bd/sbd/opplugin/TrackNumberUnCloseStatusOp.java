/*
 * Sets ftrackstatus to 0 on every track-number record passed to the operation. Loading first adds
 * the trackstatus field, and a TrackNumberStatusValidator bound to the bd_tracknumber entity is
 * registered. Inside the operation transaction, each record's primary key is collected. One
 * batched SQL update on the basedata route then writes the new status directly to
 * t_bd_tracknumber.
 */
package kd.bd.sbd.opplugin;

import java.util.ArrayList;
import java.util.List;

import kd.bd.sbd.validator.TrackNumberStatusValidator;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 当停用识别号时,执行数据修改操作
 */
public class TrackNumberUnCloseStatusOp extends AbstractOperationServicePlugIn {

	private static Log logger = LogFactory.getLog(TrackNumberUnCloseStatusOp.class);
	private static final String TRACK_STATUS = "0";// 停用

	/**
	 * onPreparePropertys事件，操作允许需要的字段
	 * 
	 * @param e
	 */
	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		super.onPreparePropertys(e);
		List<String> list = e.getFieldKeys();
		// 添加参与操作的字段
		list.add("trackstatus");

	}

	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		super.onAddValidators(e);
		logger.info("==========onAddValidators========");
		TrackNumberStatusValidator validator = new TrackNumberStatusValidator();
		validator.setEntityKey("bd_tracknumber");
		e.addValidator(validator);
	}

	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		super.beginOperationTransaction(e);
		// With no records the method returns early, so no batch update is sent with an empty
		// parameter list.
		if (e.getDataEntities().length == 0) {
			return;
		}
		// Each parameter row holds exactly one primary key, matching the single ? placeholder; for
		// example, two selected records give two rows and two executions of the update.
		List<Object[]> param = getAllRecordPK(e);
		String sql = "update t_bd_tracknumber set ftrackstatus = 0 where FID = ?";
		DB.executeBatch(new DBRoute("basedata"), sql, param);
	}

	/**
	 * 获取所有更新的ID
	 * 
	 * @param e
	 * @return
	 */
	private List<Object[]> getAllRecordPK(BeginOperationTransactionArgs e) {
		DynamicObject[] dataEntities = e.getDataEntities();
		// The list is sized to the record count because exactly one row is added per record, in
		// the order the operation supplied them.
		List<Object[]> param = new ArrayList<>(dataEntities.length);
		for (int i = 0; i < dataEntities.length; i++) {
			param.add(new Object[] { dataEntities[i].getPkValue() });
		}
		return param;
	}
}
