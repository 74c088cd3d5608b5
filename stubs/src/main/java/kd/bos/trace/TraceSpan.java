// Stand-in for the host platform's API: a tracing span; the stand-in records nothing.
package kd.bos.trace;

public class TraceSpan implements AutoCloseable {

    @Override
    public void close() {
    }
}
