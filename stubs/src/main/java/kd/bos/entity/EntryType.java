// Stand-in for the host platform's API: the type of an entry (or sub-entry) row.
package kd.bos.entity;

public class EntryType extends EntityType {

    public EntryType(String name, String table, String pkColumn, String parentColumn) {
        super(name, table, pkColumn, parentColumn);
    }
}
