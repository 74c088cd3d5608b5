/*
 * Checks records of the material inventory-info entity before save and attaches an error message
 * to each record that fails, without stopping at the first failure. validate() first runs
 * shelfLifeMgrFieldChecking over the whole batch, because it needs the stored copies of records
 * that already exist. It then checks each record in turn: the inventory unit against the
 * material's base unit, shelf life and its related fields, alert quantities, and the order of the
 * stock levels. A last pass sends the collected material ids to MaterialBizInfoCheckHelper and
 * flags each record whose material is missing from the returned set.
 */
package kd.bd.sbd.validator;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

import kd.bd.sbd.business.helper.MaterialBizInfoCheckHelper;
import kd.bd.sbd.enums.CalDirectionEnum;
import kd.bd.sbd.enums.EndDateCalTypeEnum;
import kd.bd.sbd.enums.UnitEnum;
import kd.bos.basedataref.BaseDataCheckRefrence;
import kd.bos.basedataref.BaseDataCheckRefrenceResult;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.IFieldHandle;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;

/**
 *	物料库存页签信息校验
 *	bd_materialinventoryinfo
 */
public class MaterialInvInfoSaveValidator extends AbstractValidator {
	
	private static Log logger = LogFactory.getLog(MaterialInvInfoSaveValidator.class);
	
	public static final String PROP_INVENTORYUNIT = "inventoryunit";
	public static final String PROP_BASEUNIT = "baseunit";
	public static final String PROP_MASTERID = "masterid";
	public static final String ENABLESHELFLIFEMGR = "enableshelflifemgr";
	public static final String SHELFLIFE = "shelflife";
	
	/**
	 * Scale two does not matter here because it is only used with compareTo, which ignores scale,
	 * so 0 and 0.00 compare equal.
	 */
	private static final BigDecimal ZERO = new BigDecimal("0.00");
	
	public MaterialInvInfoSaveValidator() {
        // Ties this validator to the material inventory-info entity, so dataEntities holds records
        // of that type.
        setEntityKey("bd_materialinventoryinfo");
    }

	private MaterialBizInfoCheckHelper materialBizInfoCheckHelper = new MaterialBizInfoCheckHelper();

    /** 保存校验 */
	@Override
	public void validate() {
        // The try-with-resources closes the trace span even if a check throws partway through the
        // batch.
        try (TraceSpan traceSpan = Tracer.create("MaterialInvInfoSaveValidator", "validate")) {
			// Collects one material id per record for the batch check after the loop; the set
			// drops duplicates, and 0L goes in when a record has no material.
			Set<Long> materialIds = new HashSet<Long>(dataEntities.length);
			// Runs before the per-record loop so that errors about changed toggles on referenced
			// records are added first.
			shelfLifeMgrFieldChecking(dataEntities);
			for (ExtendedDataEntity dataEntity : dataEntities) {
			    //库存单位
				Object inventoryunit = dataEntity.getDataEntity().get(PROP_INVENTORYUNIT);
				// 0L stands for "no inventory unit" and makes the unit check below skip this
				// record.
				Long inventoryunitId = 0L;
				if (inventoryunit instanceof DynamicObject) {
				    inventoryunitId = Long.valueOf(((DynamicObject) inventoryunit).getPkValue().toString());
				} else if (inventoryunit instanceof Long) {
				    inventoryunitId = (Long) inventoryunit;
				}
	        
				//物料及基本单位
				Object material = dataEntity.getDataEntity().get(PROP_MASTERID);
				Long materialId = 0L;
				Long baseunitId = 0L;
				// The material field may hold a loaded object, which carries its base unit, or a
				// bare id, for which the base unit is read from the cached material record.
				if (material instanceof DynamicObject) {
				    materialId = Long.valueOf(((DynamicObject) material).getPkValue().toString());
				    Object baseunit = ((DynamicObject) material).get(PROP_BASEUNIT);
				    if (baseunit instanceof DynamicObject) {
	                    baseunitId = Long.valueOf(((DynamicObject) baseunit).getPkValue().toString());
	                } else if (baseunit instanceof Long) {
	                    baseunitId = (Long) baseunit;
	                }
				} else if (material instanceof Long) {
				    materialId = (Long) material;
				    // 校验时直接取后台物料数据
                    DynamicObject mainMaterial = BusinessDataServiceHelper.loadSingleFromCache(materialId, "bd_material", PROP_BASEUNIT);
                    Object baseunit = mainMaterial.get(PROP_BASEUNIT);
                    if (baseunit instanceof DynamicObject) {
                        baseunitId = Long.parseLong(((DynamicObject) baseunit).getPkValue().toString());
                    } else if (baseunit instanceof Long) {
                        baseunitId = (Long) baseunit;
                    }
				}
				materialIds.add(materialId);
				
                // Needs both a unit and a material; baseunitId can still be 0L here if the
                // material has no base unit.
                if (inventoryunitId != 0L && materialId != 0L) {
                    List<Long> assistMuListResult = BaseDataServiceHelper.getAssistMUListResult(materialId, baseunitId, "1", Boolean.TRUE);
                    // A null result counts the same as a unit that is not in the list, so either
                    // gives the error.
                    if (assistMuListResult == null || !assistMuListResult.contains(inventoryunitId)) {
                        addErrorMessage(dataEntity, ResManager.loadKDString("库存单位不在物料单位信息中且不在通用换算关系中，不存在固定换算关系。", "MaterialInvInfoSaveValidator_0", "bd-sbd-opplugin", new Object[0]));
                    }
                }

                logger.info("【------------------begin " + ENABLESHELFLIFEMGR + "--------------------】");
                //启用保质期管理，保质期必须大于0
                boolean mgrBoolean = dataEntity.getDataEntity().getBoolean(ENABLESHELFLIFEMGR);
                logger.info("[enableshelflifemgr]: {mgrBoolean: " + mgrBoolean + "}");
                if (mgrBoolean) {
                    BigDecimal shelfLife = dataEntity.getDataEntity().getBigDecimal(SHELFLIFE);
                    // Fails when shelf life is zero or negative, for example 0 or -3, and passes
                    // for 1.
                    if (BigDecimal.ZERO.compareTo(shelfLife) >= 0) {
                        logger.info("[shelfLife]: {shelfLife: " + shelfLife + "}");
                        addErrorMessage(dataEntity, ResManager.loadKDString("启用保质期管理时,保质期录入数字需大于0。", "MaterialShelfLifeValidator_0", "bd-sbd-opplugin", new Object[0]));
                    }
                }
                //启用保质期校验录入正确性
                checkLifeFieldMustInput(dataEntity);
                //库存信息录入校验
                invQtyIsNotNullSaveValidate(dataEntity);
                // Runs whether or not any alert is enabled, so one record can get errors from both
                // quantity checks.
                invQtyRelationSaveValidate(dataEntity);
			}
			
			//校验物料是否设置可库存属性
	        Set<Long> materialEndIds = materialBizInfoCheckHelper.checkMaterialData(materialIds, "enableinv", dataEntities);
			String materialNumber;
			// The first loop does not keep each record's material id, so this second pass works it
			// out again in the same way.
			for (ExtendedDataEntity dataEntity : dataEntities) {
			    Object material = dataEntity.getDataEntity().get(PROP_MASTERID);
                Long materialId = 0L;
                // Reset for each record, so a material given only as a bare id shows an empty
                // number in the message.
                materialNumber = "";
                if (material instanceof DynamicObject) {
                    materialId = Long.valueOf(((DynamicObject) material).getPkValue().toString());
                    materialNumber = ((DynamicObject) material).getString("number");
                } else if (material instanceof Long) {
                    materialId = (Long) material;
                }
                if (!materialEndIds.contains(materialId)) {
                    addErrorMessage(dataEntity, String.format(ResManager.loadKDString("物料编码%s 在【物料】基础资料中业务控制未设置可库存属性，保存失败。", "MaterialInvInfoSaveValidator_15", "bd-sbd-opplugin", new Object[0]), materialNumber));
                }
			}
        }
	}

	/**
	 * 判断开关【启用保质期管理】【启用批号管理】是否变化，变化时校验数据是否已被引用，被引用则报错
	 * @param dataEntities
	 */
	public void shelfLifeMgrFieldChecking(ExtendedDataEntity[] dataEntities) {
		// Only records loaded from the database have a stored state to compare with; new records
		// are skipped here.
		List<Object> fromDBIds = new LinkedList<>();
		int len = dataEntities.length;
		for (int i = 0; i < len; i++) {
			boolean isFromDB = dataEntities[i].getDataEntity().getDataEntityState().getFromDatabase();
			if (isFromDB) {
				fromDBIds.add(dataEntities[i].getDataEntity().getPkValue());
			}
		}
		if (fromDBIds.isEmpty()) {
			return;
		}
		
		List<Object> needCheckingIdList = new LinkedList<>();
		//从缓存取已保存的数据
		Map<Object, DynamicObject> dataFromDBMap = BusinessDataServiceHelper.loadFromCache("bd_materialinventoryinfo", 
				"id,enableshelflifemgr,enablelot", new QFilter[] {new QFilter("id", "in", fromDBIds)});
		if (dataFromDBMap.isEmpty()) {
			return;
		}
		
		//判断是否进行【启用保质期】【启用批号管理】校验
		for (ExtendedDataEntity dataEntity : dataEntities) {
			DynamicObject curData = dataEntity.getDataEntity();
			Object curDataId = curData.getPkValue();
			DynamicObject dataFromDB = dataFromDBMap.get(curDataId);
			if (dataFromDB != null) {
				boolean oldEnableShelfLifeMgr = dataFromDB.getBoolean("enableshelflifemgr");
				boolean curEnableShelfLifeMgr = curData.getBoolean("enableshelflifemgr");
				boolean oldEnablelot = dataFromDB.getBoolean("enablelot");
				boolean curEnablelot = curData.getBoolean("enablelot");
				
				// A record is queued when either toggle differs from its stored value, for example
				// shelf-life management stored as false and now true.
				if (oldEnableShelfLifeMgr != curEnableShelfLifeMgr
					|| oldEnablelot != curEnablelot) {
					//【开关状态改变】才需要进行校验
					needCheckingIdList.add(curDataId);
				}
			}
		}
		if (needCheckingIdList.isEmpty()) {
			return;
		}
		
		//忽略仓库设置、批号追溯、库存期初的引用
		BaseDataCheckRefrence checker = new BaseDataCheckRefrence();
		checker.getIgnoreRefEntityIds().add("im_lotintrack");
		checker.getIgnoreRefEntityIds().add("im_warehousesetup");
		checker.getIgnoreRefEntityIds().add("im_invstart");
		// The entity type of the first record is used for every id, so the batch is expected to
		// share one entity type.
		Map<Object, BaseDataCheckRefrenceResult> refrenceResultMap = checker.checkRef((BasedataEntityType)dataEntities[0].getDataEntity().getDataEntityType(), needCheckingIdList.toArray());
		
		//被引用的数据提示错误
		for (ExtendedDataEntity dataEntity : dataEntities) {
			Object id = dataEntity.getDataEntity().getPkValue();
			BaseDataCheckRefrenceResult refrenceResult = refrenceResultMap.get(id);
			// A missing result or one with no reference means the toggle change is allowed.
			if (refrenceResult != null && refrenceResult.isRefence()) {
				//存在引用
				MainEntityType refMainType = EntityMetadataCache.getDataEntityType(refrenceResult.getRefenceKey().getRefEntityKey());
				String billName = refMainType.getDisplayName().toString();
				// Falls back to the raw column name when no field on the referencing entity
				// matches.
				String fieldName = refrenceResult.getRefenceKey().getRefCol();
				for (IDataEntityProperty property : refMainType.getAllFields().values()) {
					// A plain field matches on its alias; a multi-select base-data field matches
					// when the column is fbasedataid and the table equals the field's alias.
					if (property instanceof IFieldHandle && StringUtils.equalsIgnoreCase(property.getAlias(), refrenceResult.getRefenceKey().getRefCol())) {
						//普通字段引用
						fieldName = ((IFieldHandle)property).getDisplayName().toString();
						break;
					} else if (property instanceof MulBasedataProp 
							&& StringUtils.equalsIgnoreCase(refrenceResult.getRefenceKey().getRefCol(), "fbasedataid") 
							&& StringUtils.equalsIgnoreCase(refrenceResult.getRefenceKey().getRefTable(), ((MulBasedataProp)property).getAlias())) {
						//多选资料引用
						fieldName = ((MulBasedataProp)property).getDisplayName().toString();
						break;
					}
				}
				String msg = String.format(ResManager.loadKDString("存在引用不能修改保质期管理、启用批号管理字段：[%1$s]的字段[%2$s]引用了此资料数据。", 
						"MaterialInvInfoSaveValidator_16", "bd-sbd-opplugin", new Object[0]), 
						billName, fieldName);
				addErrorMessage(dataEntity, msg);
			}
		}
	}

	/**
	 * 校验保质期字段
	 * @param dataEntity
	 */
	private void checkLifeFieldMustInput(ExtendedDataEntity dataEntity) {
		// Reads the unit, direction and end-date settings as strings so that blank and invalid
		// values can be told apart.
		DynamicObject bill = dataEntity.getDataEntity();
		String leadTimeUnit = bill.getString("leadtimeunit");
		String shelfLifeUnit = bill.getString("shelflifeunit");
		boolean enableShelfLifeMgr = bill.getBoolean("enableshelflifemgr");
		String calDirection = bill.getString("caldirection");
		String calculationForEndDate = bill.getString("calculationforenddate");
		
		// Stays true unless the calculation direction is invalid while management is on, or filled
		// in while it is off; then the end-date check below is skipped.
		boolean isValidCalDirection = true;
		//启用保质期管理时
		if (enableShelfLifeMgr) {
			if (UnitEnum.isInvalidVal(shelfLifeUnit)) {
				addErrorMessage(dataEntity, ResManager.loadKDString("启用保质期管理时，保质期单位必须录入合法值。", 
						"MaterialInvInfoSaveValidator_23", "bd-sbd-opplugin", new Object[0]));
			}
			if (UnitEnum.isInvalidVal(leadTimeUnit)) {
				addErrorMessage(dataEntity, ResManager.loadKDString("启用保质期管理时，提前期单位必须录入合法值。", 
						"MaterialInvInfoSaveValidator_25", "bd-sbd-opplugin", new Object[0]));
			}
			if (CalDirectionEnum.isInvalidVal(calDirection)) {
				isValidCalDirection = false;
				addErrorMessage(dataEntity, ResManager.loadKDString("启用保质期管理时，计算方向必须录入合法值。", 
						"MaterialInvInfoSaveValidator_22", "bd-sbd-opplugin", new Object[0]));
			}
		} else {
			if (StringUtils.isNotBlank(shelfLifeUnit)) {
				addErrorMessage(dataEntity, ResManager.loadKDString("关闭保质期管理时，保质期单位不允许录入值。", 
						"MaterialInvInfoSaveValidator_24", "bd-sbd-opplugin", new Object[0]));
			}
			if (StringUtils.isNotBlank(leadTimeUnit)) {
				addErrorMessage(dataEntity, ResManager.loadKDString("关闭保质期管理时，提前期单位不允许录入值。", 
						"MaterialInvInfoSaveValidator_26", "bd-sbd-opplugin", new Object[0]));
			}
			if (StringUtils.isNotBlank(calDirection)) {
				isValidCalDirection = false;
				addErrorMessage(dataEntity, ResManager.loadKDString("关闭保质期管理时，计算方向不允许录入值。", 
						"MaterialInvInfoSaveValidator_17", "bd-sbd-opplugin", new Object[0]));
			}
		}
		
		// Skipping here stops a second end-date error being added on top of the direction error
		// already recorded.
		if (!isValidCalDirection) {
			return;
		}
		//计算方向字段校验
		if (CalDirectionEnum.CALENDDATE.getValue().equals(calDirection) || CalDirectionEnum.CALBOTH.getValue().equals(calDirection)) {
			if (EndDateCalTypeEnum.isInvalidVal(calculationForEndDate)) {
				addErrorMessage(dataEntity, ResManager.loadKDString("请录入合法的到期日计算方式。", 
						"MaterialInvInfoSaveValidator_18", "bd-sbd-opplugin", new Object[0]));
			}
		} else if (StringUtils.isNotBlank(calculationForEndDate)) {
			addErrorMessage(dataEntity, ResManager.loadKDString("计算方向不等于按生产日计算到期日或相互计算时，到期日计算方式不允许录入值。", 
					"MaterialInvInfoSaveValidator_19", "bd-sbd-opplugin", new Object[0]));
		}
	}

	/**
	 * 启用库存预警时，对应的库存数量必须大于0
	 * @param extendedDataEntity
	 */
	private void invQtyIsNotNullSaveValidate(ExtendedDataEntity extendedDataEntity) {
		DynamicObject dataEntity = extendedDataEntity.getDataEntity();
		
		// All four quantities are read up front, but each is only tested when its alert flag is
		// on.
		BigDecimal minInvQty = dataEntity.getBigDecimal("mininvqty");
		BigDecimal reOrderPointQty =dataEntity.getBigDecimal("reorderpointqty");
		BigDecimal saftyInvQty = dataEntity.getBigDecimal("saftyinvqty");
		BigDecimal maxInvQty = dataEntity.getBigDecimal("maxinvqty");
		
		// An enabled alert fails when its quantity is zero or negative, for example a minimum of
		// 0.00.
		if(dataEntity.getBoolean("ismininvalert") 
		   && minInvQty.compareTo(MaterialInvInfoSaveValidator.ZERO) <= 0) {
			addErrorMessage(extendedDataEntity, ResManager.loadKDString("已启用最小库存预警，最小库存数量必须大于0。",
					"MaterialInvInfoSaveValidator_1", "bd-sbd-opplugin", new Object[0]));
		}
		
		if(dataEntity.getBoolean("ismaxinvalert")
		   && maxInvQty.compareTo(MaterialInvInfoSaveValidator.ZERO) <= 0) {
			addErrorMessage(extendedDataEntity, ResManager.loadKDString("已启用最大库存预警，最大库存数量必须大于0。",
					"MaterialInvInfoSaveValidator_2", "bd-sbd-opplugin", new Object[0]));
		}
		
		if(dataEntity.getBoolean("isreorderpointalert")
		   && reOrderPointQty.compareTo(MaterialInvInfoSaveValidator.ZERO) <= 0) {
			addErrorMessage(extendedDataEntity, ResManager.loadKDString("已启用再订货点预警，再订货点数量必须大于0。",
					"MaterialInvInfoSaveValidator_3", "bd-sbd-opplugin", new Object[0]));
		}
		
		if(dataEntity.getBoolean("issaftyinvalert")
		   && saftyInvQty.compareTo(MaterialInvInfoSaveValidator.ZERO) <= 0) {
			addErrorMessage(extendedDataEntity, ResManager.loadKDString("已启用安全库存预警，安全库存数量必须大于0。",
					"MaterialInvInfoSaveValidator_4", "bd-sbd-opplugin", new Object[0]));
		}
	}

	/**
	 * 已录入的库存数量须满足：最小库存≤安全库存≤再订货点≤最大库存
	 * @param extendedDataEntity
	 */
	private void invQtyRelationSaveValidate(ExtendedDataEntity extendedDataEntity) {
		DynamicObject dataEntity = extendedDataEntity.getDataEntity();
		// Only positive quantities take part, so a blank or zero level is left out of the ordering
		// instead of failing it.
		boolean isValid = true;
		BigDecimal minInvQty = dataEntity.getBigDecimal("mininvqty");
		BigDecimal reOrderPointQty =dataEntity.getBigDecimal("reorderpointqty");
		BigDecimal saftyInvQty = dataEntity.getBigDecimal("saftyinvqty");
		BigDecimal maxInvQty = dataEntity.getBigDecimal("maxinvqty");
		// Values are pushed in the order minimum, safety, reorder point, maximum, and fieldList
		// keeps the same order for the message.
		Stack<BigDecimal> validateStack = new Stack<>();
		List<String> fieldList = new ArrayList<>();
		
		if (minInvQty != null 
			&& minInvQty.compareTo(MaterialInvInfoSaveValidator.ZERO) > 0) {
			validateStack.push(minInvQty);
			fieldList.add(ResManager.loadKDString("最小库存", 
					"MaterialInvInfoSaveValidator_5", "bd-sbd-opplugin",	new Object[0]));
		}
		
		if (saftyInvQty != null 
			&& saftyInvQty.compareTo(MaterialInvInfoSaveValidator.ZERO) > 0) {
			validateStack.push(saftyInvQty);
			fieldList.add(ResManager.loadKDString("安全库存", 
					"MaterialInvInfoSaveValidator_6", "bd-sbd-opplugin",	new Object[0]));
		}
		
		if (reOrderPointQty != null 
			&& reOrderPointQty.compareTo(MaterialInvInfoSaveValidator.ZERO) > 0) {
			validateStack.push(reOrderPointQty);
			fieldList.add(ResManager.loadKDString("再订货点", 
					"MaterialInvInfoSaveValidator_7", "bd-sbd-opplugin",	new Object[0]));
		}
			
		if (maxInvQty != null 
			&& maxInvQty.compareTo(MaterialInvInfoSaveValidator.ZERO) > 0) {
			validateStack.push(maxInvQty);
			fieldList.add(ResManager.loadKDString("最大库存", 
					"MaterialInvInfoSaveValidator_8", "bd-sbd-opplugin", new Object[0]));
		}
			// With fewer than two entered levels there is nothing to compare.
			if (validateStack.size() <= 1) {
				return;
			}

		// Pops from the maximum end and compares each value with the one below it; equal values
		// pass. For example, minimum 10, safety 5 and maximum 20 give the stack [10,5,20]; 20 is
		// not less than 5, so it passes, then 5 is less than 10, so the check fails.
		while (validateStack.size() > 1) {
			BigDecimal top = validateStack.pop();
			if (top.compareTo(validateStack.peek()) < 0) {
				isValid = false;
				break;
			}
		}
		 
		if(!isValid) {
			// The message lists only the levels that were entered, such as [最小库存],[安全库存],[最大库存]
			// followed by 最小库存≤安全库存≤最大库存.
			String fieldNameStr = String.join("],[", fieldList);
			String fieldRelaStr = String.join("≤", fieldList);
			StringBuilder errorMsg = new StringBuilder();
			errorMsg.append('[').append(fieldNameStr).append(']');
			errorMsg.append(ResManager.loadKDString("必须符合大小关系：", 
					"MaterialInvInfoSaveValidator_9", "bd-sbd-opplugin", new Object[0])).append(fieldRelaStr);
			addErrorMessage(extendedDataEntity, errorMsg.toString());
		}
	}
}
