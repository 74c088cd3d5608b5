/*
 * Business event handler that fills in trace numbers on the bills named by an event's business
 * keys. handleEvent reads an enabled trace-number rule and the enabled, status C manufacturing
 * strategy config for the entity, and builds the field mapping with getBillParams. It then loads
 * the bills, calls TrackNumberService.autoGenerateTrackNumber, writes the returned numbers onto
 * header or entry rows and saves them. Last, it passes the numbers the service lists for release
 * to deleteTrackNumber. The instance fields carry the rule, config and parameters from one call to
 * the next.
 */
package kd.bd.sbd.opplugin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bec.api.IEventServicePlugin;
import kd.bos.bec.model.EntityEvent;
import kd.bos.bec.model.KDBizEvent;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * <p>
 * 单据事件触发时自动生成跟踪号
 * </p>
 */
public class TrackNumberAutoGenOp implements IEventServicePlugin {
    // 入参
    private static final String BILLS = "bills";
    /**
     * Keys of the parameter map sent to the trace-number service; the value of COL_ORG is itself
     * the key name storageorg.
     */
    private static final String BILL_NUMBER = "billNumber";
    private static final String BILL_TYPE = "billType";
    private static final String ENTITYNAME = "entityName";
    private static final String ENTRYNAME = "entryName";
    private static final String RULE = "rule";
    private static final String COL_MATERIAL = "materialColName";
    private static final String COL_SEQ = "seqColName";
    private static final String COL_ORG = "storageorg";
    private static final String COL_TRACKNUMBER = "tracknumberColName";
    // 入参
    private Map<String, Object> params;
    /**
     * rule and manuStrConfig are loaded only while params is still null, that is, on the first
     * call on this instance or after a call where getBillParams returned null; other calls reuse
     * them.
     */
    private DynamicObject rule;
    private DynamicObject manuStrConfig;

    /**
     * 缺省的服务方法。
     *
     * @param evt 事件参数
     * @return 服务调用的结果
     */
    @Override
    public Object handleEvent(final KDBizEvent evt) {
        // The cast expects an entity event; any other KDBizEvent subtype throws
        // ClassCastException.
        EntityEvent e = (EntityEvent) evt;

        if (params == null) {
            // 获取自动产生号码规则
            rule = getRule();
            // 从制造范围配置
            manuStrConfig = getManuStrConfig(e.getEntityNumber());
        }
        // 自动跟踪号产生规则
        // 制造范围配置
        if (rule == null || manuStrConfig == null) {
            // Without a rule or a config no numbers are generated and null is returned.
            return null;
        }
        // BILLS字段是所有单据共有的
        params = getBillParams(manuStrConfig, rule, e.getEntityNumber());
        if (params == null) {
            return null;
        }
        // Events without business keys end here, after params has already been stored.
        if (e.getBusinesskeys() == null || e.getBusinesskeys().isEmpty()) {
            return null;
        }
        // The set drops duplicate keys so each bill loads once; each key must be a numeric string,
        // or parseLong throws.
        Set<Long> bks = new HashSet<>(16);
        for (int i = 0; i < e.getBusinesskeys().size(); i++) {
            bks.add(Long.parseLong(e.getBusinesskeys().get(i)));
        }
        // 单据
        DynamicObject[] bills =
            BusinessDataServiceHelper.load(bks.toArray(), EntityMetadataCache.getDataEntityType(e.getEntityNumber()));
        if (bills == null || bills.length < 1) {
            return null;
        }
        // The bill type is taken from the first loaded bill and used for the whole batch.
        if (params.get(BILL_TYPE) == null) {
            params.put(BILL_TYPE, getBillType(bills[0], e.getEntityNumber()));
        }
        if (params != null) {
            params.put(BILLS, bills);
        }
        // 返回的跟踪号
        Map<String, Object> sns = (Map<String, Object>) DispatchServiceHelper.invokeBizService("bd", "sbd", "TrackNumberService", "autoGenerateTrackNumber", new Object[]{params});
        // The result maps a header or entry primary key, as a string, to its new number, with
        // ERROR and DELTRACKNUMBER as reserved keys; an empty result ends the call without saving.
        if (sns == null || sns.size() == 0) {
            return null;
        }
        // 如果错误不为空，抛异常，回滚
        if (sns.get("ERROR") != null) {
            throw new KDBizException(sns.get("ERROR") == null ? "" : sns.get("ERROR").toString());

        }
        // Numbers the service lists for release; they are sent to deleteTrackNumber only after the
        // bills have been saved.
        Set<String> delTrackNumbers = (Set<String>) sns.get("DELTRACKNUMBER");

        // 更新跟踪号
        List<DynamicObject> updateTrackNumbers = new ArrayList<>(16);
        // 将跟踪号写入单据
        String[] trackCols = params.get(COL_TRACKNUMBER).toString().split("\\.");
        // getBillParams keeps the dotted form only when its prefix is an entry, so the split
        // length picks the branch. For example, "entry.tn" writes tn on rows of the entry named by
        // ENTRYNAME, while "tn" writes on the header.
        for (int i = 0; i < bills.length; i++) {
            DynamicObject dataEntity = bills[i];
            if (dataEntity == null) {
                continue;
            }

            if (trackCols.length == 1) {
                if (sns.get(dataEntity.getPkValue().toString()) != null) {
                    // 表头跟踪号
                    dataEntity.set(trackCols[0], sns.get(dataEntity.getPkValue().toString()));
                    // Only objects that received a number are collected, so the update touches
                    // nothing else.
                    updateTrackNumbers.add(dataEntity);
                }
            } else {
                // ENTRYNAME was set from the same trace-number field, so it names the entry that
                // holds trackCols[1].
                DynamicObjectCollection billEntry = dataEntity.getDynamicObjectCollection(params.get(ENTRYNAME).toString());
                if (billEntry == null) {
                    continue;
                }
                for (DynamicObject dynamicObject : billEntry) {
                    if (sns.get(dynamicObject.getPkValue().toString()) != null) {
                        // 分录跟踪号
                        dynamicObject.set(trackCols[1], sns.get(dynamicObject.getPkValue().toString()));
                        updateTrackNumbers.add(dynamicObject);
                    }
                }
            }
        }

        // 保存
        DynamicObject[] objs = new DynamicObject[updateTrackNumbers.size()];
        // Header and entry objects are saved in one update call; when nothing was collected, an
        // empty array is passed.
        SaveServiceHelper.update(updateTrackNumbers.toArray(objs));

        // 调用取消保留跟踪号的接口
        if (delTrackNumbers != null && delTrackNumbers.size() > 0) {
            List<String> billEntrys = new ArrayList<>(delTrackNumbers);
            DispatchServiceHelper.invokeBizService("bd", "sbd", "TrackNumberService", "deleteTrackNumber", new Object[]{billEntrys});
        }

        // "OK" is returned only after the save and any release request have run.
        return "OK";
    }

    /**
     * 入参参数组装以后产生跟踪号
     *
     * @param manuStrConfig 制造范围参数
     * @param rule          规则
     * @param entityName    实体名称
     * @return 参数集合，缺少必须字段时返回null
     */
    private Map<String, Object> getBillParams(final DynamicObject manuStrConfig, final DynamicObject rule,
                                              final String entityName) {
        // 实体名称
        // 子实体
        String entryName = "";
        // 物料字段名称：
        // 使用参数的子实体字段编码.字段编码，如billhead.material
        // 跟踪号，格式同上
        String materialColName = "";
        // 跟踪号
        String tracknumberColName = "";
        // 单据号名称：使用约定的单据号名称：billno
        String billNumber = "billno";
        // 序列号名称：seq
        String seqColName = "seq";
        // 存放对应的字段名
        String storageOrgColName = "";

        // getAllEntities maps the header and each entry by key, which isEntryField uses to tell
        // entry paths from header paths.
        MainEntityType billEntityType = MetadataServiceHelper.getDataEntityType(entityName);
        Map<String, EntityType> propertyMap = billEntityType.getAllEntities();
        Map<String, Object> returnParams = new HashMap<>(16);

        // 自动跟踪号产生规则
        // 制造范围配置
        if (manuStrConfig == null || rule == null) {
            return null;
        }
        // 找到对应的entry行
        DynamicObjectCollection entryEntitys = manuStrConfig.getDynamicObjectCollection("entryentity");
        if (entryEntitys == null) {
            return null;
        }
        // If several config rows name this entity, the last matching row in the collection wins.
        DynamicObject subEntryForMine = null;
        for (DynamicObject subEntry : entryEntitys) {
            if (subEntry.get("billentity") == null) {
                continue;
            }
            // A config row is matched by comparing the number of its bill entity with the event's
            // entity number.
            if (((DynamicObject) subEntry.get("billentity")).get("number").equals(entityName)) {
                subEntryForMine = subEntry;
            }
        }

        if (subEntryForMine == null) {
            return null;
        }
        // 寻找subentryentity
        DynamicObjectCollection subentryEntitys = subEntryForMine.getDynamicObjectCollection("subentryentity");
        if (subentryEntitys == null) {
            return null;
        }
        for (DynamicObject subEntry : subentryEntitys) {
            if (subEntry.get("dimension") == null) {
                continue;
            }
            // Each sub-row maps one dimension code to a field path on the bill; rows without a
            // field match no branch.
            String dimension = ((DynamicObject) subEntry.get("dimension")).get("number").toString();
            String[] fields = null;
            if (subEntry.get("field") != null) {
                fields = subEntry.get("field").toString().split("\\.");
                boolean isEntryField = isEntryField(propertyMap, fields);

                // GZ001 sets the trace-number field and, for an entry field, the entry name too; a
                // later GZ001 row overwrites an earlier one.
                if (dimension.equals("GZ001")) {
                    // 跟踪号字段
                    if (isEntryField) {
                        // Only the first two path segments are kept.
                        tracknumberColName = fields[0] + '.' + fields[1];
                        entryName = fields[0];
                    } else {
                        tracknumberColName = fields[0];
                    }
                } else if (dimension.equals("GZ002") || dimension.equals("GZ003")) {
                    // 来源单据类型和来源单据编号不需处理
                    continue;
                } else if (dimension.equals("GZ004")) {
                    // 当前业务单据上的库存组织
                    // 根据单据不同取不同的位置字段
                    if (isEntryField) {
                        storageOrgColName = fields[0] + '.' + fields[1];
                    } else {
                        storageOrgColName = fields[0];
                    }
                } else if (dimension.equals("GZ005")) {
                    // 当前业务单据上的物料
                    // 根据单据不同取不同的位置字段
                    if (isEntryField) {
                        materialColName = fields[0] + '.' + fields[1];
                    } else {
                        materialColName = fields[0];
                    }
                }
            }

        }
        // 检查参数必须的选项
        if (StringUtils.isBlank(materialColName) || StringUtils.isBlank(tracknumberColName)
            || StringUtils.isBlank(storageOrgColName)) {
            // The material, trace-number and storage-org fields are required, while GZ002 and
            // GZ003 are not; entryName stays empty when the trace number is a header field.
            return null;
        }

        // billno and seq are fixed names, not read from the config.
        returnParams.put(ENTITYNAME, entityName);
        returnParams.put(ENTRYNAME, entryName);
        returnParams.put(COL_SEQ, seqColName);
        returnParams.put(COL_MATERIAL, materialColName);
        returnParams.put(COL_TRACKNUMBER, tracknumberColName);
        returnParams.put(BILL_NUMBER, billNumber);
        returnParams.put(COL_ORG, storageOrgColName);
        returnParams.put(RULE, rule);
        return returnParams;
    }

    /**
     * 判断是否分录字段
     *
     * @param propertyMap 字段集合
     * @param fields      分录字段
     * @return 是否分录字段
     */
    private boolean isEntryField(final Map<String, EntityType> propertyMap, final String[] fields) {
        // A single-segment path is a header field. A dotted path counts as an entry field only
        // when its first segment names an EntryType, so a base-data sub-field such as org.number,
        // whose prefix is not an entity, stays a header field.
        if (fields.length > 1) {
            EntityType property = propertyMap.get(fields[0]);
            return property instanceof EntryType;
        }
        return false;
    }

    private DynamicObject getManuStrConfig(final String entityName) {
        // 找到单据体中的manustrconfig
        QFilter billEntityFilter = new QFilter("entryentity.billentity", QCP.equals, entityName);
        // Only enabled configs with status C whose entry references this entity are loaded,
        // through the cached loader.
        QFilter enableFilter = new QFilter("enable", QCP.equals, "1");
        QFilter statusFilter = new QFilter("status", QCP.equals, "C");

        Map<Object, DynamicObject> manustrconfig = BusinessDataServiceHelper.loadFromCache("bd_manustrconfig", new QFilter[]{billEntityFilter, enableFilter, statusFilter});
        DynamicObject mscEntry = null;
        if (manustrconfig == null || manustrconfig.size() < 1) {
            return null;
        }

        // When several configs match, the last one in the map's iteration order is returned.
        for (DynamicObject value : manustrconfig.values()) {
            mscEntry = value;
        }
        return mscEntry;
    }

    /**
     * 寻找启用的规则
     *
     * @return 规则，未找到时返回null
     */
    private DynamicObject getRule() {
        DynamicObject rule = null;
        // Only rules that are enabled and flagged for trace numbers qualify; as with the config,
        // the last one iterated is returned.
        QFilter trackNumberFilter = new QFilter("useintracknumber", QCP.equals, '1');
        QFilter enableFilter = new QFilter("enable", QCP.equals, '1');
        Map<Object, DynamicObject> mapRule =
            BusinessDataServiceHelper.loadFromCache("bd_lotcoderule", new QFilter[]{trackNumberFilter, enableFilter});

        if (mapRule == null || mapRule.size() < 1) {
            return null;
        }
        for (DynamicObject value : mapRule.values()) {
            rule = value;
        }
        return rule;
    }

    private DynamicObject getBillType(final DynamicObject bill, final String entityName) {
        DynamicObject billType = null;
        if (bill != null) {
            MainEntityType appBillMainType = MetadataServiceHelper.getDataEntityType(entityName);
            DataEntityPropertyCollection entityPro = appBillMainType.getProperties();
            // The first header property that is base data of bos_billtype supplies the bill's own
            // type value.
            for (IDataEntityProperty en : entityPro) {
                if (en instanceof BasedataProp) {
                    if ("bos_billtype".equals(((BasedataProp) en).getBaseEntityId())) {
                        billType = bill.get(en.getName()) == null ? null : (DynamicObject) bill.get(en.getName());
                        break;
                    }
                }
            }
        }

        if (billType == null) {
            // Falls back to the bos_billtype whose form id equals the entity number, loading only
            // id and number; null is returned if none exists.
            QFilter qFilter = new QFilter("billformid.id", QCP.equals, entityName);
            billType =
                BusinessDataServiceHelper.loadSingle("bos_billtype", "id,number", new QFilter[]{qFilter});
        }
        return billType;
    }
}
