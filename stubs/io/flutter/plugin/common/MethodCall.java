/* Stand-in for the Flutter embedding's method call (the Flutter engine is not served here). */
package io.flutter.plugin.common;

public class MethodCall {
    public final String method;
    private final Object arguments;

    public MethodCall(String method, Object arguments) {
        this.method = method;
        this.arguments = arguments;
    }

    /**
     * This returns a plain Object, whereas Flutter's generic form casts for the caller.
     */
    public Object arguments() {
        return arguments;
    }
}
