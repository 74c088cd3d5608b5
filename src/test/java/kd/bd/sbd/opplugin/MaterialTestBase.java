/*
 * Seeds the shared organization, measure units, unit conversions and six materials before each
 * material info test. It gives subclasses helpers that turn an OperationResult into numbered
 * message lines and check them by prefix.
 */
package kd.bd.sbd.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;

import kd.bd.sbd.OperationTestBase;
import kd.bos.entity.operate.result.OperationResult;

/**
 * 物料业务信息测试数据：组织100；单位1(基本) 2(物料11专用换算) 3(通用换算) 4(无换算)；
 * 物料11 M1、12 M2特征件、13 M3套件、14 M4禁用、15 M5暂存且禁用、16 M6不可库存不可生产。
 */
public abstract class MaterialTestBase extends OperationTestBase {

    @BeforeEach
    public void seedMaterials() {
        seed("bos_org", "{\"id\": 100, \"name\": \"Org 1\"}");
        for (String unit : new String[] {"PCS", "BOX", "KG", "M"}) {
            seed("bd_measureunits", "{\"number\": \"" + unit + "\"}");
        }
        // Conversion from unit 2 applies only to material 11, whereas the next conversion names no
        // material.
        seed("bd_measureunitconv", "{\"material\": 11, \"measureunit\": 2, \"baseunit\": 1, \"converttype\": \"1\"}");
        seed("bd_measureunitconv", "{\"measureunit\": 3, \"baseunit\": 1, \"converttype\": \"1\"}");
        // Entry i is appended to the defaults of material 11 + i, numbered M(i + 1). Where it
        // repeats a default key such as enable, status or enableinv, the class comment's table
        // takes its value.
        String[] extra = {"\"configproperties\": \"1\"", "\"configproperties\": \"3\"", "\"suite\": true", "\"enable\": \"0\"", "\"status\": \"A\", \"enable\": \"0\"",
            "\"enableinv\": false, \"enableproduct\": false"};
        for (int i = 0; i < extra.length; i++) {
            seed("bd_material", "{\"id\": " + (11 + i) + ", \"number\": \"M" + (i + 1) + "\", \"status\": \"C\", \"enable\": \"1\", \"baseunit\": 1,"
                + " \"enableinv\": true, \"enableproduct\": true, " + extra[i] + "}");
        }
    }

    /** 校验信息逐条为 "行号(从1起) 信息"，以给出的开头开始 */
    protected static void assertStarts(List<String> messages, String... starts) {
        // Counts must match exactly and order matters, so an extra or missing message fails even
        // when every given prefix matches. The full list is shown on failure.
        assertEquals(starts.length, messages.size(), messages.toString());
        for (int i = 0; i < starts.length; i++) {
            assertTrue(messages.get(i).startsWith(starts[i]), messages.toString());
        }
    }

    protected static List<String> errors(OperationResult result) {
        List<String> list = new ArrayList<>();
        // Row indexes in the result start at zero and are shifted by one, so the second record run
        // shows as "2 …".
        result.getAllErrorInfo().forEach(m -> list.add((m.getRowIndex() + 1) + " " + m.getMessage()));
        return list;
    }
}
