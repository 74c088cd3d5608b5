// Stand-in for the host platform's API: looks through every entity of both metadata files for fields (multi-select
// fields too) that reference the checked entity, and reports per referenced id where the first reference was found.
package kd.bos.basedataref;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.stub.Meta;
import kd.bos.stub.Store;

public class BaseDataCheckRefrence {

    private final Set<String> ignoreRefEntityIds = new HashSet<>();

    public Set<String> getIgnoreRefEntityIds() {
        return ignoreRefEntityIds;
    }

    public Map<Object, BaseDataCheckRefrenceResult> checkRef(MainEntityType type, Object[] ids) {
        Map<Object, BaseDataCheckRefrenceResult> found = new HashMap<>();
        if (ids.length == 0) {
            return found;
        }
        for (MainEntityType entity : Meta.all().values()) {
            if (ignoreRefEntityIds.contains(entity.getName())) {
                continue;
            }
            for (EntityType level : entity.getAllEntities().values()) {
                for (IDataEntityProperty p : level.getProperties()) {
                    if (p instanceof BasedataProp && type.getName().equals(((BasedataProp) p).getBaseEntityId())) {
                        find(entity.getName(), level.getAlias(), p.getAlias(), ids, found);
                    } else if (p instanceof MulBasedataProp && type.getName().equals(((MulBasedataProp) p).getBaseEntityId())) {
                        find(entity.getName(), p.getAlias(), "fbasedataid", ids, found);
                    }
                }
            }
        }
        return found;
    }

    private static void find(String entity, String table, String column, Object[] ids, Map<Object, BaseDataCheckRefrenceResult> found) {
        String sql = "SELECT DISTINCT " + column + " FROM " + table + " WHERE " + column + " IN ("
            + String.join(",", Collections.nCopies(ids.length, "?")) + ")";
        try (PreparedStatement ps = Store.connection().prepareStatement(sql)) {
            for (int i = 0; i < ids.length; i++) {
                ps.setObject(i + 1, ids[i]);
            }
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    for (Object id : ids) {
                        if (String.valueOf(id).equals(String.valueOf(rs.getObject(1))) && !found.containsKey(id)) {
                            found.put(id, new BaseDataCheckRefrenceResult(new BaseDataRefenceKey(entity, table, column)));
                        }
                    }
                }
            }
        } catch (SQLException e) {
            throw new IllegalStateException(sql + ": " + e.getMessage(), e);
        }
    }
}
