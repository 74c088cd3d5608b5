/*
 * Checks business type save and delete. Saved types are stored as audited. Repeated bill forms and
 * a default line type count other than one are refused, though preset types skip the repeated-bill
 * check. Deletion keeps preset types and types referenced by a bill type. seedData supplies the
 * two entity objects and line types 10 and 11 that the entries point at.
 */
package kd.bd.sbd.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bd.sbd.OperationTestBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;

public class BizTypeOpTest extends OperationTestBase {

    @BeforeEach
    public void seedData() {
        seed("bos_entityobject", "{\"id\": \"pm_purorderbill\", \"number\": \"pm_purorderbill\"}");
        seed("bos_entityobject", "{\"id\": \"sm_salorder\", \"number\": \"sm_salorder\"}");
        seed("bd_linetype", "{\"id\": 10, \"number\": \"L1\"}");
        seed("bd_linetype", "{\"id\": 11, \"number\": \"L2\"}");
    }

    @Test
    public void saveStoresAuditedBizType() {
        DynamicObject bizType = create("bd_biztype", "{\"number\": \"B1\", \"name\": \"普通采购\","
            + "\"billentity\": [{\"billform\": \"pm_purorderbill\"}, {\"billform\": \"sm_salorder\"}],"
            + "\"linetypeentry\": [{\"linetype\": 10, \"isdefault\": true}, {\"linetype\": 11}]}");
        OperationResult result = run("save", "bd_biztype", bizType);
        assertTrue(result.isSuccess(), result.getMessage());
        // The id comes from the result, because the object was created and saved by the operation.
        DynamicObject stored = load("bd_biztype", result.getSuccessPkIds().get(0));
        assertEquals("C", stored.getString("status"));
        assertEquals(2, stored.getDynamicObjectCollection("billentity").size());
    }

    @Test
    public void saveRefusesRepeatedBillAndSecondDefaultLineType() {
        OperationResult repeated = run("save", "bd_biztype", create("bd_biztype", "{\"number\": \"B2\","
            + "\"billentity\": [{\"billform\": \"sm_salorder\"}, {\"billform\": \"pm_purorderbill\"}, {\"billform\": \"sm_salorder\"}]}"));
        assertFalse(repeated.isSuccess());
        // Rows are 1-based, and sm_salorder at rows 1 and 3 is reported together in one message.
        assertEquals("关联单据列表：第 [1, 3] 行单据重复", repeated.getAllErrorInfo().get(0).getMessage());

        OperationResult twoDefaults = run("save", "bd_biztype", create("bd_biztype", "{\"number\": \"B3\","
            + "\"linetypeentry\": [{\"linetype\": 10, \"isdefault\": true}, {\"linetype\": 11, \"isdefault\": true}]}"));
        // The greedy regex strips everything up to the last ": ", so only the rule text is
        // compared.
        assertEquals("关联行类型中只能有一个默认的行类型。", twoDefaults.getMessage().replaceAll(".*: ", ""));
        OperationResult noDefault = run("save", "bd_biztype", create("bd_biztype", "{\"number\": \"B4\","
            + "\"linetypeentry\": [{\"linetype\": 10}]}"));
        assertEquals("关联行类型中需要有一个默认的行类型。", noDefault.getMessage().replaceAll(".*: ", ""));
        // None of the refused business types reached the store.
        assertTrue(kd.bos.servicehelper.QueryServiceHelper.query("bd_biztype", "id", null).isEmpty());
    }

    @Test
    public void presetRepeatedBillIsNotChecked() {
        // The same bill form twice would be refused without ispreset.
        OperationResult result = run("save", "bd_biztype", create("bd_biztype", "{\"number\": \"B5\", \"ispreset\": true,"
            + "\"billentity\": [{\"billform\": \"sm_salorder\"}, {\"billform\": \"sm_salorder\"}]}"));
        assertTrue(result.isSuccess(), result.getMessage());
    }

    @Test
    public void deleteRefusesPresetAndReferencedByBillType() {
        DynamicObject preset = seed("bd_biztype", "{\"number\": \"P1\", \"ispreset\": true}");
        DynamicObject used = seed("bd_biztype", "{\"number\": \"U1\"}");
        DynamicObject free = seed("bd_biztype", "{\"number\": \"F1\"}");
        // The reference sits inside the bill type's JSON parameter as a biztype id array, and the
        // delete check finds it there.
        seed("bos_billtype", "{\"number\": \"BT1\", \"parameter\": \"{\\\"biztype\\\": [" + used.getPkValue() + "]}\"}");

        OperationResult result = run("delete", "bd_biztype", preset, used, free);
        assertEquals("系统预设数据，不允许删除。", result.getAllErrorInfo().get(0).getMessage());
        assertEquals("存在引用不能被删除，单据类型引用了此基础资料。", result.getAllErrorInfo().get(1).getMessage());
        // Row index 1 ties the reference error to used, while preset's error sits at index 0.
        assertEquals(1, result.getAllErrorInfo().get(1).getRowIndex());
        assertEquals(1, result.getSuccessPkIds().size());
        assertNotNull(load("bd_biztype", preset.getPkValue()));
        assertNotNull(load("bd_biztype", used.getPkValue()));
        assertNull(load("bd_biztype", free.getPkValue()));
    }
}
