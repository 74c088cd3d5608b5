// Stand-in for the host platform's API: gives loggers that write to the standard error.
package kd.bos.logging;

public class LogFactory {

    public static Log getLog(Class<?> type) {
        String name = type.getSimpleName();
        return new Log() {
            public void info(String message) {
                write("INFO", message);
            }

            public void error(String message) {
                write("ERROR", message);
            }

            public void error(String message, Throwable t) {
                write("ERROR", message);
                t.printStackTrace();
            }

            private void write(String level, String message) {
                System.err.println(level + " " + name + ": " + message);
            }
        };
    }
}
