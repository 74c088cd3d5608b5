/*
 * Data status; the single constant AUDIT carries the audited code "C" that gets written to saved
 * records.
 */
package kd.bd.sbd.enums;

/**
 * <p>数据状态</p>
 */
public enum StatusEnum {
    /** 已审核 */
    AUDIT("C");

    private final String value;

    StatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
