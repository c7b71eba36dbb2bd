// Stands in for the map of a Firebase Cloud Messaging message's data payload.
package collection;

import java.util.HashMap;
import java.util.Map;

public final class MessageData {
    public final Map<String, String> values;
    public final int size;

    public MessageData(Map<String, String> values) {
        this.values = values == null ? new HashMap<String, String>() : values;
        this.size = this.values.size();
    }

    public final Object getOrDefault(Object key, Object defaultValue) {
        return values.containsKey(key) ? values.get(key) : defaultValue;
    }
}
