/*
 * Covers the save of lots, lot code items and lot code rules, and the delete of lot code rules.
 * seedItems stores items of types 1 to 5 with ids equal to their type, so a rule row's lotprop
 * names an item by its type number. saveRule wraps rule number R, optional header flags and the
 * given entry rows into one save.
 */
package kd.bd.sbd.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bd.sbd.OperationTestBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.QueryServiceHelper;

public class LotCodeOpTest extends OperationTestBase {

    @BeforeEach
    public void seedItems() {
        seed("bos_entityobject", "{\"id\": \"sbd_samplebill\", \"number\": \"sbd_samplebill\"}");
        for (int type = 1; type <= 5; type++) {
            seed("bd_lotcodeitem", "{\"id\": " + type + ", \"number\": \"I" + type + "\", \"type\": \"" + type + "\"}");
        }
    }

    private static List<String> messages(OperationResult result) {
        return result.getAllErrorInfo().stream().map(OperationResult.OperateErrorInfo::getMessage).collect(Collectors.toList());
    }

    private static OperationResult saveRule(String flags, String rows) {
        // A non-empty flags value must begin with a comma, since it is spliced right after the
        // number field.
        return run("save", "bd_lotcoderule", create("bd_lotcoderule", "{\"number\": \"R\"" + flags + ", \"entryentity\": [" + rows + "]}"));
    }

    @Test
    public void lotIsStoredAudited() {
        // The status A sent in is replaced: the stored lot is audited (C).
        OperationResult result = run("save", "bd_lot", create("bd_lot", "{\"number\": \"L1\", \"status\": \"A\"}"));
        assertTrue(result.isSuccess(), result.getMessage());
        assertEquals("C", load("bd_lot", result.getSuccessPkIds().get(0)).getString("status"));
    }

    @Test
    public void itemNeedsBillSettingsUnlessConstantOrSerial() {
        OperationResult result = run("save", "bd_lotcodeitem", create("bd_lotcodeitem", "{\"number\": \"C\", \"type\": \"1\"}"),
            create("bd_lotcodeitem", "{\"number\": \"S\", \"type\": \"3\"}"),
            create("bd_lotcodeitem", "{\"number\": \"T\", \"type\": \"4\"}"),
            create("bd_lotcodeitem", "{\"number\": \"Q\", \"type\": \"5\", \"entryentity\": [{\"billentity\": \"sbd_samplebill\", \"field\": \"billno\"}]}"));
        // Only the type 4 item (row 2) lacks bill settings and fails; types 1 and 3 need none and
        // type 5 supplies one.
        assertEquals(List.of("请填写单据设置分录。"), messages(result));
        assertEquals(2, result.getAllErrorInfo().get(0).getRowIndex());
        assertEquals(3, result.getSuccessPkIds().size());
    }

    @Test
    public void ruleSaveChecks() {
        // 缺编码设置的行只给这一条提示
        assertEquals(List.of("分录实体“编码设置”是必填项。"), messages(saveRule("", "{\"lotprop\": 1}, {\"settingvalue\": \"x\"}")));
        // An 11-digit value exceeds ten digits, 0 is not a positive integer, and two serial rows
        // are one too many.
        assertEquals(List.of("第1行分录，流水号属性的设置值元素：最大长度不能超过十位。",
            "第2行分录，流水号属性的设置值元素：必须录入正整数。", "编码规则只允许设置一个流水号编码。"),
            messages(saveRule(", \"useinlot\": true", "{\"lotprop\": 3, \"settingvalue\": \"12345678901\", \"length\": 3, \"step\": 1},"
                + "{\"lotprop\": 3, \"settingvalue\": \"0\", \"length\": 3, \"step\": 1}")));
        // A rule with none of useinlot, useinserial or useintracknumber ticked is refused.
        assertEquals(List.of("请至少勾选一个适用批号或适用序列号或适用跟踪号。"),
            messages(saveRule("", "{\"lotprop\": 1, \"settingvalue\": \"A\"}")));
        // useinserial demands exactly one serial row; each other element type then reports its own
        // missing fields, in row order after the rule-level message.
        assertEquals(List.of("由于勾选适用序列号，编码规则必须设置唯一一个流水号编码。", "第1行分录，日期元素必须录入格式。",
            "第2行分录，固定值元素必须录入设置值。", "第3行分录，文本元素必须录入格式，长度，补位符号。", "第4行分录，序列元素必须录入使用模式。"),
            messages(saveRule(", \"useinserial\": true", "{\"lotprop\": 2}, {\"lotprop\": 1}, {\"lotprop\": 4, \"attusingmode\": \"2\"}, {\"lotprop\": 5}")));
        // A serial row missing its value, length and step gets one combined message.
        assertEquals(List.of("第1行分录，流水号元素必须录入设置值，长度，步长。"),
            messages(saveRule(", \"useinserial\": true", "{\"lotprop\": 3}")));
        // Passes with a ten-digit value at the limit, one serial row and every element complete.
        OperationResult ok = saveRule(", \"useintracknumber\": true", "{\"lotprop\": 2, \"format\": \"yyMM\"}, {\"lotprop\": 4, \"attusingmode\": \"1\"},"
            + "{\"lotprop\": 5, \"attusingmode\": \"2\", \"format\": \"1\", \"length\": 2, \"addchar\": \"0\"},"
            + "{\"lotprop\": 3, \"settingvalue\": \"1234567890\", \"length\": 10, \"step\": 1}");
        assertTrue(ok.isSuccess(), ok.getMessage());
    }

    @Test
    public void ruleDeleteTakesItsMaxSerialsButNotAReferencedRule() {
        DynamicObject free = seed("bd_lotcoderule", "{\"number\": \"R1\", \"useinlot\": true}");
        DynamicObject used = seed("bd_lotcoderule", "{\"number\": \"R2\", \"useinlot\": true}");
        // Each rule owns one max-serial record; deleting a rule should remove its own.
        seed("bd_lotcoderule_maxserial", "{\"lotcoderule\": " + free.getPkValue() + ", \"serialkey\": \"A\", \"maxserial\": 5}");
        seed("bd_lotcoderule_maxserial", "{\"lotcoderule\": " + used.getPkValue() + ", \"serialkey\": \"B\", \"maxserial\": 3}");
        seed("bd_materialinventoryinfo", "{\"lotcoderule\": " + used.getPkValue() + "}");

        OperationResult result = run("delete", "bd_lotcoderule", free, used);
        // Material inventory info references used, so it is refused at row 1 and only free is
        // deleted.
        assertEquals(List.of(free.getPkValue()), result.getSuccessPkIds());
        assertEquals(1, result.getAllErrorInfo().get(0).getRowIndex());
        assertNull(load("bd_lotcoderule", free.getPkValue()));
        assertNotNull(load("bd_lotcoderule", used.getPkValue()));
        // A was removed with its rule, while B stays with the rule that survived.
        assertEquals(List.of("B"), QueryServiceHelper.query("bd_lotcoderule_maxserial", "serialkey", null).stream()
            .map(r -> r.getString("serialkey")).collect(Collectors.toList()));
    }
}
