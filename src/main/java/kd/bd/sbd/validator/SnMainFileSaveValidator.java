/*
 * Validates a batch of serial-number master files before save. It rejects records whose serial
 * type is disabled or whose status is "E", and records whose serial number is not unique within
 * the scope set on the "SNUMBER" dimension record; it then runs a similar uniqueness check for the
 * entry values of each other enabled dimension item. Each check builds a text key from the value,
 * the master file type and the scope fields, and flags repeats within the batch through a map. It
 * then puts the first record for each key into an in-memory DataSet and joins it with stored rows
 * on the same fields. Each joined row's key maps back to the entity that receives the error, and
 * stored copies of the records being saved are left out.
 */
package kd.bd.sbd.validator;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bd.sbd.business.helper.SnMainfileNewHelp;
import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.JoinDataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;

/**
 * 序列号保存校验器
 *
 */
public class SnMainFileSaveValidator extends AbstractValidator {

	/**
	 * Runs the serial-number uniqueness check first, then the per-dimension check inside a trace
	 * span; errors are collected per entity rather than thrown, so one record can collect several
	 * messages.
	 */
	public void validate() {
		// 获取序列号唯一性控制设置
		DynamicObject snumberCfg = BusinessDataServiceHelper.loadSingleFromCache("bd_sndimension",
				new QFilter("number", "=", "SNUMBER").toArray());
		String sncheckrange = snumberCfg.getString("sncheckrange");
		// The returned codes select extra key parts in buildSnunqstr and extra join columns below:
		// "1" adds the organization, "2" the material and "3" the lot. An empty set leaves only
		// number plus master file type.
		Set<String> snUnqctrl = SnMainfileNewHelp.getSnUnqctrl(sncheckrange);
		
		// 对序列号的唯一性校验
		Set<String> snumbers = new HashSet<String>(this.dataEntities.length);
		// Every entity's primary key is recorded here, even ones skipped later, so the stored rows
		// of all records being saved are excluded from the database query.
		Set<Object> savedIds = new HashSet<Object>(this.dataEntities.length);
		// Maps each uniqueness key to the first entity that produced it, so rows returned by the
		// join can be traced back to the entity to blame.
		Map<String, ExtendedDataEntity> snNumberUnqs = new HashMap<String, ExtendedDataEntity>(this.dataEntities.length);
		String unqmsg = ResManager.loadKDString("序列号编码已存在，禁止保存。", "snMainfileNewHelp_0", "bd-sbd-business");
		// Chooses a message matching the scope combination; any other combination, such as one
		// that includes "3", keeps the default message.
		if(snUnqctrl.size()==0) {
			unqmsg = ResManager.loadKDString("序列号编码已存在，禁止保存。", "snMainfileNewHelp_0", "bd-sbd-business");
		}else if(snUnqctrl.size()==1&&snUnqctrl.contains("1")) {
			unqmsg = ResManager.loadKDString("此序列号不满足‘序列号+组织’唯一性校验，禁止保存。", "snMainfileNewHelp_1", "bd-sbd-business");
		}else if(snUnqctrl.size()==1&&snUnqctrl.contains("2")) {
			unqmsg = ResManager.loadKDString("此序列号不满足‘序列号+物料编码’唯一性校验，禁止保存。", "snMainfileNewHelp_2", "bd-sbd-business");
		}else if(snUnqctrl.size()==2&&snUnqctrl.contains("1")&&snUnqctrl.contains("2")) {
			unqmsg = ResManager.loadKDString("此序列号不满足‘序列号+物料编码+组织’唯一性校验，禁止保存。", "snMainfileNewHelp_3", "bd-sbd-business");
		}
		
		// Column order must match the arrays appended below, and the names must match those read
		// back from the joined rows.
		RowMeta dataUniRowMeta = new RowMeta(new Field[] {
				new Field("number", DataType.StringType),
				new Field("material", DataType.LongType),
				new Field("invorg", DataType.LongType),
				new Field("lotnumber", DataType.StringType),
				new Field("masterfiletype", DataType.LongType)
		});
		DataSetBuilder dataUniDsBuilder = Algo.create(this.getClass().getName())
				.createDataSetBuilder(dataUniRowMeta);
		for (ExtendedDataEntity entity : dataEntities) {
			DynamicObject dataentity = entity.getDataEntity();
			savedIds.add(dataentity.getPkValue());
			String number = dataentity.getString("number");
			DynamicObject material = dataentity.getDynamicObject("material");
			DynamicObject invOrg = dataentity.getDynamicObject("invorg");
			DynamicObject masterfiletype = dataentity.getDynamicObject("masterfiletype");
			// A record missing material, organization or type skips every check in this loop,
			// including the disabled-type and status checks.
			if (material == null || invOrg == null || masterfiletype == null) {
				continue;
			}
			String lotnum = dataentity.getString("lotnumber");
			// An empty or null lot is stored as a single space, so both cases produce the same key
			// and dataset value.
			if (lotnum == null || lotnum.isEmpty()) {
				lotnum = " ";
			}
			boolean isEnableType = masterfiletype.getBoolean("enable");
			if (!isEnableType) {
				this.addErrorMessage(entity, ResManager.loadKDString("序列号类型已禁用。\n", "SnMainFileSaveValidator_7", "bd-sbd-opplugin"));	
			}
			transferInTransit(entity);
			Long materialid = material.getLong("id");
			Long invorgid =invOrg.getLong("id");
			Long masterfiletypeid = masterfiletype.getLong("id");
			String snNumberUnq = buildSnunqstr(snUnqctrl,number,materialid,invorgid,lotnum,masterfiletypeid);
			// A repeat within the batch is flagged at once and kept out of the dataset, so only
			// the first record per key is compared with stored data.
			if (snNumberUnqs.containsKey(snNumberUnq)) {
				this.addErrorMessage(entity, unqmsg);
			} else {
				dataUniDsBuilder.append(new Object[] {
						number, materialid, invorgid, lotnum, masterfiletypeid
				});
				snNumberUnqs.put(snNumberUnq, entity);
				snumbers.add(number);
			}
		}
		if (! snNumberUnqs.isEmpty()) {
			DataSet dataUniDataSet = dataUniDsBuilder.build();
			// Narrows stored master files to the batch's numbers, minus the records being saved,
			// so an edited record is not compared with its own stored row.
			DataSet snMainFileDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(),
                    "bd_snmainfile", "id,"
                    + "number" + " as db_number" + ","
                    + "invorg" + " as db_invorg" + ","
                    + "material" + " as db_material" + ","
                    + "lotnumber" + " as db_lotnumber" + ","
					+ "masterfiletype" + " as db_masterfiletype",
					new QFilter("number", "in", snumbers).and("id", "not in", savedIds).toArray(), null);
			// The join always matches on number and type, and the loop adds one condition for each
			// scope code, mirroring the key parts so that a match means the same key.
			JoinDataSet tempDataSet =dataUniDataSet.join(snMainFileDataSet).on("number",
									"db_number").on("masterfiletype",
													"db_masterfiletype");
			for(String unqctrl:snUnqctrl) {
				if(unqctrl.equals("2")) {
					tempDataSet=tempDataSet.on("material","db_material");
				}
				if(unqctrl.equals("1")) {
					tempDataSet=tempDataSet.on("invorg","db_invorg");
				}
				if(unqctrl.equals("3")) {
					tempDataSet=tempDataSet.on("lotnumber","db_lotnumber");
				}
			}
			// Only the batch-side columns are kept, so each row rebuilds the same key that was
			// stored in snNumberUnqs and maps back to its entity. The saved files' own stored rows
			// are left out of the query, so a re-saved record does not join itself.
			dataUniDataSet = tempDataSet.select(dataUniDataSet.getRowMeta().getFieldNames())
					.finish();
			// A batch row that matches several stored files yields one error per match on the same
			// entity.
			for (Row row : dataUniDataSet) {
				String dbNumber = row.getString("number");
				Long dbInvorg = row.getLong("invorg");
				Long dbMaterial = row.getLong("material");
				String dbLotnumber = row.getString("lotnumber");
				Long dbMasterfiletype = row.getLong("masterfiletype");
				String dbSnNumberUnq = buildSnunqstr(snUnqctrl,dbNumber,dbMaterial,dbInvorg,dbLotnumber,dbMasterfiletype);
				this.addErrorMessage(snNumberUnqs.get(dbSnNumberUnq), unqmsg);
			}
			snMainFileDataSet.close();
			dataUniDataSet.close();
		}
		
		// 序列号维度唯一性校验
		try (TraceSpan ignored = Tracer.create("SnMainFileSaveValidator", "snDimUniqCheck")) {
			this.snDimUniqCheck();
		}
		
	}
	
	/**
	 * Repeats the uniqueness check once for each enabled dimension item other than "SNUMBER". The
	 * value is taken from the entity's dimension entry for that item instead of the serial number,
	 * and the scope comes from that item's own setting.
	 */
	private void snDimUniqCheck() {
		
		Map<Object, DynamicObject> dimcfgs = BusinessDataServiceHelper.loadFromCache(
				"bd_sndimension", new QFilter("number", "!=", "SNUMBER")
						.and("enable", "=", Boolean.TRUE)
						.toArray());
		// With no enabled dimension items configured there is nothing to check.
		if (dimcfgs == null || dimcfgs.isEmpty()) {
			return;
		}
		for (DynamicObject dimcfg : dimcfgs.values()) {
			// 获取序列号维度项唯一性控制设置
			long dimitemid = dimcfg.getLong("id");
			String dimcheckrange = dimcfg.getString("sncheckrange");
			Set<String> dimUnqctrl = SnMainfileNewHelp.getSnUnqctrl(dimcheckrange);
			Set<String> dimnumbers = new HashSet<>(this.dataEntities.length);
			// Collects the ids of all dimension entries across the whole batch, for every item, so
			// stored copies of entries being saved can be skipped after the join.
			Set<Long> entryIds = new HashSet<>();
			Map<String, ExtendedDataEntity> dimNumberUnqs = new HashMap<>(this.dataEntities.length);
			String unqmsg = ResManager.loadKDString("序列号维度值“%1$s”已有重复数据。\n", "SnMainFileSaveValidator_0", "bd-sbd-opplugin");
			if(dimUnqctrl.size()==0) {
				unqmsg = ResManager.loadKDString("序列号维度值“%1$s”已有重复数据。\n", "SnMainFileSaveValidator_0", "bd-sbd-opplugin");
			}else if(dimUnqctrl.size()==1&&dimUnqctrl.contains("1")) {
				unqmsg = ResManager.loadKDString("序列号维度值“%1$s”在组织范围已有重复数据。\n", "SnMainFileSaveValidator_1", "bd-sbd-opplugin");
			}else if(dimUnqctrl.size()==1&&dimUnqctrl.contains("2")) {
				unqmsg = ResManager.loadKDString("序列号维度值“%1$s”在物料范围已有重复数据。\n", "SnMainFileSaveValidator_2", "bd-sbd-opplugin");
			}else if(dimUnqctrl.size()==2&&dimUnqctrl.contains("1")&&dimUnqctrl.contains("2")) {
				unqmsg = ResManager.loadKDString("序列号维度值“%1$s”在“组织+物料”范围已有重复数据。\n", "SnMainFileSaveValidator_3", "bd-sbd-opplugin");
			}
			RowMeta dataUniRowMeta = new RowMeta(new Field[] {
					new Field("dimnumber", DataType.StringType),
					new Field("material", DataType.LongType),
					new Field("invorg", DataType.LongType),
					new Field("lotnumber", DataType.StringType),
					new Field("masterfiletype", DataType.LongType)
			});
			DataSetBuilder dataUniDsBuilder = Algo.create(this.getClass().getName())
					.createDataSetBuilder(dataUniRowMeta);
			for (ExtendedDataEntity entity : dataEntities) {
				String dimnumber = null;
				DynamicObject dataentity = entity.getDataEntity();
				DynamicObjectCollection sndimEntity = dataentity
						.getDynamicObjectCollection("sndimentity");
				if (! CollectionUtils.isEmpty(sndimEntity)) {
					for (DynamicObject sndim : sndimEntity) {
						entryIds.add(sndim.getLong("id"));
						DynamicObject dimitem = sndim.getDynamicObject("sndimitem");
						// Only the first entry for this item supplies the value; each further
						// entry for the same item on one entity adds an error and is otherwise
						// ignored, while later entries are still scanned.
						if (dimitem != null && dimitem.getLong("id") == dimitemid) {
							if (dimnumber != null) {
								this.addErrorMessage(entity, ResManager.loadKDString("同一表单中序列号维度项不可重复。\n", "SnMainFileSaveValidator_4", "bd-sbd-opplugin"));		
								continue;
							}
							dimnumber = sndim.getString("sndimnumber");
						}
					}
				}
				// Entities with no entry for this item take no part in this item's check.
				if (dimnumber == null) {
					continue;
				}
				DynamicObject material = dataentity.getDynamicObject("material");
				DynamicObject invOrg = dataentity.getDynamicObject("invorg");
				DynamicObject masterfiletype = dataentity.getDynamicObject("masterfiletype");
				String lotnum = dataentity.getString("lotnumber");
				if (material == null || invOrg == null || masterfiletype == null) {
					continue;
				}
				// Same single-space handling as in the main check, so keys built here compare the
				// same way.
				if (lotnum == null || lotnum.isEmpty()) {
					lotnum = " ";
				}
				Long materialid = material.getLong("id");
				Long invorgid =invOrg.getLong("id");
				Long masterfiletypeid = masterfiletype.getLong("id");
				// Uses the dimension value in the number position, so for example value "A1", type
				// 100 and an empty scope give "A1.100".
				String dimNumberUnq = buildSnunqstr(dimUnqctrl,dimnumber,materialid,invorgid,lotnum,masterfiletypeid);
				if (dimNumberUnqs.containsKey(dimNumberUnq)) {
					this.addErrorMessage(entity, String.format(unqmsg, dimnumber));
				} else {
					dataUniDsBuilder.append(new Object[] {
							dimnumber, materialid, invorgid, lotnum, masterfiletypeid,
					});
					dimNumberUnqs.put(dimNumberUnq, entity);
					dimnumbers.add(dimnumber);
				}
			}
			if (! dimNumberUnqs.isEmpty()) {
				DataSet dataUniDataSet = dataUniDsBuilder.build();
				// Matches stored dimension entries by value and by this dimension item, joined to
				// their master file to obtain the fields used for scope. The batch's own stored entries
				// also match; their entry ids are kept from the join and skipped below.
				SqlBuilder dimSql = new SqlBuilder()
						.append("select e.fentryid as entryid,e.fsndimnumber as db_dimnumber,"
								+ "m.fmaterialid as db_material,"
								+ "m.finvorgid as db_invorg,"
                    			+ "m.flotnumber as db_lotnumber,"
								+ "m.fmasterfiletypeid as db_masterfiletype ")
						.append(" from t_bd_sndimensionentry e")
						.append(" join t_bd_snmainfile m on e.fid = m.fid where")
						.appendIn("e.fsndimnumber", dimnumbers.toArray())
						.append(" and e.fsndimitem = ?", new Object[] {
								dimitemid,
						});
				// Runs the raw SQL on the "sys" route through executeDB.
				DataSet dimDataSet = this.executeDB(dimSql);
				JoinDataSet tempDataSet =dataUniDataSet.join(dimDataSet).on(
										"dimnumber", "db_dimnumber").on("masterfiletype",
											"db_masterfiletype");
				for(String unqctrl:dimUnqctrl) {
					if(unqctrl.equals("2")) {
						tempDataSet=tempDataSet.on("material","db_material");
					}
					if(unqctrl.equals("1")) {
						tempDataSet=tempDataSet.on("invorg","db_invorg");
					}
					if(unqctrl.equals("3")) {
						tempDataSet=tempDataSet.on("lotnumber","db_lotnumber");
					}
				}
				// Keeps entryid next to the batch columns so matches against the batch's own
				// stored entries can be recognised.
				dataUniDataSet = tempDataSet.select(dataUniDataSet.getRowMeta().getFieldNames(), new String[] {"entryid"}).finish();
				for (Row row : dataUniDataSet) {
					// Skips a match whose stored entry belongs to a record in this batch, because
					// that entry is being replaced by the save.
					if (entryIds.contains(row.getLong("entryid"))) {
						continue;
					}
					String dbDimNumber = row.getString("dimnumber");
					Long dbInvorg = row.getLong("invorg");
					Long dbMaterial = row.getLong("material");
					String dbLotnumber = row.getString("lotnumber");
					Long dbMasterfiletype = row.getLong("masterfiletype");
					String dbDimNumberUnq = buildSnunqstr(dimUnqctrl,dbDimNumber,dbMaterial,dbInvorg,dbLotnumber,dbMasterfiletype);
					// The message carries a "%1$s" placeholder that is filled with the duplicated
					// dimension value.
					this.addErrorMessage(dimNumberUnqs.get(dbDimNumberUnq), String.format(unqmsg, dbDimNumber));
				}
				dimDataSet.close();
				dataUniDataSet.close();
			}
		}
	}
	
	private DataSet executeDB(SqlBuilder dimSql) {
		return DB.queryDataSet(this.getClass().getName(), DBRoute.of("sys"), dimSql);
	}
	
	/**
	 * Rejects status "E", which the message describes as in-transit transfer, on a record being
	 * saved.
	 */
	private void transferInTransit(ExtendedDataEntity entity) {
		String snstatus = entity.getDataEntity().getString("snstatus");
		if("E".equals(snstatus)) {
			this.addErrorMessage(entity, ResManager.loadKDString("新增序列号状态不能为调拨在途，请修改。\n", "SnMainFileSaveValidator_6", "bd-sbd-opplugin"));
		}
	}
	
	/**
	 * Key parts are appended in a fixed order (number, type, organization, material, lot)
	 * separated by '.', so the set's iteration order never changes the key. The batch side and the
	 * join side therefore build equal strings for the same data.
	 */
	private String buildSnunqstr(Set<String> unqctrl,String number,Long materialid,Long invorgid,String lotnum,Long masterfiletypeid) {
		StringBuilder unqstrbuilder = new StringBuilder(number);
		unqstrbuilder.append('.');
		unqstrbuilder.append(masterfiletypeid);
		if(unqctrl.contains("1")) {
			unqstrbuilder.append('.');
			unqstrbuilder.append(invorgid);
		}
		if(unqctrl.contains("2")) {
			unqstrbuilder.append('.');
			unqstrbuilder.append(materialid);
		}
		if(unqctrl.contains("3")) {
			unqstrbuilder.append('.');
			unqstrbuilder.append(lotnum);
		}
		return unqstrbuilder.toString();
	}
	
}
