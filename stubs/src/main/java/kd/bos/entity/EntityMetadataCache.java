// Stand-in for the host platform's API: entity types by name, read from the metadata files.
package kd.bos.entity;

import kd.bos.stub.Meta;

public class EntityMetadataCache {

    public static MainEntityType getDataEntityType(String entityName) {
        return Meta.type(entityName);
    }
}
