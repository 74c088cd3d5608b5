// Stand-in for the host platform's API: units a material may use (read from the unit-conversion entity
// bd_measureunitconv) and the filter for base data of an org.
package kd.bos.servicehelper.basedata;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class BaseDataServiceHelper {

    public static List<Long> getAssistMUListResult(Long materialId, Long baseUnitId, String convertType) {
        return getAssistMUListResult(materialId, baseUnitId, convertType, Boolean.FALSE);
    }

    /** The base unit and the units with a conversion of the given type to it: the material's own and, when asked, the general ones. */
    public static List<Long> getAssistMUListResult(Long materialId, Long baseUnitId, String convertType, Boolean withGeneral) {
        List<Long> units = new ArrayList<>();
        units.add(baseUnitId);
        QFilter filter = new QFilter("baseunit", "=", baseUnitId).and("converttype", "=", convertType);
        for (DynamicObject conv : BusinessDataServiceHelper.load("bd_measureunitconv", "measureunit,material", new QFilter[] {filter})) {
            long material = conv.getLong("material_id");
            if ((material == materialId || (material == 0L && Boolean.TRUE.equals(withGeneral))) && !units.contains(conv.getLong("measureunit_id"))) {
                units.add(conv.getLong("measureunit_id"));
            }
        }
        return units;
    }

    /** Base data that the org may use: here, the data the org created. */
    public static QFilter getBaseDataFilter(String entityName, Long orgId) {
        return new QFilter("createorg", "=", orgId);
    }
}
