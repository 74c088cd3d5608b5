/*
 * Stops a saved custom line type from changing its service attribute or control criterion while
 * other data refers to it. validate collects non-preset records that already have an id, loads
 * their stored versions from bd_linetype, and compares stored and new values. When a value has
 * changed, it asks the reference service which records refer to the line type, ignoring
 * bd_biztype. dealReference then turns each reference into a message that names the referencing
 * form and its bill number.
 */
package kd.bd.sbd.validator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.basedataref.BaseDataCheckRefrenceResult;
import kd.bos.basedataref.BaseDataRefenceKey;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataRefrenceHelper;
import kd.bos.util.StringUtils;

/**
 * 行类型修改校验
 * 
 *
 */
public class LineTypeSaveValidator extends AbstractValidator{

	@Override
	public void validate() {

		Map<Long, ExtendedDataEntity> datas = new HashMap<Long, ExtendedDataEntity>(dataEntities.length);
		List<Long> ids = new ArrayList<Long>(dataEntities.length);
		for (ExtendedDataEntity entity : dataEntities) {
			Long id = entity.getDataEntity().getLong("id");
			// An id of 0 means the record has no stored version to compare against; preset records
			// are left out as well.
			if (id != 0 && !entity.getDataEntity().getBoolean("ispreset")) {
				ids.add(id);
				datas.put(id, entity);
			}
		}

		if (ids != null && ids.size() > 0 && datas != null && datas.size()>0) {
			// The returned map is keyed by stored id, and that key is used to find the submitted
			// record in datas.
			Map<Object, DynamicObject> map = BusinessDataServiceHelper.loadFromCache("bd_linetype",
					new QFilter[] { new QFilter("id", "in", ids) });
			StringBuilder error;
			DynamicObject newData;
			Map<Object, BaseDataCheckRefrenceResult> checkReferenceResult = null;

			for (Map.Entry<Object, DynamicObject> m : map.entrySet()) {
				error = null;
				newData = datas.get(m.getKey()).getDataEntity();
				// A service attribute change counts only when both the old and new values are set,
				// so setting or clearing it is not treated as a change. Any difference in
				// controlcriterion does count.
				if ((newData.getDynamicObject("serviceattribute") != null
						&& m.getValue().getDynamicObject("serviceattribute") != null
						&& newData.getDynamicObject("serviceattribute").getLong("id") != m.getValue()
								.getDynamicObject("serviceattribute").getLong("id"))
						|| !newData.getString("controlcriterion").equals(m.getValue().getString("controlcriterion"))) {
					List<String> ignoreRefEntityIds = new ArrayList<String>();
					ignoreRefEntityIds.add("bd_biztype");
					// References from bd_biztype are excluded from the check.
					checkReferenceResult = BaseDataRefrenceHelper.checkRefrenced("bd_linetype",
							new Object[] { m.getKey() }, ignoreRefEntityIds, null, null);

					if (!checkReferenceResult.isEmpty()) {
						error = new StringBuilder();
						for (Map.Entry<Object, BaseDataCheckRefrenceResult> ck : checkReferenceResult.entrySet()) {
							dealReference(error, ck);
						}
					}
				}
				// error stays null when nothing changed and stays empty when references produced
				// no text; in both cases no error is added.
				if (error != null && error.length() > 0) {
					addErrorMessage(datas.get(m.getKey()), error.toString());
				}
			}
		}
	}

	private void dealReference(StringBuilder error, Map.Entry<Object, BaseDataCheckRefrenceResult> ck) {
		BaseDataRefenceKey bdf = ck.getValue().getRefenceKey();
		// References missing a column, table or entity key are skipped and add no text.
		if (bdf != null && !StringUtils.isEmpty(bdf.getRefCol()) && !StringUtils.isEmpty(bdf.getRefTable())
				&& !StringUtils.isEmpty(bdf.getRefEntityKey())) {
			String propName = bdf.getRefCol();
			String tableName = bdf.getRefTable();
			String entityNumber = bdf.getRefEntityKey();

			MainEntityType mt = MetadataServiceHelper.getDataEntityType(entityNumber);
			StringBuilder sql = new StringBuilder();
			sql.append("select fid from ");
			sql.append(tableName);
			sql.append(" where ");
			sql.append(propName);
			sql.append(" =");
			sql.append(ck.getKey());

			// The query name gets a random UUID suffix, and the query runs on the database route
			// of the referencing entity.
			DataSet ds = DB.queryDataSet(this.getClass().getName() + UUID.randomUUID(), DBRoute.of(bdf.getRefDBRouteKey()), sql.toString(), null);

			// When several rows match, the loop keeps the last fid; when none match, id stays 0L.
			Object id = 0L;
			if (ds != null) {
				for (Row row : ds) {
					id = row.get("fid");
				}
				ds.close();
			}

			DynamicObject bill = BusinessDataServiceHelper.loadSingleFromCache(entityNumber,
					new QFilter[] { new QFilter("id", "=", id) });
			// Only a bill that actually loads adds text; each added reference appends its own
			// sentence to the same builder.
			if (bill != null) {
				error.append(
						String.format(ResManager.loadKDString(
								"存在引用不能修改自定义行类型的“控制基本”和“业务属性”字段，%1$s编码为[%2$s]的业务类型属性关联行类型编码字段引用了此资料数据。", "LineTypeSaveValidator_0",
								"bd-sbd-opplugin", new Object[0]), mt.getDisplayName().getLocaleValue(),
								bill.getString("billno")));
			}
		}
	}

}
