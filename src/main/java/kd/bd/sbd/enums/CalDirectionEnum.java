/*
 * Shelf-life calculation direction codes "0" to "3", each kept as a string. isInvalidVal checks a
 * value against these codes.
 */
package kd.bd.sbd.enums;

/**
 * <p>保质期计算方向</p>
 */
public enum CalDirectionEnum {
    /** 不计算 */
    CALNONE("0"),
    /** 按生产日期计算到期日 */
    CALENDDATE("1"),
    /** 按到期日计算生产日期 */
    CALSTARTDATE("2"),
    /** 相互计算 */
    CALBOTH("3");

    private final String value;

    CalDirectionEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * 是否不是合法的计算方向（空值也不合法）
     */
    public static boolean isInvalidVal(String value) {
        for (CalDirectionEnum e : values()) {
            // The check is an exact string match, so null, "" or "1 " with a space all make the
            // method return true.
            if (e.value.equals(value)) {
                return false;
            }
        }
        return true;
    }
}
