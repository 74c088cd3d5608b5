/*
 * Checks the inventory info save operation's filled-in defaults, its field and quantity
 * validations, and its refusal of switch changes on referenced records. It also checks two import
 * paths that drop rows for unknown, unaudited or disabled materials. Records are built for
 * material M1 and org 100 from MaterialTestBase's seed data. Results are read back either through
 * the operation result's error list or by loading and querying stored records.
 */
package kd.bd.sbd.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bd.sbd.validator.MaterialDataValidator;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportContext;
import kd.bos.servicehelper.QueryServiceHelper;

public class MaterialInvInfoOpTest extends MaterialTestBase {

    private static final String E = "bd_materialinventoryinfo";
    /**
     * Turns shelf-life management on for 12 months, with day lead times; the trailing comma lets
     * more fields follow.
     */
    private static final String LIFE = "\"enableshelflifemgr\": true, \"shelflife\": 12, \"shelflifeunit\": \"month\", \"leadtimeunit\": \"day\", ";

    private static DynamicObject inv(String json) {
        return create(E, "{\"masterid\": 11, \"createorg\": 100, " + json + "}");
    }

    /** 按物料编码引入，返回导入日志 */
    private static List<String> importRows(BatchImportPlugin importer, String entity, String... numbers) {
        // The importer is initialized with the entity before rows go in. Each row refers to its
        // material only by number, and the log numbers rows from 1 in the order given.
        importer.initialize(new ImportContext(entity, null));
        ImportLogger logger = new ImportLogger();
        List<JSONObject> rows = new ArrayList<>();
        for (String number : numbers) {
            rows.add(JSON.parseObject("{\"masterid\": {\"number\": \"" + number + "\"}}"));
        }
        importer.importRows(rows, logger);
        return logger.getLines();
    }

    @Test
    public void saveFillsBaseUnitTimePointAndStartDateType() {
        OperationResult result = run("save", E, inv(LIFE + "\"caldirection\": \"3\", \"calculationforenddate\": \"2\", \"inventoryunit\": 3"),
            inv(LIFE + "\"caldirection\": \"3\", \"calculationforenddate\": \"3\", \"sngentimepoint\": \"1\""),
            inv(LIFE + "\"caldirection\": \"2\""), inv(LIFE + "\"caldirection\": \"1\", \"calculationforenddate\": \"1\", \"startdatecaltype\": \"1\""));
        String found = "";
        for (Object id : result.getSuccessPkIds()) {
            DynamicObject o = load(E, id);
            // Each stored record adds baseunit, sngentimepoint and startdatecaltype as
            // one-character codes.
            found += o.getLong("baseunit") + o.getString("sngentimepoint") + o.getString("startdatecaltype") + ";";
        }
        // All four rows save with base unit 1. Row 1 gets time point 4 and start type 2. Row 2
        // keeps time point 1 and gets start type 1. Row 3 gets 4 and 1. Row 4 yields only two
        // characters, so one code comes back empty although startdatecaltype was given as 1.
        assertEquals("142;111;141;14;", found);
    }

    @Test
    public void saveRefusesWrongUnitShelfLifeAlertQuantitiesAndMaterial() {
        OperationResult result = run("save", E, inv("\"inventoryunit\": 4"),
            inv("\"enableshelflifemgr\": true, \"shelflifeunit\": \"week\", \"leadtimeunit\": \"day\", \"caldirection\": \"1\""),
            inv("\"leadtimeunit\": \"day\", \"calculationforenddate\": \"1\""), inv("\"issaftyinvalert\": true"),
            inv("\"mininvqty\": 10, \"reorderpointqty\": 30, \"maxinvqty\": 20"), inv("\"mininvqty\": 10, \"saftyinvqty\": 10, \"maxinvqty\": 20"),
            create(E, "{\"masterid\": 16}"));
        // One row may yield several messages, in row order: row 2 gets four and row 3 two. Row 5
        // breaks min ≤ reorder ≤ max, with reorder point 30 above max 20. Row 7's material M6 is
        // not inventory-enabled.
        assertStarts(errors(result), "1 库存单位不在", "2 启用保质期管理时,保质期录入", "2 启用保质期管理时，保质期单位", "2 请录入合法",
            "3 关闭保质期管理时，提前期", "3 计算方向不等于", "4 已启用安全库存", "5 [最小库存],[再订货点],[最大库存]必须符合大小关系：最小库存≤再订货点≤最大库存",
            "7 物料编码M6 在【物料】基础资料中业务控制未设置可库存属性");
        // Only row 6 is stored; its safety quantity of 10 lies within the 10 to 20 range.
        assertEquals(1, result.getSuccessPkIds().size());
    }

    @Test
    public void switchChangeRefusedOnlyWhenReferencedByOtherEntity() {
        String m = "{\"masterid\": 11}";
        Object[] ids = {seed(E, m).getPkValue(), seed(E, m).getPkValue(), seed(E, m).getPkValue()};
        seed("im_purinbill", "{\"billentry\": [{\"material\": " + ids[0] + "}, {\"material\": " + ids[2] + "}]}");
        seed("im_invstart", "{\"material\": " + ids[1] + "}");
        DynamicObject[] edits = {load(E, ids[0]), load(E, ids[1]), load(E, ids[2])};
        // Only records 0 and 1 change enablelot; record 2 is referenced by the purchase inbound
        // bill but left unchanged.
        edits[0].set("enablelot", true);
        edits[1].set("enablelot", true);
        OperationResult result = run("save", E, edits);
        assertStarts(errors(result), "1 存在引用不能修改保质期管理、启用批号管理字段：[采购入库单]的字段[物料编码]引用了此资料数据。");
        // Record 1 is referenced only by im_invstart and still saves its change. Record 2 passes
        // because nothing changed.
        assertEquals(2, result.getSuccessPkIds().size());
        assertEquals("1", load(E, ids[1]).getString("enablelot"));
    }

    @Test
    public void importsDropRowsOfUnknownUnauditedOrDisabledMaterial() {
        String none = "导入的物料数据不存在", audit = "导入的物料数据，数据状态", disabled = "导入的物料数据，不允许";
        // M1 imports; M9 is unknown, M5 is reported only as unaudited though it is also disabled,
        // and M4 as disabled.
        assertStarts(importRows(new MaterialInvInfoDataImportOp(), E, "M1", "M9", "M5", "M4"),
            "row 2: " + none, "row 3: " + audit, "row 4: " + disabled);
        assertEquals(1, QueryServiceHelper.query(E, "id", null).size());

        BatchImportPlugin importer = new BatchImportPlugin();
        importer.getRowPlugins().add(new MaterialDataValidator());
        // The generic importer with MaterialDataValidator reports M5 both as unaudited and as
        // disabled, giving two lines for row 3.
        assertStarts(importRows(importer, "bd_materialpurchaseinfo", "M1", "M9", "M5", "M4"),
            "row 2: " + none, "row 3: " + audit, "row 3: " + disabled, "row 4: " + disabled);
        assertEquals(1, QueryServiceHelper.query("bd_materialpurchaseinfo", "id", null).size());
    }
}
