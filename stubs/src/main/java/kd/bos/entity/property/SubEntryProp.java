// Stand-in for the host platform's API: an entry nested in an entry row.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class SubEntryProp extends EntryProp {

    public SubEntryProp(String name, DynamicObjectType itemType, String displayName) {
        super(name, itemType, displayName);
    }
}
