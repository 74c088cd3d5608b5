/*
 * Keeps purchase groups (pur_bizgroup) and their member records (pur_bizperson) in step with
 * operator groups of type CGZ when they are saved. Before the save transaction, beforeSaveGrp
 * compares each saved group with its stored row. A type switch into or out of CGZ is passed to
 * GroupSynPurStateUtil, and a changed number or create org of a stored CGZ group is written to the
 * app cache as a pair of hash keys. After the transaction, synSaveGrp calls operatorGroupUpdate
 * for each saved CGZ group; that call reads the cached map to find and rename the purchase group.
 * synSaveGrp then saves the purchase groups and adds, updates or disables their members from the
 * group's entry rows.
 */
package kd.bd.sbd.opplugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import kd.bd.sbd.utils.GroupSynPurStateUtil;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class OperatorGropuSynSaveOp extends AbstractOperationServicePlugIn {
    /**
     * The app-cache region of the changed-group map handed from beforeSaveGrp to operatorGroupUpdate.
     */
    private static final String CACHE_OPERATOR_SYN_OP = "cache_operator_syn_op_key";

    /**
     * This save's own key in that region, so overlapping saves do not overwrite each other's map.
     */
    private final String cacheKey = CACHE_OPERATOR_SYN_OP + "_" + UUID.randomUUID();

    /**
     * Entity of the purchase groups matched to CGZ operator groups by number and create org,
     * renamed or created by operatorGroupUpdate.
     */
    private static final String PUR_BIZGROUP = "pur_bizgroup";

    /**
     * Entity of the member records that synSaveGrp loads by group id, creates for new entry rows
     * and enables or disables.
     */
    private static final String PUR_BIZPERSONGROUP = "pur_bizperson";

    private static Log log = LogFactory.getLog(OperatorGropuSynSaveOp.class);

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        String key = e.getOperationKey();
        // 在修改和创建操作前
        if ("save".equals(key)) {
            // 修改账号组名称暂存值处理
            this.beforeSaveGrp(e.getDataEntities());
        }
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        String key = e.getOperationKey();
        // 在修改和创建操作后
        if ("save".equals(key)) {
            // 维护同步到业务员表
            this.synSaveGrp(e.getDataEntities());
        }
    }

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        List<String> keys = e.getFieldKeys();
        keys.add("operator");
        keys.add("createorglongid");
        keys.add("opergrpnumber");
        keys.add("opergrpname");
        keys.add("opergrptype");
        keys.add("createorg");
        keys.add("number");
        keys.add("operatorgrouptype");
        keys.add("name");
        keys.add("enable");
        keys.add("invalid");
    }

    /**
     * Loads the stored bd_operatorgroup rows for the saved ids and compares them with the saved
     * entities, which oldMap holds by id despite its name. A saved group with no stored row takes
     * part in neither the type sync nor the change map.
     */
    private void beforeSaveGrp(DynamicObject[] datas) {
        HashMap<Long, DynamicObject> oldMap = new HashMap<>(1024);
        HashMap<String, DynamicObject> changeMap = new HashMap<>(1024);
        IAppCache appCache = AppCache.get(CACHE_OPERATOR_SYN_OP);
        // A map left over under this save's key is cleared first, so stale entries cannot redirect
        // this save's lookups.
        if (null != appCache.get(cacheKey, HashMap.class)) {
            appCache.remove(cacheKey);
        }
        ArrayList<Long> pkList = new ArrayList<>(1024);
        for (DynamicObject entry : datas) {
            pkList.add((Long)entry.getPkValue());
            oldMap.put(Long.parseLong(entry.getPkValue().toString()), entry);
        }
        // With no saved entities, nothing is loaded, cached or synced.
        if (!pkList.isEmpty()) {
            QFilter operatorGroupFilter = new QFilter("id", "in", pkList);
            DynamicObject[] operatorGroupList = BusinessDataServiceHelper
                .load("bd_operatorgroup", "id,number,operatorgrouptype,createorg", new QFilter[] {operatorGroupFilter});
            ArrayList<Long> enableTypeGrp = new ArrayList<>(datas.length);
            ArrayList<Long> disableTypeGrp = new ArrayList<>(datas.length);
            for (DynamicObject operatorGroup : operatorGroupList) {
                Long pkId = operatorGroup.getLong("id");
                // 获取新表单结果
                DynamicObject newGrp = oldMap.get(pkId);
                if (null != newGrp) {
                    String newType = newGrp.getString("operatorgrouptype");
                    String oldType = operatorGroup.getString("operatorgrouptype");
                    // Only a type change that enters or leaves CGZ counts. A stored "CGZ" saved as
                    // another type puts the id in disableTypeGrp, the reverse puts it in
                    // enableTypeGrp, and a change between two other types is ignored.
                    if (!newType.equals(oldType) && (newType.equals("CGZ") || oldType.equals("CGZ"))) {
                        if (newType.equals("CGZ")) {
                            enableTypeGrp.add(pkId);
                        } else {
                            disableTypeGrp.add(pkId);
                        }
                    }
                }
                // 如果是采购组
                if ("CGZ".equals(operatorGroup.getString("operatorgrouptype"))) {
                    String number = operatorGroup.getString("number");
                    String createOrg = operatorGroup.getDynamicObject("createorg") != null
                        ? operatorGroup.getDynamicObject("createorg").getString("id") : null;
                    // 获取新表单结果
                    String newNumber = oldMap.get(pkId).getString("number");
                    String newCreateOrg = oldMap.get(pkId).getDynamicObject("createorg") != null
                        ? oldMap.get(pkId).getDynamicObject("createorg").getString("id") : null;
                    // The condition holds when the number or the org changed. The stored values' key
                    // gives the saved group (to renumber the purchase group), the new values' key gives
                    // the stored group (to find it); both are what operatorGroupUpdate looks up.
                    if (!number.equals(newNumber) || !StringUtils.equals(newCreateOrg, createOrg)) {
                        // Key example: org id "100" and number "G1" give 48625 + 31 * 2250 =
                        // 118375, stored as "118375". A null org counts as 0, and the int sum
                        // wraps on overflow.
                        int createOrgHashValue = createOrg != null ? createOrg.hashCode() : 0;
                        changeMap.put(String.valueOf(createOrgHashValue + 31 * number.hashCode()), oldMap.get(pkId));
                        int newCreateOrgHashValue = newCreateOrg != null ? newCreateOrg.hashCode() : 0;
                        changeMap.put(String.valueOf(newCreateOrgHashValue + 31 * newNumber.hashCode()), operatorGroup);
                    }
                }
            }
            // The map is cached only when some CGZ group changed its number or org, so
            // operatorGroupUpdate finds no entry when both were kept.
            if (!changeMap.isEmpty()) {
                // 存入缓存，暂存修改值
                appCache.put(cacheKey, changeMap);
            }
            // 同步启用账号组状态
            if (enableTypeGrp.size() > 0) {
                // The sync is called with an empty second argument and "1" for groups that became
                // CGZ, and "0" below for groups that stopped being CGZ.
                GroupSynPurStateUtil.synPurGroupState(enableTypeGrp, "", "1");
            }
            // 同步禁用账号组状态
            if (disableTypeGrp.size() > 0) {
                GroupSynPurStateUtil.synPurGroupState(disableTypeGrp, "", "0");
            }
        }
    }

    /**
     * Fills its maps through operatorGroupUpdate: newOperatorGroup by hash key,
     * newOperatorGroupIdMap by group id, newOperator from entry id to its group, and
     * newOperatorValueMap from entry id to the entry row. It then saves in order: purchase groups,
     * members new to their group, existing members whose enable flag and person follow the entry
     * rows, then leftover members to disable.
     */
    private void synSaveGrp(DynamicObject[] datas) {
        HashMap<String, DynamicObject> newOperatorGroup = new HashMap<>(1024);
        ArrayList<DynamicObject> operatorGroupNewList = new ArrayList<>();
        HashMap<String, DynamicObject> newOperatorGroupIdMap = new HashMap<>(1024);
        HashMap<Long, DynamicObject> newOperator = new HashMap<>(1024);
        HashMap<Long, DynamicObject> newOperatorValueMap = new HashMap<>(1024);
        IAppCache appCache = AppCache.get(CACHE_OPERATOR_SYN_OP);
        for (DynamicObject grp : datas) {
            // Groups of any other type are skipped, so nothing below touches their purchase data.
            if ("CGZ".equals(grp.getString("operatorgrouptype"))) {
                // 账号组维护，包括操作员维护
                this.operatorGroupUpdate(grp, newOperatorGroup, newOperatorGroupIdMap, newOperator, newOperatorValueMap,
                    appCache, operatorGroupNewList);
            }
        }
        // The cache entry is removed once every group has read it, even when nothing is saved
        // below.
        appCache.remove(cacheKey);
        // 保存更新的采购组
        if (!newOperatorGroup.isEmpty()) {
            DynamicObject[] operatorSaveArray = new DynamicObject[operatorGroupNewList.size()];
            Object[] groupObjs = SaveServiceHelper.save(operatorGroupNewList.toArray(operatorSaveArray));
            log.info("save opertorGroup success:" + Arrays.toString(groupObjs));
            ArrayList<Long> selectGrpList = new ArrayList<>(1024);
            // Members are looked up by the saved operator groups' own ids, held in the member
            // records' group field.
            newOperatorGroup.forEach((k, v) -> selectGrpList.add(Long.parseLong(v.getPkValue().toString())));
            QFilter operatorFilter = new QFilter("group", "in", selectGrpList);
            // 查找采购组下所有操作员
            DynamicObject[] operatorList =
                BusinessDataServiceHelper.load(PUR_BIZPERSONGROUP, "number,group, enable,person", new QFilter[] {operatorFilter});
            ArrayList<DynamicObject> operatorArrayList = new ArrayList<>(1024);
            HashMap<String, DynamicObject> existOperator = new HashMap<>();
            ArrayList<DynamicObject> operatorNewArrayList = new ArrayList<>(1024);
            // 遍历当前账号组下所有操作员
            newOperator.forEach((k, v) -> operatorArrayList.add(newOperatorValueMap.get(k)));
            // 遍历采购组中所有操作员
            for (DynamicObject opr : operatorList) {
                // Keyed by group id and number, so a member of another group in the batch is not taken
                // for one of this group.
                existOperator.put(opr.get("group_id") + "|" + opr.getString("number"), opr);
            }
            // 找到新添加操作员
            operatorArrayList.forEach(v -> {
                DynamicObject object = v.getDynamicObject("operator");
                if (null != object) {
                    // An entry row counts as new when no member record exists for its group id and
                    // operator number. Rows without an operator are never added.
                    if (!existOperator.containsKey(v.getParent().getPkValue() + "|" + object.getString("number"))) {
                        operatorNewArrayList.add(v);
                    }
                }
            });
            // 采购组与操作员同步保存
            ArrayList<DynamicObject> operatorNewList = new ArrayList<>(operatorArrayList.size());
            // Operator numbers of all entry rows are collected, not only the new ones, to load the
            // bos_user records whose status and enable the new members copy.
            ArrayList<String> userList = new ArrayList<>(1024);
            operatorArrayList.forEach(v -> {
                DynamicObject object = v.getDynamicObject("operator");
                if (null != object) {
                    userList.add(object.getString("number"));
                }
            });
            QFilter userFilter = new QFilter("number", "in", userList);
            DynamicObject[] userArray = BusinessDataServiceHelper.load("bos_user",
                "number,status,enable,creator,createtime,modifier,modifytime", new QFilter[] {userFilter});
            HashMap<String, DynamicObject> userMsgMap = new HashMap<>(1024);
            for (DynamicObject entry : userArray) {
                userMsgMap.put(entry.getString("number"), entry);
            }
            // Each new row copies its creator, auditor and time from the source group, using the
            // modifier when set and otherwise the creator. If the group is not in the id map,
            // these values stay null.
            // 新添加的操作员赋值
            for (int i = 0; i < operatorNewArrayList.size(); i++) {
                // The operator is non-null here, because rows without one were left out of the new
                // list.
                String number = operatorNewArrayList.get(i).getDynamicObject("operator").getString("number");
                DynamicObject tempOper = BusinessDataServiceHelper.newDynamicObject(PUR_BIZPERSONGROUP);
                Long currentPk = Long.parseLong(operatorNewArrayList.get(i).getPkValue().toString());
                DynamicObject tempUser = userMsgMap.get(number);
                // newOperator maps the entry id to its saved group, so groupPk is that group's id
                // and the new member is filed under it.
                Object groupPk = newOperator.get(currentPk).getPkValue();
                DynamicObject sysGroup = null;
                if (null != groupPk) {
                    sysGroup = newOperatorGroupIdMap.get(groupPk.toString());
                }
                Long modifierId = null;
                Date modifyTime = null;
                Long createOrgId = null;
                // 设置创建人、时间和修改人，修改时间信息
                if (null != sysGroup) {
                    modifierId = 0L == sysGroup.getLong("modifier_id") ? sysGroup.getLong("creator_id")
                        : sysGroup.getLong("modifier_id");
                    createOrgId = sysGroup.getLong("createorg_id");
                    modifyTime = null == sysGroup.getDate("modifytime") ? sysGroup.getDate("createtime")
                        : sysGroup.getDate("modifytime");
                }
                tempOper.set("group_id", groupPk);
                // person_id takes the entry row's id, the same value the update pass below writes
                // for existing members.
                tempOper.set("person_id", operatorNewArrayList.get(i).getPkValue());
                // Status and enable are copied from the bos_user record found by the operator
                // number.
                tempOper.set("status", tempUser.getString("status"));
                tempOper.set("enable", tempUser.getString("enable"));
                tempOper.set("ctrlstrategy", newOperator.get(currentPk).getString("ctrlstrategy"));
                tempOper.set("creator_id", modifierId);
                tempOper.set("createtime", modifyTime);
                tempOper.set("createorg_id", createOrgId);
                tempOper.set("modifier_id", modifierId);
                tempOper.set("modifytime", modifyTime);
                tempOper.set("auditor_id", modifierId);
                tempOper.set("auditdate", modifyTime);
                tempOper.set("number", number);
                if (null != operatorNewArrayList.get(i).get("operator")) {
                    tempOper.set("name", operatorNewArrayList.get(i).getDynamicObject("operator").getString("name"));
                    tempOper.set("phone", operatorNewArrayList.get(i).getDynamicObject("operator").getString("phone"));
                    tempOper.set("user_id", operatorNewArrayList.get(i).getDynamicObject("operator").getPkValue());
                }
                operatorNewList.add(tempOper);
            }
            // 开始维护新增的操作员
            DynamicObject[] saveObjList = new DynamicObject[operatorNewList.size()];
            int index = 0;
            for (DynamicObject obj : operatorNewList) {
                saveObjList[index++] = obj;
            }
            // New members go through the full save operation with these option variables, while
            // the later passes write directly with SaveServiceHelper.
            if (index > 0) {
                OperateOption option = OperateOption.create();
                option.setVariableValue("isStrict", String.valueOf(false));
                option.setVariableValue("ishasright", String.valueOf(true));
                OperationResult result = OperationServiceHelper.executeOperate("save", PUR_BIZPERSONGROUP, saveObjList, option);
                log.info("save opertor success:" + result.getMessage());
            }
            // 更新采购组下操作员表单改变
            operatorNewList.clear();
            HashMap<String, DynamicObject> invalidMap = new HashMap<>(operatorArrayList.size());
            operatorArrayList.forEach(s -> {
                DynamicObject object = s.getDynamicObject("operator");
                if (null != object) {
                    // This uses the same group id and operator number key as existOperator, so
                    // each member record can find its own entry row.
                    invalidMap.put(s.getParent().getPkValue() + "|" + object.getString("number"), s);
                }
            });
            // Existing members still in their group's entry take their enable flag from that entry's
            // invalid field: invalid gives "0", otherwise "1", and the entry as person. A member not
            // found in its group's entries is disabled.
            boolean existInSysFlag = true;
            for (DynamicObject tempOper : operatorList) {
                // Member records without a number are left out of every update in this pass.
                if (null != tempOper.get("number")) {
                    existInSysFlag = true;
                    DynamicObject sysOper = invalidMap.get(tempOper.get("group_id") + "|" + tempOper.getString("number"));
                    if (null == sysOper) {
                        sysOper = tempOper;
                        existInSysFlag = false;
                    }
                    if (existInSysFlag) {
                        // 同步启用状态
                        Boolean invalid = sysOper.getBoolean("invalid");
                        if (null == invalid) {
                            // With no invalid value on the entry, the member is left unchanged and
                            // is not saved in this pass.
                            continue;
                        }
                        String sysEnable = invalid ? "0" : "1";
                        if (!tempOper.getString("enable").equals(sysEnable)) {
                            tempOper.set("enable", sysEnable);
                        }
                        tempOper.set("person_id", sysOper.getPkValue());
                    } else {
                        // 删除数据，直接禁用
                        tempOper.set("enable", "0");
                    }
                    operatorNewList.add(tempOper);
                }
            }
            // 开始维护变更操作员
            index = 0;
            saveObjList = new DynamicObject[operatorNewList.size()];
            for (DynamicObject obj : operatorNewList) {
                saveObjList[index++] = obj;
            }
            if (index > 0) {
                Object[] operatorObjs = SaveServiceHelper.save(saveObjList);
                log.info("update syn opertor success:" + Arrays.toString(operatorObjs));
            }
            // 禁用已经被删除的操作员
            ArrayList<DynamicObject> operatordelArrayList = new ArrayList<>(1024);
            // 所有系统人员映射
            HashMap<Object, DynamicObject> sysOperMap = new HashMap<>(operatorArrayList.size());
            operatorArrayList.forEach(s -> {
                sysOperMap.put(s.getPkValue(), s);
            });
            // The contains check skips members already put on the update list above. Of the rest,
            // those with a person whose id is not the id of any entry row of the saved groups are
            // disabled.
            existOperator.forEach((k, v) -> {
                // 采购组操作员表不存在 系统也不存在
                if (!operatorNewList.contains(v) && null != v.get("person")
                    && !sysOperMap.containsKey(v.getDynamicObject("person").getPkValue())) {
                    v.set("enable", "0");
                    operatordelArrayList.add(v);
                }
            });
            // 保存变更状态操作员
            index = 0;
            saveObjList = new DynamicObject[operatordelArrayList.size()];
            for (DynamicObject obj : operatordelArrayList) {
                saveObjList[index++] = obj;
            }
            if (index > 0) {
                Object[] operatorObjs = SaveServiceHelper.save(saveObjList);
                log.info("del state syn opertor success:" + Arrays.toString(operatorObjs));
            }
            // 账号组下已无操作员时，禁用采购组下全部操作员
            ArrayList<DynamicObject> operatorAlldelArrayList = new ArrayList<>(existOperator.size());
            // Only when no saved CGZ group has any entry row is every member loaded for these
            // groups disabled, including ones already saved above.
            if (operatorArrayList.isEmpty()) {
                existOperator.forEach((k, v) -> {
                    v.set("enable", "0");
                    operatorAlldelArrayList.add(v);
                });
            }
            // 保存变更状态操作员
            index = 0;
            saveObjList = new DynamicObject[operatorAlldelArrayList.size()];
            for (DynamicObject obj : operatorAlldelArrayList) {
                saveObjList[index++] = obj;
            }
            if (index > 0) {
                Object[] operatorObjs = SaveServiceHelper.save(saveObjList);
                log.info("all del state syn opertor success:" + Arrays.toString(operatorObjs));
            }
        }
    }

    /**
     * 更新采购组并收集对应操作员
     *
     * @param grp
     *            更改采购组实体
     * @param newOperatorGroup
     *            新采购组映射
     * @param newOperatorGroupIdMap
     *            新采购组Id映射
     * @param newOperator
     *            更新采购组对应操作员实体映射
     * @param newOperatorValueMap
     *            更新采购组对应操作员参数映射
     * @param appCache
     *            采购组修改值暂存查询缓存
     * @param operatorGroupNewList
     *            采购组插入更新列表
     */
    private void operatorGroupUpdate(DynamicObject grp, HashMap<String, DynamicObject> newOperatorGroup,
        HashMap<String, DynamicObject> newOperatorGroupIdMap, HashMap<Long, DynamicObject> newOperator,
        HashMap<Long, DynamicObject> newOperatorValueMap, IAppCache appCache, ArrayList<DynamicObject> operatorGroupNewList) {
        // 账号组更新
        String number = grp.getString("number");
        // A group without a create org uses a null org, which gives a hash of 0 in the key and
        // drops the org condition from the query below.
        String createOrg = grp.getDynamicObject("createorg") != null ? grp.getDynamicObject("createorg").getString("id") : null;
        int createOrgHashValue = createOrg != null ? createOrg.hashCode() : 0;
        // This is the same (org, number) key as in beforeSaveGrp, built from the saved values. It
        // equals the change map's new-values key when the number or org changed.
        String sysGroupHashKey = String.valueOf(createOrgHashValue + 31 * number.hashCode());
        newOperatorGroup.put(sysGroupHashKey, grp);
        Object pkValue = grp.getPkValue();
        if (null != pkValue) {
            // Groups without a primary key are left out of the id map, so new members filed under
            // them copy no creator, org or time.
            newOperatorGroupIdMap.put(pkValue.toString(), grp);
        }
        DynamicObjectCollection operCol = grp.getDynamicObjectCollection("entryentity");
        // 保存更新操作员
        for (DynamicObject oper : operCol) {
            // Both maps are keyed by the entry row's id; synSaveGrp joins them to get each row
            // with its group.
            newOperator.put(Long.parseLong(oper.getPkValue().toString()), grp);
            newOperatorValueMap.put(Long.parseLong(oper.getPkValue().toString()), oper);
        }
        HashMap<String, DynamicObject> changeMap = new HashMap<>(1024);
        // 获取修改暂存值
        if (null != appCache.get(cacheKey, HashMap.class)) {
            changeMap = appCache.get(cacheKey, HashMap.class);
        }
        // A hit means the group was renumbered or moved, so the stored group's old number and org
        // are used to find the purchase group that still carries them.
        if (changeMap.containsKey(sysGroupHashKey)) {
            DynamicObject newDyn = changeMap.get(sysGroupHashKey);
            number = newDyn.getString("number");
            createOrg = newDyn.getDynamicObject("createorg").getString("id");
        }
        // With no create org, only the number filters, so purchase groups with that number under
        // any org are matched.
        QFilter operatorGroupFilter = new QFilter("number", "=", number);
        if (createOrg != null) {
            operatorGroupFilter.and(new QFilter("createorg", "=", Long.valueOf(createOrg)));
        }
        DynamicObject[] operatorGroupList = BusinessDataServiceHelper.load(PUR_BIZGROUP, "id,number,name,createorg",
            new QFilter[] {operatorGroupFilter});
        ArrayList<String> existGrp = new ArrayList<>(operatorGroupList.length);
        for (DynamicObject operatorGroup : operatorGroupList) {
            String purNumber = operatorGroup.getString("number");
            String purCreateOrg = operatorGroup.getDynamicObject("createorg") != null
                ? operatorGroup.getDynamicObject("createorg").getString("id") : null;
            int purCreateOrgHashValue = purCreateOrg != null ? purCreateOrg.hashCode() : 0;
            String changeMapKey = String.valueOf(purCreateOrgHashValue + 31 * purNumber.hashCode());
            // A hit on a loaded purchase group's own key means it still has a changed group's
            // stored values, so it takes the saved number and org.
            if (changeMap.containsKey(changeMapKey)) {
                purNumber = changeMap.get(changeMapKey).getString("number");
                purCreateOrg = changeMap.get(changeMapKey).getDynamicObject("createorg").getString("id");
                operatorGroup.set("number", purNumber);
                operatorGroup.set("createorg", purCreateOrg);
                // The recomputed key uses the new number and org, so it matches the saved group's key.
                changeMapKey = String.valueOf(purCreateOrg.hashCode() + 31 * purNumber.hashCode());
            }
            // The purchase group's name is set to the saved group's name whenever the two differ.
            if (!operatorGroup.getString("name").equals(grp.getString("name"))) {
                operatorGroup.set("name", grp.getString("name"));
            }
            // existGrp collects the keys the loaded purchase groups end up with, so the loop below
            // can tell whether this group is already covered.
            existGrp.add(changeMapKey);
            // 账号组维护
            operatorGroupNewList.add(operatorGroup);
        }
        // Only this group's entry is taken: the groups collected earlier in the batch were added on
        // their own calls.
        for (Map.Entry<String, DynamicObject> entry : newOperatorGroup.entrySet()) {
            if (entry.getValue() == grp && !existGrp.contains(entry.getKey())) {
                // No loaded purchase group matched this group's key, so a new one is created with
                // the saved number, name and create org and the current time.
                DynamicObject operatorGroup = BusinessDataServiceHelper.newDynamicObject(PUR_BIZGROUP);
                operatorGroup.set("number", entry.getValue().getString("number"));
                operatorGroup.set("name", entry.getValue().getString("name"));
                operatorGroup.set("createorg", entry.getValue().getDynamicObject("createorg"));
                operatorGroup.set("createtime", TimeServiceHelper.now());
                // 账号组维护
                operatorGroupNewList.add(operatorGroup);
            }
        }
    }
}
