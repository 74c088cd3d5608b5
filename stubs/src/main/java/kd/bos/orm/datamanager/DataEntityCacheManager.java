// Stand-in for the host platform's API: clears the cache of loaded objects of one entity type.
package kd.bos.orm.datamanager;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.stub.Store;

public class DataEntityCacheManager {

    private final DynamicObjectType type;

    public DataEntityCacheManager(DynamicObjectType type) {
        this.type = type;
    }

    public void removeByDt() {
        Store.clearCache(type.getName());
    }

    /**
     * Ignores the keys and clears the whole type's cache, while the platform drops only the given
     * keys.
     */
    public void removeByPrimaryKey(Object... pks) {
        Store.clearCache(type.getName());
    }
}
