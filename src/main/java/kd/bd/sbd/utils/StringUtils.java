/*
 * Null-tolerant string checks: isEmpty treats null and zero length alike, isNotEmpty negates it,
 * and isBlank also counts whitespace-only strings as empty.
 */
package kd.bd.sbd.utils;

/**
 * <p>字符串工具</p>
 */
public class StringUtils {

    private StringUtils() {
    }

    public static boolean isEmpty(String str) {
        return str == null || str.isEmpty();
    }

    public static boolean isNotEmpty(String str) {
        return !isEmpty(str);
    }

    public static boolean isBlank(String str) {
        return str == null || str.trim().isEmpty();
    }
}
