// Stand-in for the host platform's API: an entry (a collection of rows of its own type and table).
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class EntryProp extends FieldProp {

    public EntryProp(String name, DynamicObjectType itemType, String displayName) {
        super(name, "entry", itemType.getAlias(), displayName);
        this.itemType = itemType;
    }

    public DynamicObjectType getDynamicCollectionItemPropertyType() {
        return itemType;
    }
}
