// Stand-in for the host platform's API: entity types by name, read from the metadata files.
package kd.bos.servicehelper;

import kd.bos.entity.MainEntityType;
import kd.bos.stub.Meta;

public class MetadataServiceHelper {

    public static MainEntityType getDataEntityType(String entityName) {
        return Meta.type(entityName);
    }
}
