/*
 * Copies status and enable values from operator groups to their purchase groups and purchase
 * persons. One public entry point keeps only the passed groups of type CGZ; the other loads groups
 * by id. Both feed one private method that finds the matching purchase groups, loads the persons
 * by group id, and saves them. When enabling, persons are split by whether they are valid
 * operators of their group.
 */
package kd.bd.sbd.utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * <p>作业组状态同步到采购组、采购员</p>
 * 采购组按作业组的编码和创建组织对应（同作业组保存时的同步），采购员按所属作业组对应；
 * 启用时采购员同作业组保存：是作业组未失效分录的操作员才可用，否则禁用。
 */
public class GroupSynPurStateUtil {

    private static final String PUR_BIZGROUP = "pur_bizgroup";

    private static final String PUR_BIZPERSON = "pur_bizperson";

    private GroupSynPurStateUtil() {
    }

    /**
     * 只取采购组类型（CGZ）的作业组同步状态，按传入数据的编码和创建组织找采购组（作业组已删除时也可用）
     *
     * @param groups 作业组
     * @param status 数据状态，为空时不修改
     * @param enable 使用状态：1 可用，0 禁用
     */
    public static void synPurGroupStateFilter(DynamicObject[] groups, String status, String enable) {
        List<DynamicObject> purGroups = new ArrayList<>(groups.length);
        List<Long> groupIds = new ArrayList<>(groups.length);
        for (DynamicObject grp : groups) {
            // Only groups of type CGZ are synced; other groups are dropped from both the group
            // array and the id list.
            if ("CGZ".equals(grp.getString("operatorgrouptype"))) {
                purGroups.add(grp);
                // The primary key is parsed from its string form, so a non-numeric key throws
                // NumberFormatException.
                groupIds.add(Long.parseLong(grp.getPkValue().toString()));
            }
        }
        synPurGroupState(purGroups.toArray(new DynamicObject[0]), groupIds, status, enable);
    }

    /**
     * 同步作业组对应采购组及其采购员的状态
     *
     * @param groupIds 作业组id
     * @param status 数据状态，为空时不修改
     * @param enable 使用状态：1 可用，0 禁用
     */
    public static void synPurGroupState(List<Long> groupIds, String status, String enable) {
        if (groupIds == null || groupIds.isEmpty()) {
            return;
        }
        // 已删除的作业组查不到，其采购组无法按编码对应，只同步采购员；删除时应传入作业组数据
        DynamicObject[] groups = BusinessDataServiceHelper.load("bd_operatorgroup",
                "id,number,createorg,entryentity.operator,entryentity.invalid",
                new QFilter[] {new QFilter("id", "in", groupIds)});
        synPurGroupState(groups, groupIds, status, enable);
    }

    private static void synPurGroupState(DynamicObject[] groups, List<Long> groupIds, String status, String enable) {
        // An empty id list means nothing is synced, even when group objects were passed.
        if (groupIds.isEmpty()) {
            return;
        }
        List<DynamicObject> purGroups = new ArrayList<>(groups.length);
        for (DynamicObject grp : groups) {
            // Purchase groups are matched by number and, when set, by creating organization; a
            // group without createorg matches every purchase group with that number.
            QFilter filter = new QFilter("number", "=", grp.getString("number"));
            DynamicObject org = grp.getDynamicObject("createorg");
            if (org != null) {
                filter = filter.and(new QFilter("createorg", "=", org.getPkValue()));
            }
            // One query runs per operator group, and all matches are collected into one list.
            Collections.addAll(purGroups, BusinessDataServiceHelper.load(PUR_BIZGROUP, "id,enable,status", new QFilter[] {filter}));
        }
        // Persons are loaded by group id, so persons of groups that could not be loaded are still
        // found.
        DynamicObject[] persons = BusinessDataServiceHelper.load(PUR_BIZPERSON, "id,enable,status,number,group",
                new QFilter[] {new QFilter("group", "in", groupIds)});
        save(purGroups.toArray(new DynamicObject[0]), status, enable);
        // For disabling, or any enable value other than "1", every person gets the same values
        // without an operator check.
        if (!"1".equals(enable)) {
            save(persons, status, enable);
            return;
        }
        Set<String> validOperators = new HashSet<>();
        for (DynamicObject grp : groups) {
            for (DynamicObject row : grp.getDynamicObjectCollection("entryentity")) {
                DynamicObject operator = row.getDynamicObject("operator");
                if (operator != null && !row.getBoolean("invalid")) {
                    // The key joins group id and operator number, e.g. "100|OP01". Invalid entry
                    // rows and rows without an operator add nothing.
                    validOperators.add(grp.getPkValue() + "|" + operator.getString("number"));
                }
            }
        }
        List<DynamicObject> enabled = new ArrayList<>(persons.length);
        List<DynamicObject> disabled = new ArrayList<>(persons.length);
        // group_id is the stored id of the person's group reference, so keys match the group
        // primary key form. Persons whose group was not loaded find no key and end up disabled.
        for (DynamicObject person : persons) {
            (validOperators.contains(person.get("group_id") + "|" + person.getString("number")) ? enabled : disabled).add(person);
        }
        // Valid persons get "1" and the rest get "0"; the status is applied to both lists alike.
        save(enabled.toArray(new DynamicObject[0]), status, "1");
        save(disabled.toArray(new DynamicObject[0]), status, "0");
    }

    private static void save(DynamicObject[] objs, String status, String enable) {
        // An empty array skips the save call.
        if (objs.length == 0) {
            return;
        }
        for (DynamicObject obj : objs) {
            obj.set("enable", enable);
            // An empty status leaves each record's status unchanged; only enable is always
            // written.
            if (StringUtils.isNotEmpty(status)) {
                obj.set("status", status);
            }
        }
        SaveServiceHelper.save(objs);
    }
}
