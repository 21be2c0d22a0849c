/*
 * Stand-in for the Flutter binary messenger: method-call handlers and message handlers by channel
 * name, delivered in process. The Dart side is whoever calls invokeMethod or send.
 */
package W5;

import java.util.HashMap;
import java.util.Map;

public class f_2 {
    private final Map<String, n_2> methodHandlers = new HashMap<>();
    private final Map<String, c_2> messageHandlers = new HashMap<>();

    public void setMethodCallHandler(String channel, n_2 handler) {
        methodHandlers.put(channel, handler);
    }

    public void setMessageHandler(String channel, c_2 handler) {
        messageHandlers.put(channel, handler);
    }

    /** Sends a method call on the channel; with no handler the call is not implemented. */
    public void invokeMethod(String channel, String method, Map<String, Object> arguments, B2.k_2 result) {
        n_2 handler = methodHandlers.get(channel);
        if (handler == null) {
            result.a();
        } else {
            handler.t(new m_2(method, arguments), result);
        }
    }

    /** Sends a message on the channel; with no handler the reply is null. */
    public void send(String channel, Object message, b_2 reply) {
        c_2 handler = messageHandlers.get(channel);
        if (handler == null) {
            reply.i(null);
        } else {
            handler.g(message, reply::i);
        }
    }
}
