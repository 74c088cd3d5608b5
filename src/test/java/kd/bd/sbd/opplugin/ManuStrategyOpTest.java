/*
 * Runs the save and enable operations of the manufacturing strategy and its dimension
 * configuration through OperationTestBase's seed, create, run and load helpers. Each test starts
 * from four seeded strategy dimensions and a sample bill entity object, then checks either the
 * stored data or the exact list of refusal messages. The config tests depend on call order: a
 * config enabled earlier blocks later saves and enables of other configs.
 */
package kd.bd.sbd.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bd.sbd.OperationTestBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;

public class ManuStrategyOpTest extends OperationTestBase {

    @BeforeEach
    public void seedData() {
        // Dimensions 1 to 3 share inventorydim A and dimension 4 has B; the strategy save test
        // relies on this split for which ids remain in noupdateinvdim.
        seed("bd_manustrategydim", "{\"id\": 1, \"number\": \"GZ001\", \"inventorydim\": \"A\"}");
        seed("bd_manustrategydim", "{\"id\": 2, \"number\": \"GZ004\", \"inventorydim\": \"A\"}");
        seed("bd_manustrategydim", "{\"id\": 3, \"number\": \"GZ005\", \"inventorydim\": \"A\"}");
        seed("bd_manustrategydim", "{\"id\": 4, \"number\": \"GZ002\", \"inventorydim\": \"B\"}");
        seed("bos_entityobject", "{\"id\": \"bd_dimsamplebill\", \"number\": \"bd_dimsamplebill\"}");
    }

    @Test
    public void strategySaveKeepsInventoryDimsNotIsolated() {
        DynamicObject strategy = create("bd_manustrategy", "{\"number\": \"MS1\", \"invisolation\": [2], \"noupdateinvdim\": [4, 2]}");
        assertTrue(run("save", "bd_manustrategy", strategy).isSuccess());
        StringBuilder ids = new StringBuilder();
        load("bd_manustrategy", strategy.getPkValue()).getDynamicObjectCollection("noupdateinvdim").forEach(r -> ids.append(r.getLong("fbasedataid.id")));
        // The expected ids are 1 and 3 joined. Of the A dimensions 1, 2 and 3, id 2 is dropped
        // because invisolation lists it. Id 4 is dropped as a B dimension. Id 1 is added although
        // it was not given.
        assertEquals("13", ids.toString());
    }

    @Test
    public void configSaveChecksEnabledConfigAndDimensionRows() {
        String valid = "{\"billentity\": \"bd_dimsamplebill\", \"subentryentity\": [{\"dimension\": 1, \"field\": \"billentry.lotentry.lot\"},"
            + "{\"dimension\": 3, \"field\": \"billentry.material\"}, {\"dimension\": 2, \"field\": \"org\"}]}";
        // C0 is stored audited and enabled, so while it stays enabled any other config saved is
        // refused with the first message below.
        DynamicObject enabled = seed("bd_manustrconfig", "{\"number\": \"C0\", \"status\": \"C\", \"enable\": \"1\", \"entryentity\": [" + valid + "]}");
        // The second entry row repeats dimension 1 and spreads its fields over two sub-entries
        // (lotentry, snentry) and two entries (billentry, costentry), giving one row-2 message per
        // rule.
        OperationResult refused = run("save", "bd_manustrconfig", create("bd_manustrconfig", "{\"number\": \"C1\", \"entryentity\": [" + valid
            + ", {\"billentity\": \"bd_dimsamplebill\", \"subentryentity\": [{\"dimension\": 1, \"field\": \"billentry.lotentry.lot\"},"
            + "{\"dimension\": 1, \"field\": \"billentry.snentry.sn\"}, {\"dimension\": 3, \"field\": \"costentry.amount\"}]}]}"));
        assertEquals("[已存在可用的制造策略维度配置,请先禁用。, 第2行追溯范围存在重复的追溯维度。, 第2行追溯范围内追溯维度不允许设置多个单据体。, "
            + "第2行追溯范围内追溯维度不允许设置多个子单据体。]", InspectCfgOpTest.messages(refused));
        // Resaving C0 itself passes, so the enabled-config check does not count the record being
        // saved.
        OperationResult resaved = run("save", "bd_manustrconfig", load("bd_manustrconfig", enabled.getPkValue()));
        assertTrue(resaved.isSuccess(), resaved.getMessage());
    }

    @Test
    public void enableAllowsOnlyFirstSelectedWhileNoneEnabled() {
        DynamicObject first = seed("bd_manustrconfig", "{\"number\": \"C1\", \"status\": \"C\", \"enable\": \"0\"}");
        DynamicObject second = seed("bd_manustrconfig", "{\"number\": \"C2\", \"status\": \"C\", \"enable\": \"0\"}");
        // Both are selected while none is enabled. Only the first is enabled, and a notice is
        // attached to row index 1, the second selected record.
        OperationResult result = run("enable", "bd_manustrconfig", first, second);
        assertEquals("[已设置第一条选中数据为可用。]", InspectCfgOpTest.messages(result));
        assertEquals(1, result.getAllErrorInfo().get(0).getRowIndex());
        assertEquals("1", load("bd_manustrconfig", first.getPkValue()).getString("enable"));
        // With C1 now enabled, enabling C2 alone is refused and C2 stays disabled.
        assertEquals("[已存在可用的制造策略维度配置,请先禁用。]",
            InspectCfgOpTest.messages(run("enable", "bd_manustrconfig", load("bd_manustrconfig", second.getPkValue()))));
        assertEquals("0", load("bd_manustrconfig", second.getPkValue()).getString("enable"));
    }
}
