/*
 * Usage status codes, "0" for disabled and "1" for enabled, written to the enable field of saved
 * records.
 */
package kd.bd.sbd.enums;

/**
 * <p>使用状态</p>
 */
public enum EnableStatusEnum {
    /** 禁用 */
    DISABLE("0"),
    /** 可用 */
    ENABLE("1");

    private final String value;

    EnableStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
