/*
 * Tests the warehouse-location relation bd_warelocareference: saving and deleting through run()
 * from OperationTestBase, and importing through WarehouseLocationRefImportOp. Before each test,
 * the current request is given permission on org 100. Warehouses 1 and 3 belong to org 100 and
 * warehouse 2 to org 200, so rows on warehouse 2 are the ones refused for permission. stored()
 * counts every relation, to check what each operation left.
 */
package kd.bd.sbd.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bd.sbd.OperationTestBase;
import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.exception.KDBizException;
import kd.bos.form.plugin.impt.ImportContext;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public class WarehouseLocationRefOpTest extends OperationTestBase {

    @BeforeEach
    public void seedData() {
        RequestContext.get().getPermOrgs().add(100L);
        seed("bos_org", "{\"id\": 100, \"number\": \"O1\", \"name\": \"组织1\"}");
        seed("bos_org", "{\"id\": 200, \"number\": \"O2\", \"name\": \"组织2\"}");
        seed("bd_warehouse", "{\"id\": 1, \"number\": \"W1\", \"name\": \"仓库1\", \"createorg\": 100}");
        seed("bd_warehouse", "{\"id\": 2, \"number\": \"W2\", \"name\": \"仓库2\", \"createorg\": 200}");
        seed("bd_warehouse", "{\"id\": 3, \"number\": \"W3\", \"name\": \"仓库3\", \"createorg\": 100}");
        for (int i = 1; i <= 3; i++) {
            seed("bd_location", "{\"id\": " + i + ", \"number\": \"L" + i + "\"}");
        }
    }

    private static List<String> messages(OperationResult result) {
        List<String> out = new ArrayList<>();
        // Row index is 0-based, so 1 is added; the message text is kept as returned.
        result.getAllErrorInfo().forEach(m -> out.add((m.getRowIndex() + 1) + " " + m.getMessage()));
        return out;
    }

    private static int stored() {
        return QueryServiceHelper.query("bd_warelocareference", "id", null).size();
    }

    @Test
    public void saveRefusesRowWithoutPermittedWarehouseAndClearsWarehouseCache() {
        // Caching warehouse 1 and then renaming it directly in the table leaves the cache stale.
        // The final assertion expects W1X, so the save must clear the warehouse cache.
        BusinessDataServiceHelper.loadSingleFromCache(1L, "bd_warehouse");
        DB.executeBatch(DBRoute.of("sys"), "update t_bd_warehouse set fnumber = ? where fid = ?", List.<Object[]>of(new Object[] {"W1X", 1L}));
        // Row 1 has no warehouse and row 2 uses warehouse 2 of org 200, so only row 3 is saved.
        OperationResult result = run("save", "bd_warelocareference", create("bd_warelocareference", "{\"location\": 1}"),
            create("bd_warelocareference", "{\"warehouse\": 2, \"location\": 1}"),
            create("bd_warelocareference", "{\"warehouse\": 1, \"location\": 1}"));
        assertEquals(List.of("1 请先录入仓库", "2 当前用户没有仓库[仓库2]的创建组织[组织2]的权限,请检查后重新引入"), messages(result));
        assertEquals(1, stored());
        assertEquals("W1X", BusinessDataServiceHelper.loadSingleFromCache(1L, "bd_warehouse").getString("number"));
    }

    @Test
    public void deleteRefusesUnpermittedAndStockedRelations() {
        Object[] ids = new Object[4];
        // The relations, in order, are warehouse 1/location 1, 3/2, 1/3 and 2/3.
        String[] pairs = {"1, \"location\": 1", "3, \"location\": 2", "1, \"location\": 3", "2, \"location\": 3"};
        for (int i = 0; i < 4; i++) {
            ids[i] = seed("bd_warelocareference", "{\"warehouse\": " + pairs[i] + "}").getPkValue();
        }
        // Warehouse 1/location 1 has positive qty and baseqty. Warehouse 3/location 2 has only a
        // negative qty2nd, which still counts as stock. The zero qty on warehouse 3/location 3
        // matches none of the relations.
        seed("im_inv_realbalance", "{\"warehouse\": 1, \"location\": 1, \"qty\": 5}");
        seed("im_inv_realbalance", "{\"warehouse\": 1, \"location\": 1, \"baseqty\": 5}");
        seed("im_inv_realbalance", "{\"warehouse\": 3, \"location\": 2, \"qty2nd\": -1}");
        seed("im_inv_realbalance", "{\"warehouse\": 3, \"location\": 3, \"qty\": 0}");
        seed("im_inv_realbalance", "{\"warehouse\": 2, \"location\": 3, \"qty\": 1}");

        // Deleting this relation alone gives the short message, without warehouse and location
        // numbers.
        assertEquals(List.of("1 无法删除仓位管理，仓位已有库存，请消耗后重试"), messages(run("delete", "bd_warelocareference", load("bd_warelocareference", ids[0]))));
        // With all four, row 4 gets only the permission error although it has stock, rows 1 and 2
        // fail on stock, and only row 3 is deleted.
        OperationResult result = run("delete", "bd_warelocareference", BusinessDataServiceHelper.load(ids, load("bd_warelocareference", ids[0]).getDataEntityType()));
        assertEquals(List.of("4 当前用户没有组织:[组织2] 的权限，不能删除该组织下的仓库仓位关系", "1 仓库: [W1] 对应的仓位: [L1] 已有库存，请消耗后重试",
            "2 仓库: [W3] 对应的仓位: [L2] 已有库存，请消耗后重试"), messages(result));
        assertEquals(List.of(ids[2]), result.getSuccessPkIds());
        assertEquals(3, stored());
    }

    @Test
    public void importSavesNewRowsOnlyForImportTypeNew() {
        List<JSONObject> rows = List.of(JSON.parseObject("{\"warehouse\": {\"number\": \"W1\"}, \"location\": {\"number\": \"L1\"}}"),
            JSON.parseObject("{\"warehouse\": {\"number\": \"W2\"}, \"location\": {\"number\": \"L2\"}}"));
        WarehouseLocationRefImportOp update = new WarehouseLocationRefImportOp();
        // Import type override is refused as a whole with KDBizException, before any row is saved.
        update.initialize(new ImportContext("bd_warelocareference", Map.of("importtype", "override")));
        assertEquals("仓库仓位关系不支持更新引入。", assertThrows(KDBizException.class, () -> update.importRows(rows, new ImportLogger())).getMessage());
        assertEquals(0, stored());

        WarehouseLocationRefImportOp importNew = new WarehouseLocationRefImportOp();
        importNew.initialize(new ImportContext("bd_warelocareference", Map.of("importtype", "new")));
        ImportLogger logger = new ImportLogger();
        // With import type new, each row is judged on its own: row 2's permission error is logged
        // as row 2 and row 1 is still saved.
        importNew.importRows(rows, logger);
        assertEquals(List.of("row 2: 当前用户没有仓库[仓库2]的创建组织[组织2]的权限,请检查后重新引入"), logger.getLines());
        assertEquals(1, stored());
    }
}
