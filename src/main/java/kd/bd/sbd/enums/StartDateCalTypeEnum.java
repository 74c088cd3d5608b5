/*
 * Ways to derive a production date from an expiry date: "1" subtracts the shelf life, and "2"
 * subtracts it and adds one day.
 */
package kd.bd.sbd.enums;

/**
 * <p>生产日期计算方式</p>
 */
public enum StartDateCalTypeEnum {
    /** 到期日-保质期 */
    ENDDATEMINUSSHELFLIFE("1"),
    /** 到期日-保质期+1 */
    ENDDATEMINUSSHELFLIFEADDONE("2");

    private final String value;

    StartDateCalTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
