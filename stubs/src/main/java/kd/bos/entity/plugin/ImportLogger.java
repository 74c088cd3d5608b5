// Stand-in for the host platform's API: the log of an import, one line per row message; fail() marks the row failed.
package kd.bos.entity.plugin;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

public class ImportLogger {

    private final List<String> lines = new ArrayList<>();
    private final Set<Integer> failedRows = new TreeSet<>();
    private int lastRow;

    public ImportLogger log(Integer rowIndex, String message) {
        lastRow = rowIndex;
        lines.add("row " + rowIndex + ": " + message);
        return this;
    }

    public ImportLogger fail() {
        failedRows.add(lastRow);
        return this;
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
