// Stand-in for the host platform's API: the reference check of base data by entity name.
package kd.bos.servicehelper.basedata;

import java.util.Collection;
import java.util.Map;

import kd.bos.basedataref.BaseDataCheckRefrence;
import kd.bos.basedataref.BaseDataCheckRefrenceResult;
import kd.bos.stub.Meta;

public class BaseDataRefrenceHelper {

    /** The references to the given ids, leaving out the entities in ignoreRefEntityIds; the other two filters are not used. */
    public static Map<Object, BaseDataCheckRefrenceResult> checkRefrenced(String entityNumber, Object[] pks,
        Collection<String> ignoreRefEntityIds, Collection<String> ignoreRefTables, Collection<String> ignoreRefCols) {
        BaseDataCheckRefrence checker = new BaseDataCheckRefrence();
        if (ignoreRefEntityIds != null) {
            checker.getIgnoreRefEntityIds().addAll(ignoreRefEntityIds);
        }
        return checker.checkRef(Meta.type(entityNumber), pks);
    }
}
