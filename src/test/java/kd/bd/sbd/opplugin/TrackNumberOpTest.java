/*
 * Tests track number handling: saving, closing and reopening bd_tracknumber records, and the
 * handlers that make and delete track numbers for sbd_samplebill entry rows. Records are seeded or
 * saved through run() from OperationTestBase. The handlers are called directly with EntityEvent
 * objects. trackNumbers() reads back every stored number keyed by source entry, so results compare
 * as one sorted string.
 */
package kd.bd.sbd.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bd.sbd.OperationTestBase;
import kd.bos.bec.model.EntityEvent;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class TrackNumberOpTest extends OperationTestBase {

    private static final String BILL = "sbd_samplebill";

    /** 来源行 -> 跟踪号编码 */
    private static TreeMap<String, String> trackNumbers() {
        // The TreeMap sorts by entry id string, so toString has a fixed order such as {1=...,
        // 2=...}; the null filter reads every record.
        TreeMap<String, String> made = new TreeMap<>();
        QueryServiceHelper.query("bd_tracknumber", "sourceentryid,number", null)
            .forEach(r -> made.put(r.getString("sourceentryid"), r.getString("number")));
        return made;
    }

    private static Object generate() {
        // Fires generation for bill 11 only; the result is null when no dimension config exists
        // and OK once numbers are made.
        return new TrackNumberAutoGenOp().handleEvent(new EntityEvent(1L, null, BILL, List.of("11")));
    }

    @Test
    public void saveAuditsAndKeepsOnlyClosedTrackStatus() {
        OperationResult result = run("save", "bd_tracknumber", create("bd_tracknumber", "{\"number\": \"T1\", \"trackstatus\": \"7\"}"),
            create("bd_tracknumber", "{\"number\": \"T2\", \"trackstatus\": \"1\"}"));
        assertTrue(result.isSuccess(), result.getMessage());
        // A trackstatus other than 1 (here 7) is expected back as 0, while 1 is kept, and both
        // records get status C. Loading ids 1 and 2 assumes ids follow save order.
        assertEquals("C0", load("bd_tracknumber", 1L).getString("status") + load("bd_tracknumber", 1L).getString("trackstatus"));
        assertEquals("C1", load("bd_tracknumber", 2L).getString("status") + load("bd_tracknumber", 2L).getString("trackstatus"));
    }

    @Test
    public void closeAndReopenRefuseRecordsAlreadyThere() {
        DynamicObject open = seed("bd_tracknumber", "{\"number\": \"T1\", \"trackstatus\": \"0\"}");
        DynamicObject closed = seed("bd_tracknumber", "{\"number\": \"T2\", \"trackstatus\": \"1\"}");
        // Closing both records refuses the already closed one with a message; only the open one
        // succeeds and becomes 1.
        OperationResult close = run("closestatus", "bd_tracknumber", open, closed);
        assertEquals(List.of(open.getPkValue()), close.getSuccessPkIds());
        assertEquals("已经是关闭状态，无须关闭。", close.getAllErrorInfo().get(0).getMessage());
        assertEquals("1", load("bd_tracknumber", open.getPkValue()).getString("trackstatus"));

        OperationResult reopen = run("unclosestatus", "bd_tracknumber", load("bd_tracknumber", open.getPkValue()));
        assertTrue(reopen.isSuccess(), reopen.getMessage());
        assertEquals("0", load("bd_tracknumber", open.getPkValue()).getString("trackstatus"));
        // A second reopen finds trackstatus 0 and fails.
        OperationResult again = run("unclosestatus", "bd_tracknumber", load("bd_tracknumber", open.getPkValue()));
        assertFalse(again.isSuccess());
        assertEquals("已经是未关闭状态，无须反关闭。", again.getAllErrorInfo().get(0).getMessage());
    }

    @Test
    public void billEventsMakeAndReleaseTrackNumbers() {
        seed("bos_org", "{\"id\": 100, \"number\": \"O1\"}");
        seed("bos_entityobject", "{\"id\": \"" + BILL + "\", \"number\": \"" + BILL + "\"}");
        seed("bos_billtype", "{\"id\": 50, \"number\": \"BT1\"}");
        seed("bd_material", "{\"id\": 7, \"number\": \"M7\"}");
        seed("bd_material", "{\"id\": 8, \"number\": \"M8\"}");
        seed("bd_lotcodeitem", "{\"id\": 1, \"type\": \"1\"}");
        seed("bd_lotcodeitem", "{\"id\": 3, \"type\": \"3\"}");
        // Lot code item 4 is mapped to billentry.material for this bill, which is how each row's
        // material number enters the track number.
        seed("bd_lotcodeitem", "{\"id\": 4, \"type\": \"4\", \"entryentity\": [{\"billentity\": \"" + BILL + "\", \"field\": \"billentry.material\"}]}");
        // Rule R1 joins the constant GZ, the material number left-padded with 0 to length 3, and a
        // 3-digit sequence starting at 1 with step 1. M7 therefore first gives GZ0M7001.
        DynamicObject rule = seed("bd_lotcoderule", "{\"number\": \"R1\", \"useintracknumber\": true, \"enable\": \"1\", \"entryentity\": ["
            + "{\"lotprop\": 1, \"settingvalue\": \"GZ\"}, {\"lotprop\": 4, \"attusingmode\": \"2\", \"format\": \"2\", \"length\": 3, \"addchar\": \"0\"},"
            + "{\"lotprop\": 3, \"settingvalue\": \"1\", \"length\": 3, \"step\": 1}]}");
        // The third entry has no material and is expected to get no track number.
        seed(BILL, "{\"id\": 11, \"billno\": \"SB001\", \"billtype\": 50, \"billentry\": [{\"material\": 7, \"storageorg\": 100},"
            + "{\"material\": 8, \"storageorg\": 100}, {\"storageorg\": 100}]}");
        // 没有维度配置时什么也不做
        assertNull(generate());
        assertTrue(trackNumbers().isEmpty());

        // The config below refers to these dimensions by the ids 1 to 3 that this loop assigns.
        String[] dims = {"GZ001", "GZ004", "GZ005"};
        for (int i = 0; i < dims.length; i++) {
            seed("bd_manustrategydim", "{\"id\": " + (i + 1) + ", \"number\": \"" + dims[i] + "\"}");
        }
        seed("bd_manustrconfig", "{\"status\": \"C\", \"enable\": \"1\", \"entryentity\": [{\"billentity\": \"" + BILL + "\", \"subentryentity\": ["
            + "{\"dimension\": 1, \"field\": \"billentry.tracknumber\"}, {\"dimension\": 2, \"field\": \"billentry.storageorg\"},"
            + "{\"dimension\": 3, \"field\": \"billentry.material\"}]}]}");
        assertEquals("OK", generate());
        assertEquals("{1=GZ0M7001, 2=GZ0M8001}", trackNumbers().toString());
        // Entry 2's record is expected to carry status C, trackstatus 0, and the material, org,
        // bill type, bill number and bill id of its source row.
        DynamicObject made = QueryServiceHelper.queryOne("bd_tracknumber", "status,trackstatus,material,createorg,sourcebilltype,sourcebillno,sourcebillid",
            new QFilter[] {new QFilter("sourceentryid", "=", "2")});
        assertEquals("C0|8|100|50|SB001|11", made.getString("status") + made.getString("trackstatus") + "|" + made.get("material") + "|"
            + made.get("createorg") + "|" + made.get("sourcebilltype") + "|" + made.getString("sourcebillno") + "|" + made.get("sourcebillid"));
        // Entries 1 and 2 point at records 1 and 2, and the entry without material keeps
        // tracknumber_id 0.
        assertEquals(List.of(1L, 2L, 0L), load(BILL, 11L).getDynamicObjectCollection("billentry").stream()
            .map(r -> r.get("tracknumber_id")).collect(Collectors.toList()));

        // 再次触发不产生新号码；删掉的行释放其跟踪号，新物料行取下一个流水号
        generate();
        // Firing again for an unchanged bill makes no new record.
        assertEquals(2, trackNumbers().size());
        DynamicObject bill = load(BILL, 11L);
        // Dropping entry 1 and giving entry 3 material 7 should release GZ0M7001 and give entry 3
        // GZ0M7002, so the sequence moves on rather than reusing 001.
        bill.getDynamicObjectCollection("billentry").remove(0);
        bill.getDynamicObjectCollection("billentry").get(1).set("material", 7);
        run("save", BILL, bill);
        assertEquals("OK", generate());
        assertEquals("{2=GZ0M8001, 3=GZ0M7002}", trackNumbers().toString());

        // 规则不产生号码时报错且不保存
        rule.getDynamicObjectCollection("entryentity").clear();
        rule.getDynamicObjectCollection("entryentity").addNew().set("lotprop", 1);
        SaveServiceHelper.save(new DynamicObject[] {rule});
        seed(BILL, "{\"id\": 12, \"billentry\": [{\"storageorg\": 100, \"material\": 8}]}");
        assertThrows(KDBizException.class, () -> new TrackNumberAutoGenOp().handleEvent(new EntityEvent(2L, null, BILL, List.of("12"))));

        // 删除事件删掉这些行的跟踪号，空来源不删
        assertEquals("OK", new TrackNumberDeleteOp().handleEvent(new EntityEvent(3L, "[]", BILL, List.of())));
        assertEquals(2, trackNumbers().size());
        assertEquals("OK", new TrackNumberDeleteOp().handleEvent(new EntityEvent(4L, "[{\"sourceentryid\": [\"3\"]}]", BILL, List.of())));
        assertEquals("{2=GZ0M8001}", trackNumbers().toString());
    }
}
