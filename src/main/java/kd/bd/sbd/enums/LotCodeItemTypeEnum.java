/*
 * Lot code rule element types, coded "1" to "5". getName returns a localized label through
 * ResManager. The lookup by value turns a stored type code back into a constant, and returns null
 * when nothing matches.
 */
package kd.bd.sbd.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * <p>批号编码项（编码规则元素）类型</p>
 */
public enum LotCodeItemTypeEnum {
    /** 固定值 */
    CONST("1"),
    /** 日期 */
    DATE("2"),
    /** 流水号 */
    SERIALNUM("3"),
    /** 文本 */
    TXT("4"),
    /** 序列 */
    SEQ("5");

    private final String value;

    LotCodeItemTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public String getName() {
        switch (this) {
            case CONST:
                return ResManager.loadKDString("固定值", "LotCodeItemTypeEnum_0", "bd-sbd-common");
            case DATE:
                return ResManager.loadKDString("日期", "LotCodeItemTypeEnum_1", "bd-sbd-common");
            case SERIALNUM:
                return ResManager.loadKDString("流水号", "LotCodeItemTypeEnum_2", "bd-sbd-common");
            case TXT:
                return ResManager.loadKDString("文本", "LotCodeItemTypeEnum_3", "bd-sbd-common");
            // SEQ has no case of its own and takes the default branch, so a constant added later
            // without a case would also get the sequence label.
            default:
                return ResManager.loadKDString("序列", "LotCodeItemTypeEnum_4", "bd-sbd-common");
        }
    }

    /**
     * 按值取类型，没有对应的返回null
     */
    public static LotCodeItemTypeEnum getLotCodeItemTypeEnumByValue(String value) {
        for (LotCodeItemTypeEnum e : values()) {
            // Exact match only, so null or an unknown code such as "6" gives null, which callers
            // must check.
            if (e.value.equals(value)) {
                return e;
            }
        }
        return null;
    }
}
