/*
 * Stand-in for the Flutter binary messenger: method-call handlers and message handlers by channel
 * name, delivered in process. The Dart side is whoever calls invokeMethod or send.
 */
package io.flutter.plugin.common;

import java.util.HashMap;
import java.util.Map;

public class BinaryMessenger {
    private final Map<String, MethodChannel.MethodCallHandler> methodHandlers = new HashMap<>();
    private final Map<String, BasicMessageChannel.MessageHandler> messageHandlers = new HashMap<>();

    public void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler) {
        methodHandlers.put(channel, handler);
    }

    public void setMessageHandler(String channel, BasicMessageChannel.MessageHandler handler) {
        messageHandlers.put(channel, handler);
    }

    /** Sends a method call on the channel; with no handler the call is not implemented. */
    public void invokeMethod(String channel, String method, Map<String, Object> arguments, MethodChannel.Result result) {
        MethodChannel.MethodCallHandler handler = methodHandlers.get(channel);
        if (handler == null) {
            result.notImplemented();
        } else {
            handler.onMethodCall(new MethodCall(method, arguments), result);
        }
    }

    /** Sends a message on the channel; with no handler the reply is null. */
    public void send(String channel, Object message, BasicMessageChannel.Reply reply) {
        BasicMessageChannel.MessageHandler handler = messageHandlers.get(channel);
        if (handler == null) {
            reply.reply(null);
        } else {
            handler.onMessage(message, reply);
        }
    }
}
