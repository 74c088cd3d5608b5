// Stand-in for the host platform's API: the type of a DynamicObject: its properties, table, key and parent columns.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public class DynamicObjectType {

    protected final String name;
    protected final DataEntityPropertyCollection properties = new DataEntityPropertyCollection();
    /** Table, primary key column and parent key column (null for a main entity) of the stored rows. */
    protected String table;
    protected String pkColumn;
    protected String parentColumn;
    protected IDataEntityProperty primaryKey;

    public DynamicObjectType(String name) {
        this.name = name;
    }

    public DynamicObjectType(String name, String table, String pkColumn, String parentColumn) {
        this(name);
        this.table = table;
        this.pkColumn = pkColumn;
        this.parentColumn = parentColumn;
    }

    public String getName() {
        return name;
    }

    public String getAlias() {
        return table;
    }

    public String getPkColumn() {
        return pkColumn;
    }

    public String getParentColumn() {
        return parentColumn;
    }

    public DataEntityPropertyCollection getProperties() {
        return properties;
    }

    public IDataEntityProperty getProperty(String name) {
        return properties.get(name);
    }

    public IDataEntityProperty getPrimaryKey() {
        return primaryKey;
    }

    public void addProperty(IDataEntityProperty p, boolean isPrimaryKey) {
        properties.add(p);
        if (isPrimaryKey) {
            primaryKey = p;
        }
    }

    @Override
    public String toString() {
        return name;
    }
}
