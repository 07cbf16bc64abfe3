/*
 * Attaches one AiEnginePlugin to a BinaryMessenger and a Robolectric activity, then plays the Dart
 * side of the two channels. call invokes a method on the plug-in's channel with its arguments
 * packed in a list. A handler on callbackChannel appends every aiengine_callback payload to
 * callbacks, where tests read them and may clear them. Each answer lands in a Reply, whose fields
 * show the kind of answer plus its value or error code and message.
 */
package app.aiengine;

import android.app.Activity;

import io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Plays the Flutter engine and the Dart app around one AiEnginePlugin, joined as the engine joins a plug-in. */
final class Host {

    final BinaryMessenger messenger = new BinaryMessenger();
    final FlutterPluginBinding binding = new FlutterPluginBinding(RuntimeEnvironment.getApplication(), messenger);
    final AiEnginePlugin plugin = new AiEnginePlugin();
    /** The payload of each aiengine_callback, in order of arrival. */
    final List<List<?>> callbacks = new ArrayList<>();

    Host() {
        // The engine attachment comes before the activity attachment, the order Flutter uses.
        plugin.onAttachedToEngine(binding);
        // setup() takes the Robolectric activity through create, start and resume before it is
        // bound.
        plugin.onAttachedToActivity(new ActivityPluginBinding(Robolectric.buildActivity(Activity.class).setup().get()));
        // The Dart side's channels go by the same names as the plug-in's.
        plugin.callbackChannel.setMethodCallHandler((call, result) -> {
            if (call.method.equals("aiengine_callback")) {
                // Calls of any other name are dropped, and no result is sent back for any call.
                callbacks.add((List<?>) call.arguments());
            }
        });
    }

    /** Sends a call on the call channel, its arguments in a list as Flutter's codec gives them. */
    Reply call(String method, Object... arguments) {
        Reply reply = new Reply();
        // Wrapping in an ArrayList hands the plug-in a resizable list instead of the fixed-size
        // Arrays.asList view.
        plugin.channel.invokeMethod(method, new ArrayList<>(Arrays.asList(arguments)), reply);
        return reply;
    }

    /** What one call answered. */
    static final class Reply implements MethodChannel.Result {
        String kind;
        Object value;
        String code;
        String message;

        @Override
        public void success(Object result) {
            kind = "success";
            value = result;
        }

        @Override
        public void error(String errorCode, String errorMessage, Object errorDetails) {
            kind = "error";
            code = errorCode;
            message = errorMessage;
        }

        @Override
        public void notImplemented() {
            kind = "notImplemented";
        }

        @Override
        public String toString() {
            // Errors print their code and message; the other kinds print the value, which stays
            // null after notImplemented.
            return kind.equals("error") ? "error " + code + ": " + message : kind + " " + value;
        }
    }
}
