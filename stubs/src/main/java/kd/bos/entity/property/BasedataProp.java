// Stand-in for the host platform's API: a reference to a base-data entity, kept by the referenced id.
package kd.bos.entity.property;

public class BasedataProp extends FieldProp {

    private final String baseEntityId;

    public BasedataProp(String name, String alias, String displayName, String baseEntityId) {
        super(name, "ref", alias, displayName);
        this.baseEntityId = baseEntityId;
    }

    public String getBaseEntityId() {
        return baseEntityId;
    }
}
