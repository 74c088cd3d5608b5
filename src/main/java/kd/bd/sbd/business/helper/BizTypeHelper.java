/*
 * Finds which bill types are bound to a given business type. queryAllBillTypeParameter loads the
 * id and parameter of every bill type as one DataSet. findBillTypeIdByBizTypeId walks that
 * DataSet, parses each parameter as JSON and collects the ids whose biztype value holds the wanted
 * id.
 */
package kd.bd.sbd.business.helper;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import com.alibaba.fastjson.JSON;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * <p>业务类型辅助</p>
 * 单据类型参数 parameter 为JSON，其 biztype 为一个或一组业务类型id，如 {"biztype":[1,2]}。
 */
public class BizTypeHelper {

    private BizTypeHelper() {
    }

    /**
     * 查询全部单据类型参数：id, parameter
     */
    public static DataSet queryAllBillTypeParameter() {
        return QueryServiceHelper.queryDataSet(BizTypeHelper.class.getName(), "bos_billtype", "id,parameter",
                new QFilter[0], null);
    }

    /**
     * 取参数中含此业务类型的单据类型id
     */
    public static Set<Long> findBillTypeIdByBizTypeId(Long bizTypeId, DataSet billTypeParameters) {
        Set<Long> billTypeIds = new HashSet<>(16);
        for (Row row : billTypeParameters) {
            String parameter = row.getString("parameter");
            // A null parameter, or one that is not a JSON object, is skipped instead of stopping
            // the scan.
            if (parameter == null || !JSON.isValidObject(parameter)) {
                continue;
            }
            Object bizTypes = JSON.parseObject(parameter).get("biztype");
            if (bizTypes == null) {
                continue;
            }
            // A single biztype value is wrapped in a one-element collection, so {"biztype":5} and
            // {"biztype":[1,5]} go through the same loop.
            Collection<?> ids = bizTypes instanceof Collection ? (Collection<?>) bizTypes : Collections.singleton(bizTypes);
            for (Object id : ids) {
                // Both sides are compared as strings, so a Long id of 5 matches a JSON integer 5
                // or the string "5" alike.
                if (String.valueOf(bizTypeId).equals(String.valueOf(id))) {
                    billTypeIds.add(row.getLong("id"));
                    break;
                }
            }
        }
        return billTypeIds;
    }
}
