/*
 * Checks the BOM version event handler and message consumer against one seeded version rule (id
 * 41, prefix V, length 3). Each material manufacturing record that carries a rule should yield one
 * version per material and creating org. versions() flattens the whole version table into one
 * string so that a full result can be compared in one assertion.
 */
package kd.bd.sbd.mq.consumer;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Collections;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bd.sbd.opplugin.MaterialTestBase;
import kd.bos.bec.model.EntityEvent;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mq.MessageAcker;
import kd.bos.servicehelper.QueryServiceHelper;

public class BOMVersionTest extends MaterialTestBase {

    /**
     * Payload for material 11 in org 100 with rule 41; "11" occurs only in masterid, so
     * replace("11", ...) changes just the material.
     */
    private static final String M11 = "{\"createorg\": {\"id\": 100}, \"masterid\": {\"id\": 11}, \"bomversionrule\": {\"id\": 41}}";

    @BeforeEach
    public void seedRule() {
        seed("bd_bomversionrule", "{\"id\": 41, \"prefix\": \"V\", \"length\": 3}");
    }

    private static String versions() {
        String text = "";
        for (DynamicObject v : QueryServiceHelper.query("bd_bomversion", "number,material,createorg,status,enable", null)) {
            // Each row is number, material, org, status and enable run together, e.g. V001, 11,
            // 100, C, 1 gives "V00111100C1;".
            text += v.getString("number") + v.getLong("material") + v.getLong("createorg") + v.getString("status") + v.getString("enable") + ";";
        }
        return text;
    }

    private static Object handle(String source) {
        // handleEvent is expected to return the event id passed here, 7.
        return new BOMVersionEvent().handleEvent(new EntityEvent(7L, source, "bd_materialmftinfo", Collections.singletonList("1")));
    }

    @Test
    public void eventCreatesOneVersionPerMaterialAndOrg() {
        assertEquals(7L, handle(M11));
        // Material 11 arrives a second time alongside 13, and the next assertion shows that no
        // second version is made for 11.
        handle("[" + M11 + ", " + M11.replace("11", "13") + "]");
        assertEquals("V00111100C1;V00113100C1;", versions());
        // 缺规则的元素不生成也不中断；元素不继承前一元素的id
        String noRule = "{\"createorg\": {\"id\": 100}, \"masterid\": {\"id\": 12}}";
        assertEquals(7L, handle("[" + noRule + ", " + M11.replace("11", "14") + ", " + noRule.replace("12", "16") + "]"));
        assertEquals("V00111100C1;V00113100C1;V00114100C1;", versions());
    }

    @Test
    public void messageAckedWithOrWithoutRule() {
        Object good = seed("bd_materialmftinfo", "{\"masterid\": 11, \"createorg\": 100, \"bomversionrule\": 41, \"status\": \"C\"}").getPkValue();
        Object noRule = seed("bd_materialmftinfo", "{\"masterid\": 12, \"createorg\": 100, \"status\": \"C\"}").getPkValue();
        MessageAcker acker = new MessageAcker();
        // Both messages must be acked: the record without a rule is skipped quietly rather than
        // rejected, and neither record's status changes.
        new BOMVersionConsumer().onMessage(load("bd_materialmftinfo", good), "m1", false, acker);
        new BOMVersionConsumer().onMessage(load("bd_materialmftinfo", noRule), "m2", false, acker);
        assertEquals("{m1=ack, m2=ack}", acker.getOutcomes().toString());
        assertEquals("V00111100C1;", versions());
        assertEquals("CC", load("bd_materialmftinfo", good).getString("status") + load("bd_materialmftinfo", noRule).getString("status"));
    }
}
