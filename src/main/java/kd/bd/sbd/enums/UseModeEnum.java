/*
 * Usage mode for the value of a coding rule element; only the cut mode, code "2", is defined.
 */
package kd.bd.sbd.enums;

/**
 * <p>编码规则元素取值的使用模式</p>
 */
public enum UseModeEnum {
    /** 截取：按格式（1 从左、2 从右）截取长度位，不足时用补位符号补足 */
    CUT("2");

    private final String value;

    UseModeEnum(String value) {
        this.value = value;
    }

    /**
     * 按值取使用模式，没有对应的返回null
     */
    public static UseModeEnum getUseModeEnumEnumByValue(String value) {
        for (UseModeEnum e : values()) {
            // Any other code, null included, gives null, which TrackNumberService treats as no
            // cutting.
            if (e.value.equals(value)) {
                return e;
            }
        }
        return null;
    }
}
