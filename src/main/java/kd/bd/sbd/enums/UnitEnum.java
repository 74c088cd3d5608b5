/*
 * Time units for shelf life and lead time, stored as "day", "month" or "year".
 */
package kd.bd.sbd.enums;

/**
 * <p>保质期、提前期的时间单位</p>
 */
public enum UnitEnum {
    /** 日 */
    DAY("day"),
    /** 月 */
    MONTH("month"),
    /** 年 */
    YEAR("year");

    private final String value;

    UnitEnum(String value) {
        this.value = value;
    }

    /**
     * 是否不是合法的时间单位（空值也不合法）
     */
    public static boolean isInvalidVal(String value) {
        for (UnitEnum e : values()) {
            // The match is exact and case-sensitive, so "Day" or null is invalid.
            if (e.value.equals(value)) {
                return false;
            }
        }
        return true;
    }
}
