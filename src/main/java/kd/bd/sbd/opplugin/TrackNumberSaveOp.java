/*
 * In the operation transaction, each record is given status C, and any trackstatus other than "1"
 * is replaced with "0". For example, an empty or "2" value becomes "0", while "1" is kept.
 */
package kd.bd.sbd.opplugin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;

/**
 * 识别号保存操作服务插件
 */
public class TrackNumberSaveOp extends AbstractOperationServicePlugIn {
	private static final String TRACK_STATUS = "0";

	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		super.beginOperationTransaction(e);
		DynamicObject[] dos = e.getDataEntities();
		for (DynamicObject d : dos) {
			// 设置初始状态
			d.set("status", "C");
			String trackStatus = (String) d.get("trackstatus");
			if (!"1".equals(trackStatus)) {
				d.set("trackstatus", TRACK_STATUS);
			}
		}
	}

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		super.onPreparePropertys(e);
		// Both fields are loaded here because the transaction step reads trackstatus and writes
		// both fields.
		e.getFieldKeys().add("status");
		e.getFieldKeys().add("trackstatus");
	}
}
