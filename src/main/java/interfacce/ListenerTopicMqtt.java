package interfacce;

import org.json.JSONException;

/**
 * Listener notified when a message arrives on an MQTT topic
 */

public interface ListenerTopicMqtt<T> {

    /**
     * The payload arrives as raw text, and parsing it may throw JSONException.
     */
    void messageArrived(String payload, String topic) throws JSONException;

}
