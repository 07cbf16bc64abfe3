/*
 * Runs one whole evaluation through the plug-in in the order the Dart app would call it: extract
 * the engine.json asset to a temporary folder, load its appKey and coreType, create a session,
 * start an outerFeed run, feed the audio file, then stop and delete. Each reply's value flows into
 * later calls: the loaded config into aiengineNew, and the session id into every call after it.
 * All calls go through show on one shared Host, so the printed callbacks build up a running log of
 * the run.
 */
package app.aiengine;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The plug-in's start: plays the Flutter engine and the Dart app for one evaluation of the raw
 * 16-bit PCM file named by -Daudio=FILE, and prints every reply and every callback payload.
 */
@RunWith(RobolectricTestRunner.class)
public class AiEngineExample {

    private final Host host = new Host();

    @Test
    public void run() throws Exception {
        File resDir = Files.createTempDirectory("aiengine-res").toFile();
        show("getPlatformVersion");
        show("extractRes", "assets", List.of("engine.json"), resDir.getPath(), "extract-1");
        Object cfg = show("loadNativeCfg", new File(resDir, "engine.json").getPath(), List.of("appKey", "coreType"));
        Object sessionId = show("aiengineNew", cfg);
        show("aiengineStart", sessionId, Map.of("srcType", "outerFeed"),
                "{\"coreType\": \"en.sent.score\", \"refText\": \"hello\"}", "request-1");
        try (InputStream audio = Files.newInputStream(Paths.get(System.getProperty("audio")))) {
            // 3200 bytes is 1600 16-bit samples per feed call.
            byte[] chunk = new byte[3200];
            // readNBytes returns 0 only at end of stream, which ends the loop. A last short chunk
            // is still fed, with n telling how many of its bytes were just read.
            for (int n; (n = audio.readNBytes(chunk, 0, chunk.length)) > 0; ) {
                // The buffer is cloned because it is refilled on the next round while the sent
                // array may still be held.
                show("aiengineFeed", sessionId, chunk.clone(), n);
            }
        }
        show("aiengineStop", sessionId);
        show("aiengineDelete", sessionId);
    }

    /** Sends one call, prints its reply and the callbacks that came meanwhile; returns the reply's value. */
    private Object show(String method, Object... arguments) {
        Host.Reply reply = host.call(method, arguments);
        System.out.println(method + " -> " + reply);
        for (List<?> payload : host.callbacks) {
            List<Object> shown = new ArrayList<>(payload);
            // Audio arrays are printed as their byte count rather than their content.
            shown.replaceAll(item -> item instanceof byte[] ? ((byte[]) item).length + " bytes" : item);
            System.out.println("  aiengine_callback " + shown);
        }
        // Clearing after each call keeps every printed callback under the call during which it
        // arrived.
        host.callbacks.clear();
        return reply.value;
    }
}
