/*
 * Checks the operator group operations save, enable, disable, delete and sync. For CGZ groups it
 * also checks how they are mirrored into pur_bizgroup and pur_bizperson records. Every group is
 * built with org 100 against three seeded users, run through OperationTestBase, and inspected by
 * loading all records of an entity in load order. The tests show mirrors being updated, disabled
 * or re-enabled in place rather than deleted. Purchase persons are matched by their group and
 * entry row. Mall persons are disabled only when both group and user match.
 */
package kd.bd.sbd.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bd.sbd.OperationTestBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class OperatorGroupOpTest extends OperationTestBase {

    @BeforeEach
    public void seedData() {
        // Users 1 to 3 are audited and enabled, numbered U1 to U3 and named 用户1 to 用户3. The tests
        // expect these values copied into entry rows and purchase persons.
        seed("bos_org", "{\"id\": 100, \"number\": \"O1\"}");
        seed("bos_org", "{\"id\": 200, \"number\": \"O2\"}");
        for (int i = 1; i <= 3; i++) {
            seed("bos_user", "{\"id\": " + i + ", \"number\": \"U" + i + "\", \"name\": \"用户" + i + "\", \"status\": \"C\", \"enable\": \"1\"}");
        }
    }

    /**
     * The name is 组 followed by the number. Operators is a comma-separated list of entry row
     * objects placed inside the entry array.
     */
    private static DynamicObject group(String number, String type, String operators) {
        return create("bd_operatorgroup", "{\"number\": \"" + number + "\", \"name\": \"组" + number + "\", \"operatorgrouptype\": \""
            + type + "\", \"createorg\": 100, \"entryentity\": [" + operators + "]}");
    }

    private static OperationResult ok(OperationResult result) {
        assertTrue(result.isSuccess(), result.getMessage());
        return result;
    }

    private static List<DynamicObject> all(String entity) {
        // Loads every record with a null filter. The tests index the result by position, so they
        // depend on the order it comes back in.
        return Arrays.asList(BusinessDataServiceHelper.load(entity, "id,number,enable", null));
    }

    /** number:enable of every purchase person, in id order */
    private static String persons() {
        StringBuilder s = new StringBuilder();
        all("pur_bizperson").forEach(p -> s.append(p.getString("number")).append(':').append(p.getString("enable")).append(' '));
        return s.toString().trim();
    }

    @Test
    public void saveFillsEntryAndRefusesRepeatedOperator() {
        DynamicObject grp = group("G1", "XSZ", "{\"operator\": 1}, {\"operator\": 2}");
        ok(run("save", "bd_operatorgroup", grp));
        DynamicObject row = load("bd_operatorgroup", grp.getPkValue()).getDynamicObjectCollection("entryentity").get(1);
        // Save copies the group's number, name and type, plus the operator's current name and
        // number, into each entry row.
        assertEquals("G1|组G1|XSZ|用户2|U2", row.getString("opergrpnumber") + "|" + row.getString("opergrpname") + "|"
            + row.getString("opergrptype") + "|" + row.getString("operatorname") + "|" + row.getString("operatornumber"));
        assertTrue(all("pur_bizgroup").isEmpty());

        OperationResult repeated = run("save", "bd_operatorgroup",
            group("G2", "CGZ", "{\"operator\": 1}, {\"operator\": 2}, {\"operator\": 1}"));
        assertFalse(repeated.isSuccess());
        // Rows 1 and 3 repeat operator 1 and are reported in one message. The whole save is
        // refused, so neither G2 nor any purchase person is stored.
        assertEquals("分录第[1, 3]行的操作员重复。", repeated.getAllErrorInfo().get(0).getMessage());
        assertEquals(1, all("bd_operatorgroup").size());
        assertTrue(all("pur_bizperson").isEmpty());
    }

    @Test
    public void cgzSaveMirrorsGroupAndPersons() {
        DynamicObject grp = group("G1", "CGZ", "{\"operator\": 1}, {\"operator\": 2}");
        ok(run("save", "bd_operatorgroup", grp));
        DynamicObject pur = all("pur_bizgroup").get(0);
        // A CGZ group mirrors into a purchase group with the same number, name and org, and each
        // operator gets an enabled purchase person numbered after the user.
        assertEquals("G1|组G1|100", pur.getString("number") + "|" + pur.getString("name") + "|" + pur.getString("createorg"));
        assertEquals("U1:1 U2:1", persons());
        // The person's group_id is the operator group's own pk.
        assertEquals(grp.getPkValue(), all("pur_bizperson").get(1).get("group_id"));

        // renumbered and renamed; row 1 invalid, operator 2 removed, operator 3 added
        DynamicObject stored = load("bd_operatorgroup", grp.getPkValue());
        stored.set("number", "G1B");
        stored.set("name", "新名");
        stored.getDynamicObjectCollection("entryentity").get(0).set("invalid", true);
        stored.getDynamicObjectCollection("entryentity").remove(1);
        stored.getDynamicObjectCollection("entryentity").addNew().set("operator", 3);
        // Mirrors are updated in place. The purchase group takes the new number and name. U1 (row
        // marked invalid) and U2 (row removed) are disabled rather than deleted, and U3 is added
        // enabled.
        ok(run("save", "bd_operatorgroup", stored));
        assertEquals(1, all("pur_bizgroup").size());
        pur = all("pur_bizgroup").get(0);
        assertEquals("G1B|新名", pur.getString("number") + "|" + pur.getString("name"));
        assertEquals("U1:0 U2:0 U3:1", persons());

        // moved to another org: its purchase group moves along
        stored = load("bd_operatorgroup", grp.getPkValue());
        stored.set("createorg", 200);
        // Changing createorg moves the existing purchase group to org 200 instead of adding
        // another one.
        ok(run("save", "bd_operatorgroup", stored));
        assertEquals(1, all("pur_bizgroup").size());
        assertEquals("200", all("pur_bizgroup").get(0).getString("createorg"));

        ok(run("save", "bd_operatorgroup", group("PC1", "CGZ", "{\"operator\": 1}"), group("PC2", "CGZ", "{\"operator\": 2}")));
        // Two new CGZ groups saved in one call each get their own purchase group, making three in
        // all.
        assertEquals(3, all("pur_bizgroup").size());
    }

    @Test
    public void personsMatchedWithinTheirOwnGroup() {
        // an entry of another group first, so entry ids differ from person ids
        ok(run("save", "bd_operatorgroup", group("S1", "XSZ", "{\"operator\": 3}")));
        DynamicObject grp = group("G1", "CGZ", "{\"operator\": 1}, {\"operator\": 2}");
        ok(run("save", "bd_operatorgroup", grp));
        DynamicObject stored = load("bd_operatorgroup", grp.getPkValue());
        List<DynamicObject> rows = stored.getDynamicObjectCollection("entryentity");
        // Each purchase person is expected to hold its group pk as group_id and its entry row pk
        // as person_id.
        String expected = grp.getPkValue() + ":" + rows.get(0).getPkValue() + " " + grp.getPkValue() + ":" + rows.get(1).getPkValue();
        // operator 2 removed; operator 1 also put into another group saved with it
        rows.remove(1);
        DynamicObject other = group("G2", "CGZ", "{\"operator\": 1, \"invalid\": true}");
        ok(run("save", "bd_operatorgroup", stored, other));
        assertEquals("U1:1 U2:0 U1:1", persons());
        expected += " " + other.getPkValue() + ":" + other.getDynamicObjectCollection("entryentity").get(0).getPkValue();
        StringBuilder s = new StringBuilder();
        all("pur_bizperson").forEach(p -> s.append(p.get("group_id")).append(':').append(p.get("person_id")).append(' '));
        // G1's two persons keep their pairs, and G2's person is appended with its own group and
        // row, so the same user in two groups is not merged.
        assertEquals(expected, s.toString().trim());
    }

    @Test
    public void typeChangeIntoOrOutOfCgzSwitchesMirror() {
        DynamicObject grp = group("G1", "CGZ", "{\"operator\": 1}");
        ok(run("save", "bd_operatorgroup", grp));
        DynamicObject stored = load("bd_operatorgroup", grp.getPkValue());
        stored.set("operatorgrouptype", "XSZ");
        ok(run("save", "bd_operatorgroup", stored));
        // Leaving CGZ disables the mirror group and persons without deleting them; returning to
        // CGZ enables them again.
        assertEquals("0", all("pur_bizgroup").get(0).getString("enable"));
        assertEquals("U1:0", persons());
        stored = load("bd_operatorgroup", grp.getPkValue());
        stored.set("operatorgrouptype", "CGZ");
        ok(run("save", "bd_operatorgroup", stored));
        assertEquals("1", all("pur_bizgroup").get(0).getString("enable"));
        assertEquals("U1:1", persons());
    }

    @Test
    public void enableDisableDeleteSyncMirrorsOfCgzGroupsOnly() {
        DynamicObject cgz = group("G1", "CGZ", "{\"operator\": 1}, {\"operator\": 3, \"invalid\": true}");
        DynamicObject other = group("G2", "XSZ", "{\"operator\": 2}");
        ok(run("save", "bd_operatorgroup", cgz, other));
        // same number in another org, and a person of the non-CGZ group: not mirrors of G1
        seed("pur_bizgroup", "{\"number\": \"G1\", \"createorg\": 200, \"enable\": \"1\"}");
        seed("pur_bizperson", "{\"number\": \"U2\", \"group\": " + other.getPkValue() + ", \"enable\": \"1\"}");

        ok(run("disable", "bd_operatorgroup", load("bd_operatorgroup", cgz.getPkValue()), load("bd_operatorgroup", other.getPkValue())));
        // Only the first purchase group, G1's mirror in org 100, is disabled; the seeded G1 in org
        // 200 keeps enable 1.
        assertEquals("0 1", all("pur_bizgroup").get(0).getString("enable") + " " + all("pur_bizgroup").get(1).getString("enable"));
        // U3's row was invalid from the start, so its person stays disabled even after enable. The
        // seeded U2 person of the XSZ group is never touched.
        assertEquals("U1:0 U3:0 U2:1", persons());
        ok(run("enable", "bd_operatorgroup", load("bd_operatorgroup", cgz.getPkValue())));
        assertEquals("1", all("pur_bizgroup").get(0).getString("enable"));
        assertEquals("U1:1 U3:0 U2:1", persons());

        // referenced by its purchase person, deleted all the same; the mirror found after the group is gone
        ok(run("delete", "bd_operatorgroup", load("bd_operatorgroup", cgz.getPkValue())));
        assertNull(load("bd_operatorgroup", cgz.getPkValue()));
        // Delete keeps the mirror records and disables them, just as disable does.
        assertEquals("0 1", all("pur_bizgroup").get(0).getString("enable") + " " + all("pur_bizgroup").get(1).getString("enable"));
        assertEquals("U1:0 U3:0 U2:1", persons());
    }

    @Test
    public void deleteDisablesEnabledMallPersonsOfItsOperators() {
        DynamicObject grp = group("G1", "XSZ", "{\"operator\": 1}");
        DynamicObject other = group("G2", "XSZ", "{\"operator\": 1}");
        ok(run("save", "bd_operatorgroup", grp, other));
        seed("mal_bizperson", "{\"number\": \"M1\", \"group\": " + grp.getPkValue() + ", \"user\": 1, \"enable\": \"1\"}");
        seed("mal_bizperson", "{\"number\": \"M2\", \"group\": " + other.getPkValue() + ", \"user\": 1, \"enable\": \"1\"}");
        seed("mal_bizperson", "{\"number\": \"M3\", \"group\": " + grp.getPkValue() + ", \"user\": 2, \"enable\": \"1\"}");

        ok(run("delete", "bd_operatorgroup", load("bd_operatorgroup", grp.getPkValue())));
        StringBuilder s = new StringBuilder();
        all("mal_bizperson").forEach(p -> s.append(p.getString("number")).append(':').append(p.getString("enable")).append(' '));
        // Only M1 matches both the deleted group and one of its operators. M2 belongs to another
        // group, and M3's user 2 is not an operator of G1.
        assertEquals("M1:0 M2:1 M3:1", s.toString().trim());
    }

    @Test
    public void syncCopiesCurrentOperatorNameAndNumber() {
        // The first row holds stale operator name and number; the second row has no operator at
        // all.
        DynamicObject grp = seed("bd_operatorgroup", "{\"number\": \"G1\", \"operatorgrouptype\": \"XSZ\", \"entryentity\": ["
            + "{\"operator\": 1, \"operatorname\": \"旧\", \"operatornumber\": \"OLD\"}, {\"operatorname\": \"空\", \"operatornumber\": \"N0\"}]}");
        ok(run("sync", "bd_operatorgroup", load("bd_operatorgroup", grp.getPkValue())));
        List<DynamicObject> rows = load("bd_operatorgroup", grp.getPkValue()).getDynamicObjectCollection("entryentity");
        // Sync overwrites the first row with user 1's current name and number, and leaves the row
        // without an operator unchanged.
        assertEquals("用户1|U1|空|N0", rows.get(0).getString("operatorname") + "|" + rows.get(0).getString("operatornumber") + "|"
            + rows.get(1).getString("operatorname") + "|" + rows.get(1).getString("operatornumber"));
    }
}
