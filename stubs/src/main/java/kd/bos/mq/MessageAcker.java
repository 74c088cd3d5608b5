// Stand-in for the host platform's API: settles a message; the stand-in records whether each was acked or discarded.
package kd.bos.mq;

import java.util.LinkedHashMap;
import java.util.Map;

public class MessageAcker {

    private final Map<String, String> outcomes = new LinkedHashMap<>();

    public void ack(String messageId) {
        outcomes.put(messageId, "ack");
    }

    public void discard(String messageId) {
        outcomes.put(messageId, "discard");
    }

    /** Message id to "ack" or "discard". */
    public Map<String, String> getOutcomes() {
        return outcomes;
    }
}
