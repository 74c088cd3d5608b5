/*
 * Checks submit of the BOM template. Before each test, seedData adds two materials, versioned BOM
 * type 80, plain type 81 and version 90. The tests check how entry validity dates are rounded and
 * which templates submit refuses.
 */
package kd.bd.sbd.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.text.SimpleDateFormat;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bd.sbd.OperationTestBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;

public class ScmcBomTplOpTest extends OperationTestBase {

    @BeforeEach
    public void seedData() {
        seed("bd_material", "{\"id\": 1, \"number\": \"M1\"}");
        seed("bd_material", "{\"id\": 2, \"number\": \"M2\"}");
        // Type 80 has isversion set, so a template of that type needs a version; type 81 does not.
        seed("bd_bomtype", "{\"id\": 80, \"number\": \"T1\", \"isversion\": true}");
        seed("bd_bomtype", "{\"id\": 81, \"number\": \"T2\"}");
        seed("bd_bomversion", "{\"id\": 90, \"number\": \"V001\"}");
    }

    @Test
    public void submitMovesEntryDatesToWholeDays() {
        DynamicObject bom = create("bd_scmcbomtpl", "{\"number\": \"BT1\", \"material\": 1, \"type\": 80, \"version\": 90, \"entry\": ["
            + "{\"entrymaterial\": 2, \"entryvaliddate\": \"2024-03-05 10:20:30\", \"entryinvaliddate\": \"2024-12-31 08:00:00\"}]}");
        OperationResult result = run("submit", "bd_scmcbomtpl", bom);
        assertTrue(result.isSuccess(), result.getMessage());
        DynamicObject entry = load("bd_scmcbomtpl", bom.getPkValue()).getDynamicObjectCollection("entry").get(0);
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
        // The valid date moves to the start of its day and the invalid date to 23:59:59 with zero
        // milliseconds, so 10:20:30 becomes 00:00:00.000.
        assertEquals("2024-03-05 00:00:00.000", format.format(entry.getDate("entryvaliddate")));
        assertEquals("2024-12-31 23:59:59.000", format.format(entry.getDate("entryinvaliddate")));
    }

    @Test
    public void submitRefusesProductAsComponentAndMissingVersion() {
        // Template 1's entry row 3 uses product M1 as its own component, while its empty row 1 and
        // row 2 raise nothing. Template 2 has versioned type 80 but no version. Template 3 passes.
        OperationResult result = run("submit", "bd_scmcbomtpl",
            create("bd_scmcbomtpl", "{\"material\": 1, \"type\": 81, \"entry\": [{}, {\"entrymaterial\": 2}, {\"entrymaterial\": 1}]}"),
            create("bd_scmcbomtpl", "{\"material\": 1, \"type\": 80}"),
            create("bd_scmcbomtpl", "{\"material\": 1, \"type\": 81, \"entry\": [{\"entrymaterial\": 2}]}"));
        assertEquals("[组件明细第3行，组件编码与产品编码不允许一致，请修改后重试。, 版本号不能为空。]", InspectCfgOpTest.messages(result));
        // The second message belongs to template 2, at row index 1.
        assertEquals(1, result.getAllErrorInfo().get(1).getRowIndex());
        // Only template 3 is stored.
        assertEquals(1, result.getSuccessPkIds().size());
    }
}
