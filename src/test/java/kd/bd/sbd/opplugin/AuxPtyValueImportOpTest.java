/*
 * Drives the auxiliary property value import directly: initialize with an import context,
 * importRows with JSON rows that name the material and auxiliary property by number, then save.
 * Each seeded record covers a check: M1 and A1 pass; M2 and A2 fail on status and enable, and M2
 * also on the aux-property switch; M9 does not exist. A3 points to a flex property whose formid
 * differs, so it is reported as not existing.
 */
package kd.bd.sbd.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bd.sbd.OperationTestBase;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.plugin.impt.ImportContext;
import kd.bos.servicehelper.QueryServiceHelper;

public class AuxPtyValueImportOpTest extends OperationTestBase {

    @Test
    public void importDropsRowsWithBadMaterialOrAuxProperty() {
        seed("bd_material", "{\"id\": 1, \"number\": \"M1\", \"status\": \"C\", \"enable\": \"1\", \"isuseauxpty\": true}");
        seed("bd_material", "{\"id\": 2, \"number\": \"M2\", \"status\": \"A\", \"enable\": \"0\"}");
        seed("bd_flexproperty", "{\"id\": 60, \"formid\": \"bd_flexauxprop\"}");
        seed("bd_flexproperty", "{\"id\": 61, \"formid\": \"bd_other\"}");
        seed("bd_auxproperty", "{\"id\": 70, \"number\": \"A1\", \"status\": \"C\", \"enable\": \"1\", \"flexid\": 60}");
        seed("bd_auxproperty", "{\"id\": 71, \"number\": \"A2\", \"status\": \"B\", \"enable\": \"0\", \"flexid\": 60}");
        seed("bd_auxproperty", "{\"id\": 72, \"number\": \"A3\", \"status\": \"C\", \"enable\": \"1\", \"flexid\": 61}");
        AuxPtyValueDataImportOp op = new AuxPtyValueDataImportOp();
        op.initialize(new ImportContext("bd_auxptyvalue", new HashMap<>()));
        ImportLogger logger = new ImportLogger();
        // Rows 2 and 3 are each logged on one line that joins every failed check, and only row 1
        // is saved.
        assertEquals("[failed [1]]", String.valueOf(op.importRows(JSON.parseArray("[{\"material\": {\"number\": \"M1\"}, \"auxpty\": {\"number\": \"A1\"}},"
            + "{\"material\": {\"number\": \"M2\"}, \"auxpty\": {\"number\": \"A2\"}},"
            + "{\"material\": {\"number\": \"M9\"}, \"auxpty\": {\"number\": \"A3\"}}]").toJavaList(com.alibaba.fastjson.JSONObject.class), logger)));
        assertEquals(List.of("row 2: 引用的物料数据，数据状态必须是已审核。引用的物料数据，使用状态必须是启用。引用的物料数据，必须启用辅助属性。"
            + "引用的辅助属性数据，数据状态必须是已审核。引用的辅助属性数据，使用状态必须是启用。",
            "row 3: 引用的物料数据不存在。引用的辅助属性数据不存在。"), logger.getLines());
        DynamicObjectCollection saved = QueryServiceHelper.query("bd_auxptyvalue", "material,auxpty", null);
        assertEquals(1, saved.size());
        assertEquals("1/70", saved.get(0).getLong("material") + "/" + saved.get(0).getLong("auxpty"));

        // Importing M1/A1 again adds a second row, so pairs already stored are not skipped.
        assertEquals("[success [2]]", String.valueOf(op.importRows(JSON.parseArray("[{\"material\": {\"number\": \"M1\"}, \"auxpty\": {\"number\": \"A1\"}}]")
            .toJavaList(com.alibaba.fastjson.JSONObject.class), logger)));
        // Saving an empty list returns null and writes nothing.
        assertNull(op.save(new ArrayList<>(), logger));
        assertEquals(2, QueryServiceHelper.query("bd_auxptyvalue", "id", null).size());
    }
}
