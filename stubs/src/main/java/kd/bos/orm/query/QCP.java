// Stand-in for the host platform's API: the comparison operators of a QFilter.
package kd.bos.orm.query;

public final class QCP {

    public static final String equals = "=";

    private QCP() {
    }
}
