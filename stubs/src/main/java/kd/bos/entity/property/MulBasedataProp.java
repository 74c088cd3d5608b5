// Stand-in for the host platform's API: a multi-select reference, kept as rows whose fbasedataid holds a referenced object.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MulBasedataProp extends FieldProp {

    private final String baseEntityId;

    public MulBasedataProp(String name, DynamicObjectType itemType, String displayName, String baseEntityId) {
        super(name, "mulref", itemType.getAlias(), displayName);
        this.itemType = itemType;
        this.baseEntityId = baseEntityId;
    }

    public String getBaseEntityId() {
        return baseEntityId;
    }
}
