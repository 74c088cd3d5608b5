/*
 * Checks save, submit, audit and enable of manufacturing info for the materials seeded by
 * MaterialTestBase. The checks cover unit conversion, production permission, duplicate business
 * groups, and the rule that one material and org pair has only one audited, enabled record.
 */
package kd.bd.sbd.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;

public class MaterialMftInfoOpTest extends MaterialTestBase {

    private static final String E = "bd_materialmftinfo";

    /**
     * The json must start with the material id, optionally followed by more fields.
     */
    private static DynamicObject mft(String json) {
        return create(E, "{\"createorg\": 100, \"masterid\": " + json + "}");
    }

    @Test
    public void saveAndSubmitChecks() {
        OperationResult result = run("save", E, mft("11, \"mftunit\": 2"), mft("16"), mft("11, \"mftunit\": 3"));
        // Unit 2 converts for material 11 and passes. M6 does not allow production, and unit 3 is
        // refused against the base unit, so one record is stored.
        assertStarts(errors(result), "2 物料编码M6 在【物料】基础资料中业务控制未设置可生产", "3 生产计量单位与基本单位无换算关系");
        assertEquals(1, result.getSuccessPkIds().size());

        seed("bd_bizgroup", "{\"id\": 31}");
        seed("bd_bizgroup", "{\"id\": 32}");
        result = run("submit", E, mft("11, \"mftcontrolentry\": [{\"bizgroup\": 31}, {\"bizgroup\": 32}]"),
            mft("11, \"mftcontrolentry\": [{\"bizgroup\": 32}, {\"bizgroup\": 31}, {\"bizgroup\": 32}]"));
        // Row 2 names business group 32 twice and is refused; row 1, with two distinct groups, is
        // submitted to status B.
        assertStarts(errors(result), "2 请只选择一个相同业务分组的物料控制组。");
        assertEquals("B", load(E, result.getSuccessPkIds().get(0)).getString("status"));
    }

    @Test
    public void auditAndEnableRefuseSecondAuditedEnabledRecord() {
        Object first = seed(E, "{\"masterid\": 11, \"createorg\": 100, \"status\": \"B\", \"enable\": \"0\"}").getPkValue();
        Object second = seed(E, "{\"masterid\": 11, \"createorg\": 100, \"status\": \"C\", \"enable\": \"0\"}").getPkValue();
        assertEquals(true, run("audit", E, load(E, first)).isSuccess());
        assertEquals(true, run("enable", E, load(E, first)).isSuccess());
        // Once the first record for M1 and org 100 is audited and enabled, enabling the second or
        // auditing a new one for the same pair is refused.
        assertStarts(errors(run("enable", E, load(E, second))), "1 物料编码M1 +组织 Org 1 已存在。");
        assertStarts(errors(run("audit", E, mft("11"))), "1 物料编码M1 +组织 Org 1 已存在。");
        assertEquals("0", load(E, second).getString("enable"));
    }
}
