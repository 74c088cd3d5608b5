/*
 * Covers save and delete rules of several base data entities: payment conditions, line types,
 * inventory status and type, transceiver types, warehouses and match-out rules. Each test sends
 * several objects through one run, so that failing and passing rows can be told apart by the row
 * index in messages() and by the count of successful ids.
 */
package kd.bd.sbd.opplugin;

import static kd.bd.sbd.opplugin.AuxPropertyOpTest.messages;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bd.sbd.OperationTestBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;

public class BaseDataOpTest extends OperationTestBase {

    @Test
    public void payConditionRatesOfBasisAAddUpTo100() {
        // P1 sums 60.00 + 40 = 100 with rates given as strings; P2 sums 90 and P3 has no entries,
        // so both fail; P4 uses basis B and is not checked.
        OperationResult result = run("save", "bd_paycondition",
            create("bd_paycondition", "{\"number\": \"P1\", \"basis\": \"A\", \"entry\": [{\"rate\": \"60.00\"}, {\"rate\": \"40\"}]}"),
            create("bd_paycondition", "{\"number\": \"P2\", \"basis\": \"A\", \"entry\": [{\"rate\": 60}, {\"rate\": 30}]}"),
            create("bd_paycondition", "{\"number\": \"P3\", \"basis\": \"A\"}"),
            create("bd_paycondition", "{\"number\": \"P4\", \"basis\": \"B\", \"entry\": [{\"rate\": 10}]}"));
        String refused = "收付款比例(%)之和必须等于100%,请修改。";
        assertEquals(List.of("1:" + refused, "2:" + refused), messages(result));
        assertEquals(2, result.getSuccessPkIds().size());
    }

    @Test
    public void lineTypeChangeRefusedWhileReferenced() {
        seed("bd_serviceattribute", "{\"id\": 1}");
        seed("bd_serviceattribute", "{\"id\": 2}");
        for (int i = 1; i <= 4; i++) {
            // Line types 1 to 4 all start with service attribute 1 and control criterion 1; only
            // type 4 is preset.
            seed("bd_linetype", "{\"id\": " + i + ", \"serviceattribute\": 1, \"controlcriterion\": \"1\", \"ispreset\": " + (i == 4) + "}");
        }
        // A purchase order references types 1 and 4, and a business type references type 3; type 2
        // is unreferenced.
        seed("pm_purorderbill", "{\"billno\": \"PO-001\", \"billentry\": [{\"linetype\": 1}, {\"linetype\": 4}]}");
        seed("bd_biztype", "{\"number\": \"B1\", \"linetypeentry\": [{\"linetype\": 3}]}");
        DynamicObject[] changed = new DynamicObject[4];
        for (int i = 0; i < 4; i++) {
            changed[i] = load("bd_linetype", i + 1);
            // The second object (type 2) changes its service attribute, and the others change
            // their control criterion to 2.
            changed[i].set(i == 1 ? "serviceattribute" : "controlcriterion", i == 1 ? 2 : "2");
        }

        OperationResult result = run("save", "bd_linetype", changed);
        // Only type 1 is refused: preset type 4, type 3 (referenced only by a business type) and
        // the free type 2 all save their changes.
        assertEquals(List.of("0:存在引用不能修改自定义行类型的“控制基本”和“业务属性”字段，采购订单编码为[PO-001]的业务类型属性关联行类型编码字段引用了此资料数据。"),
            messages(result));
        assertEquals("1", load("bd_linetype", 1).getString("controlcriterion"));
        assertEquals(2L, load("bd_linetype", 2).getLong("serviceattribute"));
        assertEquals("2", load("bd_linetype", 3).getString("controlcriterion"));
        assertEquals("2", load("bd_linetype", 4).getString("controlcriterion"));
    }

    @Test
    public void inventoryStatusAndTypeDeleteRefusePresetAndTypeSavesAudited() {
        DynamicObject sysStatus = seed("bd_invstatus", "{\"number\": \"S1\", \"issys\": true}");
        DynamicObject status = seed("bd_invstatus", "{\"number\": \"S2\"}");
        // In one batch the system-flagged status is kept and reported at row 0, while the other is
        // deleted.
        OperationResult statusDelete = run("delete", "bd_invstatus", sysStatus, status);
        assertEquals(List.of("0:系统预设数据，不允许删除。"), messages(statusDelete));
        assertNotNull(load("bd_invstatus", sysStatus.getPkValue()));
        assertNull(load("bd_invstatus", status.getPkValue()));

        DynamicObject type = create("bd_invtype", "{\"number\": \"T1\"}");
        assertTrue(run("save", "bd_invtype", type).isSuccess());
        // A new inventory type is stored as already audited.
        assertEquals("C", load("bd_invtype", type.getPkValue()).getString("status"));
        DynamicObject preset = seed("bd_invtype", "{\"number\": \"T0\", \"ispreset\": true}");
        OperationResult typeDelete = run("delete", "bd_invtype", preset, type);
        assertEquals(List.of("0:系统预设数据，不允许删除。"), messages(typeDelete));
        assertNotNull(load("bd_invtype", preset.getPkValue()));
        assertNull(load("bd_invtype", type.getPkValue()));
    }

    @Test
    public void transceiverTypeNeedsForwardTypeWhenReverseAndPresetIsKept() {
        DynamicObject forward = seed("bd_transceivertype", "{\"number\": \"F1\", \"bizdirection\": \"0\", \"ispreset\": true}");
        OperationResult save = run("save", "bd_transceivertype",
            create("bd_transceivertype", "{\"number\": \"R1\", \"bizdirection\": \"1\"}"),
            create("bd_transceivertype", "{\"number\": \"R2\", \"bizdirection\": \"1\", \"forwardtype\": " + forward.getPkValue() + "}"),
            create("bd_transceivertype", "{\"number\": \"F2\", \"bizdirection\": \"0\"}"));
        // R1 is reverse (direction 1) with no forward type and fails; R2 names a forward type and
        // F2 is forward, so both save.
        assertEquals(List.of("0:请填写“正向类型”"), messages(save));
        assertEquals(2, save.getSuccessPkIds().size());

        // Either saved record serves here, since neither is preset, so the delete below should
        // remove it.
        DynamicObject free = load("bd_transceivertype", save.getSuccessPkIds().get(1));
        DynamicObject preset = seed("bd_transceivertype", "{\"number\": \"F3\", \"ispreset\": true}");
        assertEquals(List.of("0:系统预设数据，不允许删除。"), messages(run("delete", "bd_transceivertype", preset, free)));
        assertNotNull(load("bd_transceivertype", preset.getPkValue()));
        assertNull(load("bd_transceivertype", free.getPkValue()));
    }

    @Test
    public void warehouseLocationEntryFollowsSwitchAndStrategyDefaults() {
        seed("bd_location", "{\"id\": 1, \"name\": \"A区\"}");
        seed("bd_location", "{\"id\": 2, \"name\": \"B区\"}");
        DynamicObject open = create("bd_warehouse", "{\"number\": \"W1\", \"isopenlocation\": true, \"entryentity\": [{\"location\": 1}, {\"location\": 2}]}");
        DynamicObject given = create("bd_warehouse", "{\"number\": \"W2\", \"ctrlstrategy\": \"2\"}");
        OperationResult result = run("save", "bd_warehouse", open, given,
            create("bd_warehouse", "{\"number\": \"W3\", \"entryentity\": [{\"location\": 1}]}"),
            create("bd_warehouse", "{\"number\": \"W4\", \"isopenlocation\": true}"),
            create("bd_warehouse", "{\"number\": \"W5\", \"isopenlocation\": true, \"entryentity\": [{\"location\": 1}, {\"location\": 2}, {\"location\": 1}]}"));
        // W3 has locations with the switch off, W4 has the switch on with no locations, and W5
        // repeats location 1 at its third entry row, reported by the location's name.
        assertEquals(List.of("2:未启用仓位, 仓位分录信息必须为空。", "3:启用仓位, 仓位分录信息必录。", "4:第3行分录，仓位  A区 重复 。"), messages(result));
        // W1 gave no strategy and is stored with 5, while W2's explicit 2 is kept.
        assertEquals("5", load("bd_warehouse", open.getPkValue()).getString("ctrlstrategy"));
        assertEquals(2, load("bd_warehouse", open.getPkValue()).getDynamicObjectCollection("entryentity").size());
        assertEquals("2", load("bd_warehouse", given.getPkValue()).getString("ctrlstrategy"));
    }

    @Test
    public void matchoutRuleChecksCustomOrderAndOverallMatch() {
        OperationResult result = run("save", "bd_matchoutrule",
            create("bd_matchoutrule", "{\"number\": \"M1\", \"entryentity\": [{\"type\": \"custom\", \"customorder\": \"A\", \"overallmatch\": true}, {\"type\": \"asc\"}]}"),
            create("bd_matchoutrule", "{\"number\": \"M2\", \"entryentity\": [{\"type\": \"custom\", \"customorder\": \" \", \"overallmatch\": true, \"valueouttype\": \"B\"},"
                + "{\"overallmatch\": true, \"valueouttype\": \"A\"}]}"));
        // In M2's first row a blank custom order counts as empty, and null-first output
        // (valueouttype B) cannot be combined with overall match; row 2 may not use overall match
        // at all. M1 passes because its custom row has an order and only its first row is matched
        // as a whole.
        assertEquals(List.of("1:排序规则第1行的排序方式设置为自定义时，自定义排序字段内容不能为空。",
            "1:排序规则第1行设置为空值优先出库时，不能同时设置为整体匹配。",
            "1:排序规则第2行不能设置为整体匹配（只有第1行允许设置）。"), messages(result));
        assertEquals(1, result.getSuccessPkIds().size());
    }
}
