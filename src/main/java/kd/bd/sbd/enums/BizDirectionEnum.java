/*
 * Business direction of a receive/send type; REVERSE carries the code "1", which getValue returns.
 */
package kd.bd.sbd.enums;

/**
 * <p>收发类型的业务方向</p>
 */
public enum BizDirectionEnum {
    /** 逆向 */
    REVERSE("1");

    private final String value;

    BizDirectionEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
