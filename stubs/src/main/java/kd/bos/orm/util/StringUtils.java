// Stand-in for the host platform's API: the ORM's null-safe text helpers, the same as kd.bos.dataentity.utils.StringUtils.
package kd.bos.orm.util;

public class StringUtils extends kd.bos.dataentity.utils.StringUtils {
}
