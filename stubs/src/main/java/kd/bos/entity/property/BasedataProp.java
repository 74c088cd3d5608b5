// Stand-in for the host platform's API: a reference to a base-data entity, kept by the referenced id.
package kd.bos.entity.property;

import kd.bos.entity.MainEntityType;
import kd.bos.stub.Meta;

public class BasedataProp extends FieldProp {

    private final String baseEntityId;

    public BasedataProp(String name, String alias, String displayName, String baseEntityId) {
        super(name, "ref", alias, displayName);
        this.baseEntityId = baseEntityId;
    }

    public String getBaseEntityId() {
        return baseEntityId;
    }

    public MainEntityType getComplexType() {
        return Meta.type(baseEntityId);
    }
}
