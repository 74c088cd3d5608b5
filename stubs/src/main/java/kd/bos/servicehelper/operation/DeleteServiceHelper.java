// Stand-in for the host platform's API: deletes the stored objects the filters accept, with their entries.
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.stub.Meta;
import kd.bos.stub.Store;

public class DeleteServiceHelper {

    public static int delete(String entityName, QFilter[] filters) {
        List<Object> ids = new ArrayList<>();
        for (DynamicObject o : BusinessDataServiceHelper.load(entityName, "id", filters)) {
            ids.add(o.getPkValue());
        }
        Store.delete(Meta.type(entityName), ids);
        return ids.size();
    }
}
