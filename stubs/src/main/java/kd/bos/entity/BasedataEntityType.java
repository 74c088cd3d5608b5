// Stand-in for the host platform's API: the type of a base-data entity (kind "basedata" in the metadata).
package kd.bos.entity;

public class BasedataEntityType extends MainEntityType {

    public BasedataEntityType(String name, String table, String displayName) {
        super(name, table, displayName);
    }
}
