// Stand-in for the host platform's API: the log of an import, one line per row message; fail() counts the row as refused.
package kd.bos.entity.plugin;

import java.util.ArrayList;
import java.util.List;

public class ImportLogger {

    private final List<String> lines = new ArrayList<>();
    private int failures;

    public ImportLogger log(Integer rowIndex, String message) {
        lines.add("row " + rowIndex + ": " + message);
        return this;
    }

    public ImportLogger fail() {
        failures++;
        return this;
    }

    /** How many times a row was refused so far. */
    public int getFailures() {
        return failures;
    }

    public List<String> getLines() {
        return lines;
    }

    /** A message that a per-row import plug-in gives about its row (the column is not kept: the log names the row). */
    public static class ImportLog {

        private final String message;

        public ImportLog(String column, String message) {
            this.message = message;
        }

        public String getMessage() {
            return message;
        }
    }
}
