// Stand-in for the host platform's API: a business event: its id and its source text.
package kd.bos.bec.model;

public class KDBizEvent {

    private final Long eventId;
    private final String source;

    public KDBizEvent(Long eventId, String source) {
        this.eventId = eventId;
        this.source = source;
    }

    public Long getEventId() {
        return eventId;
    }

    public String getSource() {
        return source;
    }
}
