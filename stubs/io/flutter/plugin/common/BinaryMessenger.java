/*
 * Stand-in for the Flutter engine's messenger (the Flutter engine is not served here): an
 * in-process one with no byte codec, so a call's arguments pass as the objects that Flutter's codec
 * would give (ArrayList, HashMap, byte[], Integer, String).
 */
package io.flutter.plugin.common;

import java.util.HashMap;
import java.util.Map;

/** Hands each call sent on a channel's name to the handler registered under that name. */
public class BinaryMessenger {
    private final Map<String, MethodChannel.MethodCallHandler> handlers = new HashMap<>();

    /** A null handler unregisters the channel. */
    public void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler) {
        if (handler == null) {
            handlers.remove(channel);
        } else {
            handlers.put(channel, handler);
        }
    }

    /**
     * A call on a channel that has no handler is answered as not implemented. The result is null
     * when the sender wants no reply.
     */
    public void send(String channel, MethodCall call, MethodChannel.Result result) {
        MethodChannel.MethodCallHandler handler = handlers.get(channel);
        if (handler != null) {
            // The handler runs at once on the sender's thread, before send returns, whereas
            // Flutter delivers channel messages asynchronously through the engine.
            handler.onMethodCall(call, result);
        } else if (result != null) {
            result.notImplemented();
        }
    }
}
