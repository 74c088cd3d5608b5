/*
 * Exercises the save, unaudit, disable and enable operations of auxiliary properties, and enable
 * and disable of config code rules, through run. Failures are compared as "rowIndex:message"
 * strings built by messages(), which BaseDataOpTest also imports. Row indexes are 0-based
 * positions in the array passed to run.
 */
package kd.bd.sbd.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bd.sbd.OperationTestBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;

public class AuxPropertyOpTest extends OperationTestBase {

    static List<String> messages(OperationResult result) {
        // Prefixing the row index tells which object in a batch failed, e.g. "1:…" is the second
        // object.
        return result.getAllErrorInfo().stream().map(m -> m.getRowIndex() + ":" + m.getMessage()).collect(Collectors.toList());
    }

    @Test
    public void saveTrimsAndRefusesRepeatedNumberOrName() {
        DynamicObject stored = seed("bd_auxproperty", "{\"number\": \"A1\", \"name\": \"颜色\"}");
        // The padded number and name, plus the English name set below, check that save trims every
        // value before storing it.
        DynamicObject aux = create("bd_auxproperty", "{\"number\": \" A2 \", \"name\": \" 材质 \"}");
        aux.getLocaleString("name").setLocaleValue_en(" Material ");
        OperationResult result = run("save", "bd_auxproperty", aux);
        assertTrue(result.isSuccess(), result.getMessage());
        DynamicObject saved = load("bd_auxproperty", aux.getPkValue());
        assertEquals("A2", saved.getString("number"));
        assertEquals("材质", saved.getString("name"));
        // Read from the in-memory object, so the save trims the very object it was given.
        assertEquals("Material", aux.getLocaleString("name").getLocaleValue_en());

        // Row 0 repeats both A1 and 颜色 from the seeded record, and row 1 repeats 材质 from A2 saved
        // above; each repeated field yields its own message.
        OperationResult both = run("save", "bd_auxproperty", create("bd_auxproperty", "{\"number\": \"A1\", \"name\": \"颜色\"}"),
            create("bd_auxproperty", "{\"number\": \"A3\", \"name\": \"材质\"}"));
        assertEquals(List.of("0:“编码”重复，请修改。", "0:“名称”重复，请修改。", "1:“名称”重复，请修改。"), messages(both));
        // Padding does not hide a duplicate: " A2 " clashes with A2 and " 颜色 " with 颜色, so the
        // comparison happens after trimming.
        OperationResult padded = run("save", "bd_auxproperty", create("bd_auxproperty", "{\"number\": \" A2 \", \"name\": \"x\"}"),
            create("bd_auxproperty", "{\"number\": \"A4\", \"name\": \" 颜色 \"}"));
        assertEquals(List.of("0:“编码”重复，请修改。", "1:“名称”重复，请修改。"), messages(padded));
        // Saving a stored record again must not count it as repeating itself.
        assertTrue(run("save", "bd_auxproperty", load("bd_auxproperty", stored.getPkValue())).isSuccess());
    }

    @Test
    public void unauditRefusedWhileReferencedByFieldOrMultiSelect() {
        DynamicObject inEntry = seed("bd_auxproperty", "{\"number\": \"A1\", \"status\": \"C\"}");
        DynamicObject inMulti = seed("bd_auxproperty", "{\"number\": \"A2\", \"status\": \"C\"}");
        DynamicObject free = seed("bd_auxproperty", "{\"number\": \"A3\", \"status\": \"C\"}");
        // inEntry is referenced from the rule's entry field and inMulti from its multi-select
        // field, while free has no reference.
        seed("bd_configcoderule", "{\"number\": \"R1\", \"entryentity\": [{\"auxproperty\": " + inEntry.getPkValue() + "}],"
            + "\"auxproperties\": [" + inMulti.getPkValue() + "]}");

        OperationResult result = run("unaudit", "bd_auxproperty", inEntry, inMulti, free);
        assertEquals(List.of("0:[配置码规则]的字段[辅助属性]引用了此资料数据，不能反审核",
            "1:[配置码规则]的字段[适用辅助属性]引用了此资料数据，不能反审核"), messages(result));
        assertEquals("C", load("bd_auxproperty", inEntry.getPkValue()).getString("status"));
        assertEquals("C", load("bd_auxproperty", inMulti.getPkValue()).getString("status"));
        // Only the unreferenced property is unaudited back to status A; the referenced ones stay
        // audited (C).
        assertEquals("A", load("bd_auxproperty", free.getPkValue()).getString("status"));
    }

    @Test
    public void disableAndEnableStampUserAndTime() {
        seed("bos_user", "{\"id\": 7, \"number\": \"U7\"}");
        // User 7 is set after the base reset, so the user stamps below can be checked as 7.
        kd.bos.context.RequestContext.get().setUserId("7");
        DynamicObject aux = seed("bd_auxproperty", "{\"number\": \"A1\", \"enable\": \"1\"}");
        DynamicObject rule = seed("bd_configcoderule", "{\"number\": \"R1\", \"enable\": \"0\"}");

        assertTrue(run("disable", "bd_auxproperty", aux).isSuccess());
        assertTrue(run("enable", "bd_configcoderule", rule).isSuccess());
        DynamicObject disabled = load("bd_auxproperty", aux.getPkValue());
        assertEquals("0", disabled.getString("enable"));
        assertEquals(7L, disabled.getLong("disableuser"));
        assertNotNull(disabled.getDate("disabletime"));
        DynamicObject enabled = load("bd_configcoderule", rule.getPkValue());
        assertEquals("1", enabled.getString("enable"));
        assertEquals(7L, enabled.getLong("enableuser"));
        assertNotNull(enabled.getDate("enabletime"));

        // The reverse direction is checked too: re-enabling the property and disabling the rule
        // stamp the matching user and time fields.
        assertTrue(run("enable", "bd_auxproperty", disabled).isSuccess());
        assertEquals(7L, load("bd_auxproperty", aux.getPkValue()).getLong("enableuser"));
        assertTrue(run("disable", "bd_configcoderule", enabled).isSuccess());
        assertNotNull(load("bd_configcoderule", rule.getPkValue()).getDate("disabletime"));
    }
}
