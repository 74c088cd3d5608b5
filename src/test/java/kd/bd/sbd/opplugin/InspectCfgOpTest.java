/*
 * Tests the inspection configuration save, sync and import operations. Save copies number and name
 * from the material and rebuilds the header flags from the entries' inspect types. Sync fills a
 * default entry list only into records that have no entries, and the import op narrows its
 * override fields. The five inspect type ids are seeded in seedData so that entries can reference
 * them.
 */
package kd.bd.sbd.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bd.sbd.OperationTestBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.impt.ImportContext;

public class InspectCfgOpTest extends OperationTestBase {

    /**
     * Ids are kept as strings so they can be spliced into JSON unchanged.
     */
    private static final String QC = "959929179238017024", FW = "960041773667747840", FI = "960042738642880512",
        FINISH = "960000000000000001", STOCK = "960000000000000005";

    @BeforeEach
    public void seedData() {
        seed("bd_material", "{\"id\": 1, \"number\": \"M1\", \"name\": \"钢板\"}");
        seed("bd_material", "{\"id\": 2, \"number\": \"M2\", \"configproperties\": \"3\"}");
        seed("bd_supplier", "{\"id\": 30, \"number\": \"S1\"}");
        seed("bd_supplier", "{\"id\": 31, \"number\": \"S2\"}");
        for (String id : new String[] {QC, FW, FI, FINISH, STOCK}) {
            // Each id has 18 digits, so substring(15) keeps the last three, e.g. T024 for QC.
            seed("bd_inspecttype", "{\"id\": " + id + ", \"number\": \"T" + id.substring(15) + "\"}");
        }
    }

    @Test
    public void saveRebuildsHistoryFlagsFromEntries() {
        DynamicObject cfg = create("bd_inspect_cfg", "{\"masterid\": 1, \"stockflg\": true, \"entryentity\": ["
            + "{\"inspecttype\": " + QC + "}, {\"inspecttype\": " + FW + "}, {\"inspecttype\": " + FINISH + ", \"nocheckflag\": true}]}");
        OperationResult result = run("save", "bd_inspect_cfg", cfg);
        assertTrue(result.isSuccess(), result.getMessage());
        DynamicObject stored = load("bd_inspect_cfg", cfg.getPkValue());
        // Number and name are copied from material 1.
        assertEquals("M1", stored.getString("number"));
        assertEquals("钢板", stored.getString("name"));
        // The QC, FW and FINISH entries set the first three flags; stockflg, sent as true, is
        // cleared because no STOCK entry exists; nocheckflg follows the FINISH entry's
        // nocheckflag.
        assertEquals("[true, true, true, false, false, true]", flags(stored, "qcpflg", "procedureflg", "finishflg", "stockflg", "osqcpflg", "nocheckflg"));

        // Removing the FINISH row clears both finishflg and nocheckflg on the next save.
        stored.getDynamicObjectCollection("entryentity").remove(2);
        assertTrue(run("save", "bd_inspect_cfg", stored).isSuccess());
        assertEquals("[false, false]", flags(load("bd_inspect_cfg", cfg.getPkValue()), "finishflg", "nocheckflg"));
    }

    @Test
    public void saveRefusesFeaturePartAndRepeatedSupplier() {
        OperationResult refused = run("save", "bd_inspect_cfg", create("bd_inspect_cfg",
            "{\"masterid\": 2, \"entryqcp\": [{\"supplier\": 30}, {\"supplier\": 31}, {\"supplier\": 30}]}"));
        assertFalse(refused.isSuccess());
        // Material 2 has configproperties 3, and supplier 30 appears twice; both messages come
        // from one save.
        assertEquals("[配置属性为特征件的物料不可质检。, 存在重复的供应商。]", messages(refused));
        OperationResult blanks = run("save", "bd_inspect_cfg", create("bd_inspect_cfg",
            "{\"masterid\": 1, \"entryqcp\": [{}, {\"supplier\": 30}, {}, {\"supplier\": 31}]}"));
        assertTrue(blanks.isSuccess(), blanks.getMessage());
    }

    @Test
    public void syncBuildsEntriesOnlyForRecordsWithout() {
        // Record E has flags set but no entries, while F already has one entry.
        DynamicObject empty = seed("bd_inspect_cfg", "{\"number\": \"E\", \"stockflg\": true, \"procedureflg\": true, \"qcpflg\": true,"
            + "\"finishflg\": true, \"nocheckflg\": true}");
        DynamicObject filled = seed("bd_inspect_cfg", "{\"number\": \"F\", \"qcpflg\": true, \"entryentity\": [{\"inspecttype\": " + STOCK + "}]}");
        assertTrue(run("sync", "bd_inspect_cfg", load("bd_inspect_cfg", empty.getPkValue()), load("bd_inspect_cfg", filled.getPkValue())).isSuccess());
        List<String> rows = new ArrayList<>();
        for (DynamicObject row : load("bd_inspect_cfg", empty.getPkValue()).getDynamicObjectCollection("entryentity")) {
            rows.add(row.getInt("seq") + ":" + row.getString("inspecttype") + ":" + row.getBoolean("nocheckflag"));
        }
        // Sync writes five rows in this order with seq starting at 1, and only the QC row has
        // nocheckflag true.
        assertEquals(List.of("1:" + FINISH + ":false", "2:" + QC + ":true", "3:" + FW + ":false", "4:" + FI + ":false", "5:" + STOCK + ":false"), rows);
        // F is left with its single entry because it already had one.
        assertEquals(1, load("bd_inspect_cfg", filled.getPkValue()).getDynamicObjectCollection("entryentity").size());
    }

    @Test
    public void importOffersOnlyMasterIdAndCreateOrg() {
        InspectCfgImportOp op = new InspectCfgImportOp();
        op.initialize(new ImportContext("bd_inspect_cfg", null));
        // Only masterid and createorg are offered, in that order.
        assertEquals("[masterid, createorg]", op.getOverrideFieldsConfig().stream().map(ComboItem::getValue).collect(Collectors.toList()).toString());
    }

    /**
     * Joins the messages alone, without row indexes, into one list string.
     */
    static String messages(OperationResult result) {
        return result.getAllErrorInfo().stream().map(OperationResult.OperateErrorInfo::getMessage).collect(Collectors.toList()).toString();
    }

    /**
     * Reads each named flag in order, so several flags can be compared in one assertion.
     */
    private static String flags(DynamicObject o, String... names) {
        List<Boolean> values = new ArrayList<>();
        for (String name : names) {
            values.add(o.getBoolean(name));
        }
        return values.toString();
    }
}
