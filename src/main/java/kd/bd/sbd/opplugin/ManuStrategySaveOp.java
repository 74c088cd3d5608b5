/*
 * For the "save" operation only, rebuilds each record's noupdateinvdim collection. The result
 * holds every bd_manustrategydim record with inventorydim "A" whose id is not already listed in
 * the record's invisolation collection. Other operation keys leave records untouched.
 */
package kd.bd.sbd.opplugin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * <pre>
 * 生产调配单配置保存插件
 * </pre>
 */
public class ManuStrategySaveOp extends AbstractOperationServicePlugIn {

    private static final String BD_MANUSTRATEGYDIM = "bd_manustrategydim";
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        String key = e.getOperationKey();
        if ("save".equals(key)) {
            DynamicObject[] entities = e.getDataEntities();
            for (DynamicObject ms : entities) {
                // The filter does not depend on ms, so each record is compared with the same
                // dimension list.
                QFilter[] qFilters = new QFilter[] { new QFilter("inventorydim", QCP.equals, "A") };
                DynamicObject[] allDatas = BusinessDataServiceHelper.load(BD_MANUSTRATEGYDIM, "id,inventorydim", qFilters);
                DynamicObjectCollection invisolations = ms.getDynamicObjectCollection("invisolation");
                DynamicObjectCollection noupdateinvdim = ms.getDynamicObjectCollection("noupdateinvdim");
                // Clearing first makes this a full rebuild, so a dimension later added to
                // invisolation drops out of noupdateinvdim on the next save.
                noupdateinvdim.clear();
                for (DynamicObject data : allDatas) {
                    long id = data.getLong("id");
                    boolean isExist = false;
                    // Compares ids one by one. For example, with dimensions 1, 2 and 3 and
                    // invisolation holding 2, rows for 1 and 3 are added.
                    for (DynamicObject invIsolation : invisolations) {
                        long existId = invIsolation.getLong("fbasedataid.id");
                        if (existId == id){
                            isExist = true;
                            break;
                        }
                    }
                    if (!isExist) {
                        DynamicObject noUpdateInv = noupdateinvdim.addNew();
                        // Sets both the base data object and its id on the new row.
                        noUpdateInv.set("fbasedataid", data);
                        noUpdateInv.set("fbasedataid.id", id);
                    }
                }
            }
        }
    }
}
