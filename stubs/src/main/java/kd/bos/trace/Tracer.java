// Stand-in for the host platform's API: creates tracing spans that do nothing.
package kd.bos.trace;

public class Tracer {

    public static TraceSpan create(String type, String name) {
        return new TraceSpan();
    }
}
