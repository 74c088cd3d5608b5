/*
 * Ways to derive an expiry date from a production date, coded "1" to "3". isInvalidVal tells
 * whether a string is none of these codes.
 */
package kd.bd.sbd.enums;

/**
 * <p>到期日计算方式</p>
 */
public enum EndDateCalTypeEnum {
    /** 生产日期+保质期 */
    STARTDATEADDSHELFLIFE("1"),
    /** 生产日期+保质期-1 */
    STARTDATEADDSHELFLIFEMINUSONE("2"),
    /** 生产日期+保质期，取当期最后一天 */
    STARTDATEADDLASTDAY("3");

    private final String value;

    EndDateCalTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * 是否不是合法的到期日计算方式（空值也不合法）
     */
    public static boolean isInvalidVal(String value) {
        for (EndDateCalTypeEnum e : values()) {
            // The check is an exact string match, so null, "" or "4" all return true.
            if (e.value.equals(value)) {
                return false;
            }
        }
        return true;
    }
}
