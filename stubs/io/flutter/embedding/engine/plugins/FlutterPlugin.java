/*
 * Stand-in for the Flutter embedding's plug-in interface (the Flutter engine is not served here):
 * a plain in-process host hands the binding to the plug-in.
 */
package io.flutter.embedding.engine.plugins;

import android.content.Context;

import io.flutter.plugin.common.BinaryMessenger;

public interface FlutterPlugin {

    void onAttachedToEngine(FlutterPluginBinding binding);

    void onDetachedFromEngine(FlutterPluginBinding binding);

    /** What the engine gives a plug-in that it attaches. */
    class FlutterPluginBinding {
        private final Context applicationContext;
        private final BinaryMessenger binaryMessenger;
        private final FlutterAssets flutterAssets = new FlutterAssets();

        public FlutterPluginBinding(Context applicationContext, BinaryMessenger binaryMessenger) {
            this.applicationContext = applicationContext;
            this.binaryMessenger = binaryMessenger;
        }

        public Context getApplicationContext() {
            return applicationContext;
        }

        public BinaryMessenger getBinaryMessenger() {
            return binaryMessenger;
        }

        public FlutterAssets getFlutterAssets() {
            return flutterAssets;
        }
    }

    /** Where the Flutter app's assets lie among the app's assets. */
    class FlutterAssets {
        /** The path of the Flutter asset name in the app's assets. */
        public String getAssetFilePathByName(String name) {
            // This always gives the fixed flutter_assets prefix, whereas Flutter asks the engine's
            // loader, whose asset folder can be configured.
            return "flutter_assets/" + name;
        }
    }
}
