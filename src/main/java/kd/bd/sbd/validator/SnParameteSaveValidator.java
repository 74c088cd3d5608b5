/*
 * Save validator for serial dimension settings that decides whether a record's uniqueness scope
 * may be changed. For each saved record with a nonzero id, it counts all stored serial master
 * files. If there are at most COUNT, it groups the stored data by the new scope columns and
 * reports every value that occurs more than once. If there are more, it compares the old and new
 * scope code sets instead of scanning the data.
 */
package kd.bd.sbd.validator;

import java.util.Set;

import kd.bd.sbd.business.helper.SnMainfileNewHelp;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;

public class SnParameteSaveValidator extends AbstractValidator {

	/**
	 * Row-count threshold: at or below 10000 master files the data is scanned directly, above it
	 * only the scope sets are compared.
	 */
	private static int COUNT = 10000;

	@Override
	public void validate() {
		try (TraceSpan span = Tracer.create("SnParameteSaveValidator", "isSnRangeCanChange")) {
			for (ExtendedDataEntity dataEntity : dataEntities) {
				isSnRangeCanChange(dataEntity);
			}
		}
	}

	/**
	 * 判断是否能更改序列号的唯一性校验范围
	 */
	private void isSnRangeCanChange(ExtendedDataEntity dataEntity) {
		StringBuilder countSql = new StringBuilder();
		StringBuilder snSql = new StringBuilder();
		String uniqueRangeColumns = SnMainfileNewHelp.takeUniqueRange(dataEntity);
		String mainSnNumber = dataEntity.getDataEntity().getString("number");
		long snDimItemId = dataEntity.getDataEntity().getLong("id");
		// A zero id marks a record with no stored version, so there is no previous scope to guard.
		if (snDimItemId == 0L) {
			return;
		}
		DynamicObject snDimension = BusinessDataServiceHelper
				.loadSingle(snDimItemId, "bd_sndimension");
		Set<String> oldsnRange = SnMainfileNewHelp
				.getSnUnqctrl(snDimension.getString("sncheckrange"));
		Set<String> nowsnRange = SnMainfileNewHelp
				.getSnUnqctrl(dataEntity.getDataEntity().getString("sncheckrange"));
		// 获取数据量
		countSql.append("select count(*) totalSn from t_bd_snmainfile");
		DataSet countDataSet = DB.queryDataSet(this.getClass().getName(), DBRoute.of("sys"),
				countSql.toString());
		long totalSn = 0L;
		// The count query yields a single row, so the loop simply keeps its value.
		while (countDataSet.hasNext()) {
			Row next = countDataSet.next();
			totalSn = next.getLong("totalSn");
		}
		countDataSet.close();
		if (totalSn <= COUNT) {
			boolean flag;
			// "SNUMBER" groups master file numbers, while any other item groups its dimension
			// values joined to their master file. The scope columns from takeUniqueRange are
			// appended to the GROUP BY in both cases.
			if (mainSnNumber.equals("SNUMBER")) {
				// 查询不符合当前唯一性要求的主档数据
				snSql.append("select t.fnumber,count(1) from t_bd_snmainfile t")
						.append(" group by t.fnumber").append(uniqueRangeColumns).append(" having count(1)>1");
				flag = true;
			} else {
				snSql.append(
						"select te.fsndimnumber,count(1) from t_bd_sndimensionentry te join t_bd_snmainfile t on t.fid = te.fid")
						.append(" where te.fsndimitem = ").append(snDimItemId).append(" group by")
						.append(" te.fsndimnumber").append(uniqueRangeColumns).append(" having count(1)>1");
				flag = false;
			}

			DataSet dataSet = DB.queryDataSet(this.getClass().getName(), DBRoute.of("sys"),
					snSql.toString());
			while (dataSet.hasNext()) {
				Row next = dataSet.next();
				String number;
				if (flag) {
					number = next.getString("fnumber");
				} else {
					number = next.getString("fsndimnumber");
				}
				this.addErrorMessage(dataEntity,
						String.format(ResManager.loadKDString("序列号“%1$s”在此唯一性范围已有重复数据，不可修改。", "SnParameteSaveValidator_0",
								"bd-sbd-opplugin"), number));
			}
			dataSet.close();
		} else {
			// Equal sets mean the scope is unchanged, so the save passes.
			if (oldsnRange.equals(nowsnRange)) {
				return;
			}
			// Example: old {"1","2"} and new {"1"} is a narrowing and fails; old {"1"} and new
			// {"2"} has the same size but is not a subset and fails; old {"1"} and new {"1","2"}
			// passes.
			if (oldsnRange.containsAll(nowsnRange)) {
				this.addErrorMessage(dataEntity, ResManager.loadKDString("已存在主档数据，唯一性校验范围不能改小，请删除数据后再修改。",
						"SnParameteSaveValidator_1", "bd-sbd-opplugin"));
			} else if (oldsnRange.size() == nowsnRange.size()) {
				this.addErrorMessage(dataEntity, ResManager.loadKDString("已存在主档数据，唯一性校验范围不能更改，请删除数据后再修改。",
						"SnParameteSaveValidator_2", "bd-sbd-opplugin"));
			}

		}
	}

}
