/*
 * Holds one check: whether a string is a positive whole number made of digits only.
 */
package kd.bd.sbd.business.helper;

/**
 * <p>批号编码规则辅助</p>
 */
public class LotCodeRuleHelper {

    private LotCodeRuleHelper() {
    }

    /**
     * 是否正整数（只含数字且不全为0）
     */
    public static boolean isInteger(String value) {
        // Leading zeros pass, so "007" matches, while "000", "" and "-1" do not.
        return value != null && value.matches("\\d*[1-9]\\d*");
    }
}
