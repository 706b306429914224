package standin;

import io.moquette.broker.Server;
import io.moquette.broker.config.MemoryConfig;
import io.moquette.interception.AbstractInterceptHandler;
import io.moquette.interception.messages.InterceptPublishMessage;
import io.moquette.interception.messages.InterceptSubscribeMessage;
import io.netty.buffer.Unpooled;
import io.netty.handler.codec.mqtt.MqttMessageBuilders;
import io.netty.handler.codec.mqtt.MqttQoS;

import java.io.IOException;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

/**
 * The MQTT side of the stand-in: a served broker (Moquette) on 127.0.0.1 that lets a client in with the user's
 * mail and access token, hands what the app publishes to {@link StandIn} (which answers as the controller
 * would) and publishes what the server and the controllers send.
 */
public class Broker {

    public final int port;
    private final Server server = new Server();
    /** Every topic filter a client subscribed to. */
    public final List<String> subscribed = Collections.synchronizedList(new ArrayList<>());
    /** Every message the app published, as "topic payload". */
    public final List<String> received = Collections.synchronizedList(new ArrayList<>());
    /** While set, the broker lets no new client in, as if it were out of reach. */
    public volatile boolean refusing;

    Broker(StandIn standIn) throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        Properties props = new Properties();
        props.setProperty("host", "127.0.0.1");
        props.setProperty("port", Integer.toString(port));
        props.setProperty("websocket_port", "disabled");
        props.setProperty("allow_anonymous", "false");
        props.setProperty("persistence_enabled", "false");
        props.setProperty("telemetry_enabled", "false");
        AbstractInterceptHandler handler = new AbstractInterceptHandler() {
            @Override
            public String getID() {
                return "standin";
            }

            @Override
            public void onPublish(InterceptPublishMessage msg) {
                String payload = msg.getPayload().toString(StandardCharsets.UTF_8);
                received.add(msg.getTopicName() + " " + payload);
                standIn.onPublish(msg.getUsername(), msg.getTopicName(), payload);
            }

            @Override
            public void onSubscribe(InterceptSubscribeMessage msg) {
                subscribed.add(msg.getTopicFilter());
            }

            @Override
            public void onSessionLoopError(Throwable error) {
                error.printStackTrace();
            }
        };
        server.startServer(new MemoryConfig(props), Collections.singletonList(handler), null,
                (clientId, username, password) -> !refusing && password != null && standIn.checkMqttLogin(username, new String(password, StandardCharsets.UTF_8)),
                null);
    }

    /** Publishes as the server or a controller does. */
    public void publish(String topic, String payload, boolean retained) {
        server.internalPublish(MqttMessageBuilders.publish().topicName(topic).retained(retained).qos(MqttQoS.AT_MOST_ONCE)
                .payload(Unpooled.copiedBuffer(payload, StandardCharsets.UTF_8)).build(), "standin");
    }

    public void publish(String topic, String payload) {
        publish(topic, payload, false);
    }
}
