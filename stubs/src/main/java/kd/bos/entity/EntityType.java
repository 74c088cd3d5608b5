// Stand-in for the host platform's API: an entity type (a main entity or one of its entries).
package kd.bos.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class EntityType extends DynamicObjectType {

    public EntityType(String name, String table, String pkColumn, String parentColumn) {
        super(name, table, pkColumn, parentColumn);
    }
}
