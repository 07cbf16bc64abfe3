/* Stand-in for the Flutter embedding's method channel (the Flutter engine is not served here). */
package io.flutter.plugin.common;

/** A named channel on a messenger: calls sent on its name reach its handler. */
public class MethodChannel {

    public interface MethodCallHandler {
        void onMethodCall(MethodCall call, Result result);
    }

    /** The answer to one call. */
    public interface Result {
        void success(Object result);

        void error(String errorCode, String errorMessage, Object errorDetails);

        void notImplemented();
    }

    private final BinaryMessenger messenger;
    private final String name;

    public MethodChannel(BinaryMessenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    public void setMethodCallHandler(MethodCallHandler handler) {
        // An exception thrown by the handler here propagates to the sender, whereas Flutter's
        // channel catches it and replies with an error.
        messenger.setMethodCallHandler(name, handler);
    }

    /** Sends a call to the other side of the channel, wanting no reply. */
    public void invokeMethod(String method, Object arguments) {
        invokeMethod(method, arguments, null);
    }

    public void invokeMethod(String method, Object arguments, Result result) {
        messenger.send(name, new MethodCall(method, arguments), result);
    }
}
