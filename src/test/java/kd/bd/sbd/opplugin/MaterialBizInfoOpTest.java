/*
 * Runs save, submit and enable on sales and purchase material info records, and enable on
 * inventory info, against the materials seeded by MaterialTestBase. Each test checks which rows
 * fail, with which message prefixes, and how many records are stored.
 */
package kd.bd.sbd.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;

public class MaterialBizInfoOpTest extends MaterialTestBase {

    private static final String SAL = "bd_materialsalinfo";
    private static final String PUR = "bd_materialpurchaseinfo";
    /**
     * Sets the price, kit transfer and kit return models. On kit material M3 without kitstructctl
     * the record is refused; with kitstructctl added it passes.
     */
    private static final String KIT = ", \"pricemodel\": \"1\", \"kittransfermodel\": \"1\", \"kitreturnmodel\": \"1\"";

    /**
     * The json fragment follows the material id directly, so it must be empty or begin with a
     * comma.
     */
    private static DynamicObject info(String entity, Object material, String json) {
        return create(entity, "{\"createorg\": 100, \"masterid\": " + material + json + "}");
    }

    @Test
    public void saveChecksFeaturePartAndKitFields() {
        OperationResult result = run("save", SAL, info(SAL, 11, ""), info(SAL, 12, ""), info(SAL, 13, KIT),
            info(SAL, 11, ", \"kitstructctl\": \"1\""), info(SAL, 13, KIT + ", \"kitstructctl\": \"1\""));
        // Only row 1 (plain M1) and row 5 (kit M3 with every kit field) are stored. M2 is a
        // feature part, and M1 given kitstructctl is refused as not a kit parent.
        assertEquals(2, result.getSuccessPkIds().size());
        assertStarts(errors(result), "2 物料编码M2的配置属性为特征件", "3 物料“M3”是套件父项物料", "4 物料“M1”不是套件父项物料");
        result = run("save", PUR, info(PUR, 12, ""), info(PUR, 11, ""));
        assertEquals(1, result.getSuccessPkIds().size());
        assertStarts(errors(result), "1 物料编码M2的配置属性为特征件");
    }

    @Test
    public void submitNeedsUnitConvertibleForTheMaterial() {
        OperationResult sales = run("submit", SAL, info(SAL, 11, ", \"salesunit\": 2"), info(SAL, 13, ", \"salesunit\": 1"),
            info(SAL, 11, ", \"salesunit\": 3"), info(SAL, 12, ", \"salesunit\": 1"));
        assertStarts(errors(sales), "3 销售单位不在可用的计量单位范围内", "4 物料编码M2的配置属性为特征件");
        // Rows 1 and 2 pass, so success index 1 is the M3 record, which submit moves to status B.
        assertEquals("B", load(SAL, sales.getSuccessPkIds().get(1)).getString("status"));
        OperationResult purchase = run("submit", PUR, info(PUR, 11, ", \"purchaseunit\": 4"), info(PUR, 11, ", \"purchaseunit\": 2"),
            info(PUR, 11, ""));
        // Unit 4 has no conversion and row 3 sets no purchase unit. Only row 2, using unit 2
        // converted for material 11, is submitted.
        assertStarts(errors(purchase), "1 采购单位不在可用的计量单位范围内", "3 采购单位不在可用的计量单位范围内");
        assertEquals(1, purchase.getSuccessPkIds().size());
    }

    @Test
    public void enableRefusedWhenMaterialDisabled() {
        String[][] cases = {{SAL, "销售"}, {PUR, "采购"}, {"bd_materialinventoryinfo", "库存"}};
        for (String[] c : cases) {
            // Material 14 is disabled and material 11 is not, so only the first record fails and
            // the second ends enabled.
            OperationResult result = run("enable", c[0], info(c[0], 14, ""), info(c[0], 11, ""));
            assertStarts(errors(result), "1 启用失败，物料已被禁用物料" + c[1] + "信息不允许启用。");
            assertEquals("1", load(c[0], result.getSuccessPkIds().get(0)).getString("enable"));
        }
    }
}
