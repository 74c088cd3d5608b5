// Stand-in for the host platform's API: where a reference to a record was found (entity, table, column, route).
package kd.bos.basedataref;

public class BaseDataRefenceKey {

    private final String refEntityKey;
    private final String refTable;
    private final String refCol;

    public BaseDataRefenceKey(String refEntityKey, String refTable, String refCol) {
        this.refEntityKey = refEntityKey;
        this.refTable = refTable;
        this.refCol = refCol;
    }

    public String getRefEntityKey() {
        return refEntityKey;
    }

    public String getRefTable() {
        return refTable;
    }

    public String getRefCol() {
        return refCol;
    }

    public String getRefDBRouteKey() {
        return "basedata";
    }

    @Override
    public String toString() {
        return refEntityKey + " " + refTable + "." + refCol;
    }
}
