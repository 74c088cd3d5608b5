/*
 * Tests how serial number master files are saved and deleted, and how serial number dimensions are
 * saved, by running operations through OperationTestBase. Before each test, seedData adds two
 * orgs, two materials, an enabled and a disabled file type, and two dimensions with check ranges
 * ",1,3," and ",2,". file() builds unsaved files that run() saves in one batch. messages() turns
 * each error into a 1-based row number plus text, so row numbers match the order of the objects
 * passed to run().
 */
package kd.bd.sbd.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bd.sbd.OperationTestBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.operate.result.OperationResult;

public class SnMainFileOpTest extends OperationTestBase {

    /**
     * Dimension 1 (SNUMBER) decides which file numbers count as repeats, and dimension 2 (COLOR)
     * does the same for the colour values file() adds, as the messages in the tests show; change()
     * alters their sncheckrange.
     */
    @BeforeEach
    public void seedData() {
        seed("bos_org", "{\"id\": 100, \"number\": \"O1\"}");
        seed("bos_org", "{\"id\": 200, \"number\": \"O2\"}");
        seed("bd_material", "{\"id\": 1, \"number\": \"M1\"}");
        seed("bd_material", "{\"id\": 2, \"number\": \"M2\"}");
        seed("bd_snmainfiletype", "{\"id\": 1, \"number\": \"T1\", \"enable\": \"1\"}");
        seed("bd_snmainfiletype", "{\"id\": 2, \"number\": \"T2\", \"enable\": \"0\"}");
        seed("bd_sndimension", "{\"id\": 1, \"number\": \"SNUMBER\", \"enable\": \"1\", \"sncheckrange\": \",1,3,\"}");
        seed("bd_sndimension", "{\"id\": 2, \"number\": \"COLOR\", \"enable\": \"1\", \"sncheckrange\": \",2,\"}");
    }

    /** 序列号主档：号码、组织、物料、批号、类型 1、状态，可带颜色维度值 */
    private static DynamicObject file(String number, int org, int material, String lot, String status, String... colors) {
        // Each colour becomes one sndimentity row on dimension item 2, and no colours gives an
        // empty entry list; the file type is always 1, so a caller that needs type 2 sets it
        // afterwards.
        String dims = java.util.Arrays.stream(colors).map(c -> "{\"sndimitem\": 2, \"sndimnumber\": \"" + c + "\"}")
            .collect(Collectors.joining(","));
        return create("bd_snmainfile", "{\"number\": \"" + number + "\", \"invorg\": " + org + ", \"material\": " + material
            + ", \"lotnumber\": \"" + lot + "\", \"masterfiletype\": 1, \"snstatus\": \"" + status + "\", \"sndimentity\": [" + dims + "]}");
    }

    /**
     * Error rows are 0-based, so 1 is added to match the argument position in run(); trim() drops
     * whitespace around the message.
     */
    private static List<String> messages(OperationResult result) {
        List<String> out = new ArrayList<>();
        result.getAllErrorInfo().forEach(m -> out.add((m.getRowIndex() + 1) + " " + m.getMessage().trim()));
        return out;
    }

    @Test
    public void saveSetsInventoryFluctuationFromStatus() {
        OperationResult result = run("save", "bd_snmainfile", file("S1", 100, 1, "", "A"), file("S2", 100, 1, "", "B"),
            file("S3", 100, 1, "", "C"), file("S4", 100, 1, "", "D"));
        assertTrue(result.isSuccess(), result.getMessage());
        // Statuses A, B, C and D should give sbillinvfluctuation 1, 1, 2, 2, with
        // increaseinvcounter set only for B and substractinvcounter set only for D. The lookup by
        // index assumes getSuccessPkIds keeps the save order.
        String[] expected = {"1 0 0", "1 1 0", "2 0 0", "2 0 1"};
        for (int i = 0; i < 4; i++) {
            DynamicObject stored = load("bd_snmainfile", result.getSuccessPkIds().get(i));
            assertEquals(expected[i], stored.getString("sbillinvfluctuation") + " " + stored.getInt("increaseinvcounter")
                + " " + stored.getInt("substractinvcounter"));
            assertTrue(stored.getBoolean("isimport"));
        }
    }

    @Test
    public void saveRefusesDisabledTypeTransitAndRepeatedNumbers() {
        // This stored S1 in org 100, material 1, lot L1 is what rows 3 to 5 of the batch are
        // compared with.
        seed("bd_snmainfile", "{\"number\": \"S1\", \"invorg\": 100, \"material\": 1, \"lotnumber\": \"L1\", \"masterfiletype\": 1}");
        DynamicObject disabled = file("S5", 100, 1, "L1", "A");
        disabled.set("masterfiletype", 2);
        // Row 1 uses disabled type 2 and row 2 uses status E. Under range ",1,3,", row 3 differs
        // from the stored S1 only in material and is refused, while row 4 (other lot) and row 5
        // (other org) pass. Row 7 is refused against row 6 of the same batch, so rows 4 to 6 are
        // saved.
        OperationResult result = run("save", "bd_snmainfile", disabled, file("S6", 100, 1, "L1", "E"),
            file("S1", 100, 2, "L1", "A"), file("S1", 100, 1, "L2", "A"), file("S1", 200, 1, "L1", "A"),
            file("S7", 200, 1, "L1", "A"), file("S7", 200, 2, "L1", "A"));
        // Row 7's error comes before row 3's, so this assertion also pins the order in which
        // errors are reported.
        assertEquals(List.of("1 序列号类型已禁用。", "2 新增序列号状态不能为调拨在途，请修改。", "7 序列号编码已存在，禁止保存。",
            "3 序列号编码已存在，禁止保存。"), messages(result));
        assertEquals(3, result.getSuccessPkIds().size());

        DynamicObject stored = load("bd_snmainfile", result.getSuccessPkIds().get(0));
        // Resaving the stored row-4 file must not count it as a repeat of itself.
        assertTrue(run("save", "bd_snmainfile", stored).isSuccess());
        // The widening to ",1,2,3," is not asserted; after it, a blank-lot S8 saves once and an
        // identical second S8 is refused.
        run("save", "bd_sndimension", change(1, ",1,2,3,"));
        assertTrue(run("save", "bd_snmainfile", file("S8", 100, 1, "", "A")).isSuccess());
        assertEquals(List.of("1 序列号编码已存在，禁止保存。"), messages(run("save", "bd_snmainfile", file("S8", 100, 1, "", "A"))));
    }

    @Test
    public void resaveKeepsOwnDimensionValues() {
        // Resaving S1 beside S2, which has the same material and RED, must refuse only S2, so a
        // file's own stored dimension values are skipped.
        Object id = run("save", "bd_snmainfile", file("S1", 100, 1, "", "A", "RED")).getSuccessPkIds().get(0);
        OperationResult result = run("save", "bd_snmainfile", load("bd_snmainfile", id), file("S2", 200, 1, "", "A", "RED"));
        assertEquals(List.of("2 序列号维度值“RED”在物料范围已有重复数据。"), messages(result));
        assertEquals(List.of(id), result.getSuccessPkIds());
    }

    @Test
    public void saveRefusesRepeatedDimensionValues() {
        run("save", "bd_snmainfile", file("S1", 100, 1, "", "A", "RED"));
        // Row 1 repeats the stored RED on material 1 in another org. Rows 2 and 3 use material 2
        // and pass. Row 4 repeats row 3's BLUE within the batch, and row 5 carries two values for
        // the same item, leaving rows 2 and 3 saved.
        OperationResult result = run("save", "bd_snmainfile", file("S2", 200, 1, "", "A", "RED"),
            file("S3", 100, 2, "", "A", "RED"), file("S4", 100, 2, "", "A", "BLUE"), file("S5", 200, 2, "", "A", "BLUE"),
            file("S6", 100, 1, "", "A", "X", "Y"));
        // Rows 4 and 5 are expected before row 1, so the assertion depends on that reporting
        // order.
        assertEquals(List.of("4 序列号维度值“BLUE”在物料范围已有重复数据。", "5 同一表单中序列号维度项不可重复。",
            "1 序列号维度值“RED”在物料范围已有重复数据。"), messages(result));
        assertEquals(2, result.getSuccessPkIds().size());
    }

    @Test
    public void deleteRefusesUsedFiles() {
        // A billid, an occupybillid, or a bd_snmovetrack_rel row naming the file each mark it as
        // used; S4 has none of these.
        DynamicObject bill = seed("bd_snmainfile", "{\"number\": \"S1\", \"billid\": 900}");
        DynamicObject occupied = seed("bd_snmainfile", "{\"number\": \"S2\", \"occupybillid\": 901}");
        DynamicObject moved = seed("bd_snmainfile", "{\"number\": \"S3\"}");
        DynamicObject unused = seed("bd_snmainfile", "{\"number\": \"S4\"}");
        seed("bd_snmovetrack_rel", "{\"snmainfileid\": " + moved.getPkValue() + "}");
        OperationResult result = run("delete", "bd_snmainfile", bill, occupied, moved, unused);
        String refused = "删除失败，只能删除未被使用的序列号主档。";
        assertEquals(List.of("1 " + refused, "2 " + refused, "3 " + refused), messages(result));
        assertNotNull(load("bd_snmainfile", moved.getPkValue()));
        assertNull(load("bd_snmainfile", unused.getPkValue()));
    }

    @Test
    public void dimensionRangeChangeRefusedWhileFilesWouldRepeat() {
        // S1 and S2 each exist in orgs 100 and 200 on material 1, which range ",1,3," allows, and
        // RED sits on both material 1 and material 2.
        assertEquals(5, run("save", "bd_snmainfile", file("S1", 100, 1, "", "A", "RED"), file("S1", 200, 1, "", "A"),
            file("S2", 100, 1, "", "A"), file("S2", 200, 1, "", "A"), file("S3", 100, 2, "", "A", "RED")).getSuccessPkIds().size());
        // Narrowing dimension 1 to ",2," would make S1 and S2 repeats, reported once per number on
        // row 1. Clearing dimension 2's range would make the two REDs repeat, reported on row 2.
        OperationResult result = run("save", "bd_sndimension", change(1, ",2,"), change(2, ""));
        assertEquals(List.of("1 序列号“S1”在此唯一性范围已有重复数据，不可修改。", "1 序列号“S2”在此唯一性范围已有重复数据，不可修改。",
            "2 序列号“RED”在此唯一性范围已有重复数据，不可修改。"), messages(result));
        // Two S9 files share org and material and differ only in file type, yet setting both
        // dimensions to ",1,2," is still expected to succeed and be stored.
        seed("bd_snmainfile", "{\"number\": \"S9\", \"invorg\": 100, \"material\": 1, \"masterfiletype\": 1}");
        seed("bd_snmainfile", "{\"number\": \"S9\", \"invorg\": 100, \"material\": 1, \"masterfiletype\": 2}");
        OperationResult widened = run("save", "bd_sndimension", change(1, ",1,2,"), change(2, ",1,2,"));
        assertTrue(widened.isSuccess(), widened.getMessage());
        assertEquals(",1,2,", load("bd_sndimension", 1).getString("sncheckrange"));
    }

    @Test
    public void aboveTenThousandFilesOnlyTheKindOfChangeIsJudged() {
        List<Object[]> rows = new ArrayList<>();
        // 10001 rows go straight into t_bd_snmainfile by SQL, one past ten thousand, so only the
        // kind of range change is expected to be judged, not repeats among records.
        for (long i = 1; i <= 10001; i++) {
            rows.add(new Object[] {i, "N" + i});
        }
        DB.executeBatch(DBRoute.of("sys"), "insert into t_bd_snmainfile (fid, fnumber) values (?, ?)", rows);
        // Against ",1,3,", dropping 3 is refused as making the range smaller, and swapping 3 for 2
        // is refused as a change. ",1,2,3," keeps both entries and adds one, so it is accepted.
        assertEquals(List.of("1 已存在主档数据，唯一性校验范围不能改小，请删除数据后再修改。"), messages(run("save", "bd_sndimension", change(1, ",1,"))));
        assertEquals(List.of("1 已存在主档数据，唯一性校验范围不能更改，请删除数据后再修改。"), messages(run("save", "bd_sndimension", change(1, ",1,2,"))));
        assertTrue(run("save", "bd_sndimension", change(1, ",1,2,3,")).isSuccess());
    }

    /**
     * Returns the loaded dimension with its range set but not saved; run() performs the save and
     * its checks.
     */
    private static DynamicObject change(long id, String range) {
        DynamicObject dimension = load("bd_sndimension", id);
        dimension.set("sncheckrange", range);
        return dimension;
    }
}
