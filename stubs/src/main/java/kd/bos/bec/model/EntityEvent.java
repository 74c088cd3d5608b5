// Stand-in for the host platform's API: a business event about records of an entity, named by their keys.
package kd.bos.bec.model;

import java.util.ArrayList;
import java.util.List;

public class EntityEvent extends KDBizEvent {

    private final String entityNumber;
    private final List<String> businesskeys;

    public EntityEvent(Long eventId, String source, String entityNumber, List<String> businesskeys) {
        super(eventId, source);
        this.entityNumber = entityNumber;
        this.businesskeys = businesskeys == null ? new ArrayList<>() : businesskeys;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public List<String> getBusinesskeys() {
        return businesskeys;
    }
}
