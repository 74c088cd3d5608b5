// Stand-in for the host platform's API: gives loggers that write to the standard error.
package kd.bos.logging;

public class LogFactory {

    public static Log getLog(Class<?> type) {
        String name = type.getSimpleName();
        return new Log() {
            public void info(String message) {
                write("INFO", message);
            }

            public void warn(String message) {
                write("WARN", message);
            }

            public void error(String message) {
                write("ERROR", message);
            }

            public void error(String message, Throwable t) {
                write("ERROR", message);
                if (!Boolean.getBoolean("sbd.log.quiet")) {
                    t.printStackTrace();
                }
            }

            public void debug(String message) {
            }

            private void write(String level, String message) {
                if (!Boolean.getBoolean("sbd.log.quiet")) {
                    System.err.println(level + " " + name + ": " + message);
                }
            }
        };
    }
}
