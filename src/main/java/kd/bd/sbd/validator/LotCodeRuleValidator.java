/*
 * Validates lot code rule records, adding messages to each record instead of throwing. For every
 * record, it first requires each row of the coding entry to reference a lot property, and skips
 * the remaining checks for that record if one does not, because later steps read the property's
 * type. It then counts serial-number rows and checks their setting values, then checks the
 * applicability flags. A final pass over the rows collects, per row type, the names of missing
 * required fields into one message per row, prefixed by getEntrySeqMsg.
 */
package kd.bd.sbd.validator;

import java.util.Iterator;

import kd.bd.sbd.business.helper.LotCodeRuleHelper;
import kd.bd.sbd.enums.LotCodeItemTypeEnum;
import kd.bd.sbd.enums.UseModeEnum;
import kd.bd.sbd.utils.StringUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/*批号编码规则校验*/
public class LotCodeRuleValidator extends AbstractValidator{

    @Override
    public void validate() {
        //填充错误信息
        for (ExtendedDataEntity ext : this.dataEntities) {
            DynamicObject dy = ext.getDataEntity();
            DynamicObjectCollection dys = dy.getDynamicObjectCollection("entryentity");
            Iterator<DynamicObject> iterator = dys.iterator();
            // Set when some row has no lot property; only the first such row produces a message,
            // because the loop breaks on it.
            boolean flag = false;
            while (iterator.hasNext()) {
                DynamicObject next = iterator.next();
                if (null == next.getDynamicObject("lotprop")) {
                    flag = true;
                    addMessage(ext, ResManager.loadKDString("分录实体“编码设置”是必填项。", "LotCodeRuleValidator_0", "bd-sbd-opplugin"));
                    break;
                }
            }
            if (flag) {
                //没有填写编码设置分录 跳过后续校验
                continue;
            }
            // Counts serial-number rows across the whole entry, so the one-serial-number rules can
            // be checked after the loop.
            int sernum = 0;
            String type;
            for (DynamicObject ent : dys) {
                type = ent.getDynamicObject("lotprop").getString("type");
                if (StringUtils.isNotEmpty(type) && LotCodeItemTypeEnum.SERIALNUM.getValue().equals(type)) {//流水号
                    sernum++;
                    // An empty setting value is not reported here; the required-field pass further
                    // down reports it for serial-number rows.
                    String value = ent.getString("settingvalue").trim();
                    if (StringUtils.isNotEmpty(value)) {
                        if (!LotCodeRuleHelper.isInteger(value)) {
                            addMessage(ext, String.format(ResManager.loadKDString("第%1$s行分录，流水号属性的设置值元素：必须录入正整数。", "LotCodeRuleValidator_1", "bd-sbd-opplugin"), ent.getInt("seq")));
                        } else {
                            // Reached only when the helper accepts the value, so the limit applies
                            // to the text as typed: "0012345" (7 characters) passes and
                            // "12345678901" (11 characters) is reported.
                            if (value.length() > 10) {
                                addMessage(ext, String.format(ResManager.loadKDString("第%1$s行分录，流水号属性的设置值元素：最大长度不能超过十位。", "LotCodeRuleValidator_3", "bd-sbd-opplugin"), ent.getInt("seq")));
                            }
                        }
                    }
                }
            }

            boolean useinserial = dy.getBoolean("useinserial");
            boolean useinlot = dy.getBoolean("useinlot");
            boolean useintracknumber = dy.getBoolean("useintracknumber");
            // This check does not depend on the rows and runs even when row errors were already
            // added.
            if (!useinserial && !useinlot && !useintracknumber) {
                addMessage(ext, ResManager.loadKDString("请至少勾选一个适用批号或适用序列号或适用跟踪号。", "LotCodeRuleValidator_4", "bd-sbd-opplugin"));
            }

            // More than one serial-number row is always an error; having none is an error only
            // when the rule applies to serial numbers.
            if (sernum > 1) {
                addMessage(ext, ResManager.loadKDString("编码规则只允许设置一个流水号编码。", "LotCodeRuleValidator_5", "bd-sbd-opplugin"));
            }
            if (sernum == 0 && useinserial) {
                addMessage(ext, ResManager.loadKDString("由于勾选适用序列号，编码规则必须设置唯一一个流水号编码。", "LotCodeRuleValidator_6", "bd-sbd-opplugin"));
            }

            //编码设置分录，获取分录类型，按照类型校验必填
            StringBuilder sb = new StringBuilder();
            // sb gathers every missing field name for the current row, so one row yields at most
            // one message listing all of them.
            for (DynamicObject ent : dys) {
                DynamicObject lotprop = ent.getDynamicObject("lotprop");
                if (lotprop == null) {
                    continue;
                }
                String itemType = lotprop.getString("type");
                LotCodeItemTypeEnum itemTypeEnum = LotCodeItemTypeEnum.getLotCodeItemTypeEnumByValue(itemType);
                // DATE needs a format, CONST a setting value, SEQ and TXT a usage mode plus
                // format, length and padding character in cut mode, and SERIALNUM a setting value,
                // length and step; other types add nothing.
                switch (itemTypeEnum) {
                    case DATE:
                        if (StringUtils.isEmpty(ent.getString("format").trim())) {
                            // A full-width comma is added only when sb already holds a name, so a
                            // lone missing field has no leading separator.
                            if (sb.length() > 0) {
                                sb.append('，');
                            }
                            sb.append(ResManager.loadKDString("格式", "LotCodeRuleValidator_8", "bd-sbd-opplugin"));
                        }
                        break;
                    case CONST:
                        if (StringUtils.isEmpty(ent.getString("settingvalue").trim())) {
                            sb.append(ResManager.loadKDString("设置值", "LotCodeRuleValidator_7", "bd-sbd-opplugin"));
                        }
                        break;
                    case SEQ:
                    case TXT:
                        // Without a usage mode, the cut-mode fields are not checked, so the row
                        // reports only the mode.
                        if (StringUtils.isEmpty(ent.getString("attusingmode"))) {
                            sb.append(ResManager.loadKDString("使用模式", "UseModeEnum_2", "bd-sbd-opplugin"));
                        } else if (UseModeEnum.CUT == UseModeEnum.getUseModeEnumEnumByValue(ent.getString("attusingmode"))) {
                            if (StringUtils.isEmpty(ent.getString("format").trim())) {
                                sb.append(ResManager.loadKDString("格式", "LotCodeRuleValidator_8", "bd-sbd-opplugin"));
                            }
                            if (0 == ent.getInt("length")) {
                                if (sb.length() > 0) {
                                    sb.append('，');
                                }
                                sb.append(ResManager.loadKDString("长度", "LotCodeRuleValidator_9", "bd-sbd-opplugin"));
                            }
                            if (StringUtils.isEmpty(ent.getString("addchar").trim())) {
                                if (sb.length() > 0) {
                                    sb.append('，');
                                }
                                sb.append(ResManager.loadKDString("补位符号", "LotCodeRuleValidator_11", "bd-sbd-opplugin"));
                            }
                        }
                        break;
                    case SERIALNUM:
                        if (StringUtils.isEmpty(ent.getString("settingvalue").trim())) {
                            sb.append(ResManager.loadKDString("设置值", "LotCodeRuleValidator_7", "bd-sbd-opplugin"));
                        }
                        if (0 == ent.getInt("length")) {
                            if (sb.length() > 0) {
                                sb.append('，');
                            }
                            sb.append(ResManager.loadKDString("长度", "LotCodeRuleValidator_9", "bd-sbd-opplugin"));
                        }
                        if (0 == ent.getInt("step")) {
                            if (sb.length() > 0) {
                                sb.append('，');
                            }
                            sb.append(ResManager.loadKDString("步长", "LotCodeRuleValidator_10", "bd-sbd-opplugin"));
                        }
                        break;
                    default:
                        break;
                }
                // Example: a serial-number row with an empty setting value and length 0 leaves
                // "设置值，长度" in sb, which gets a full stop and the row prefix.
                if (sb.length() > 0) {
                    sb.append('。');
                    addMessage(ext, getEntrySeqMsg(ent, itemTypeEnum) + sb);
                }
                // Cleared after every row so that names never carry into the next row's message.
                sb.setLength(0);
            }
        }
    }

    /**
     * Formats the prefix from the row's seq value and the item type's display name; the caller
     * appends the missing field names.
     */
    private String getEntrySeqMsg(DynamicObject ent, LotCodeItemTypeEnum en) {
        return String.format(ResManager.loadKDString("第%1$s行分录，%2$s元素必须录入", "LotCodeRuleValidator_2", "bd-sbd-opplugin"),
                ent.getInt("seq"), en.getName());
    }
}
