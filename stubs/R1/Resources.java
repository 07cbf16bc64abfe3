/* Stand-in for the speech-evaluation engine SDK's resource helpers (the engine SDK is not served here); their file work is real. */
package R1;

import android.content.res.AssetManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;

import org.json.JSONException;
import org.json.JSONObject;

public final class Resources {

    private Resources() {}

    public interface ProgressListener {
        /** p is the share of the assets done, from 0 to 1. */
        void onProgress(float p);
    }

    /**
     * Copies each asset to outDir under its file name; returns null, or a message naming the asset
     * that failed, after which nothing more is copied.
     */
    public static String extract(AssetManager assets, String[] paths, File outDir, ProgressListener listener) {
        outDir.mkdirs();
        for (int i = 0; i < paths.length; i++) {
            try (InputStream in = assets.open(paths[i]);
                 OutputStream out = new FileOutputStream(new File(outDir, new File(paths[i]).getName()))) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
            } catch (IOException e) {
                return "cannot extract " + paths[i] + ": " + e;
            }
            listener.onProgress((i + 1) / (float) paths.length);
        }
        return null;
    }

    /**
     * The JSON object in file with only the named entries; a file that can't be read or parsed gives
     * an object holding the reason under "error".
     */
    public static JSONObject loadConfig(File file, String[] names) {
        try {
            String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
            return new JSONObject(new JSONObject(text), names);
        } catch (IOException | JSONException e) {
            return new JSONObject(Collections.singletonMap("error", "cannot load " + file + ": " + e));
        }
    }
}
