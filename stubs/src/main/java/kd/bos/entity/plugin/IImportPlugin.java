// Stand-in for the host platform's API: a plug-in that checks each imported row before it is saved.
package kd.bos.entity.plugin;

import java.util.List;
import java.util.Map;

public interface IImportPlugin {

    /** False refuses the row; the logs say why. */
    default boolean beforeImportData(Map<String, Object> data, Map<String, Object> option, List<ImportLogger.ImportLog> importlogs) {
        return true;
    }
}
