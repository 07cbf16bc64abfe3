/*
 * Drives AiEnginePlugin through a fresh Host in each test, sending method calls as the Dart side
 * would. Each test checks the reply's kind, code or value, and the aiengine_callback payloads
 * captured in order of arrival. newSession requires aiengineNew to succeed with a config holding
 * an appKey. The session id it returns is then used to start, feed, stop, cancel or delete runs.
 * TemporaryFolder gives the tests that write files a directory that is removed afterwards.
 */
package app.aiengine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Build;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AiEnginePluginTest {

    /**
     * Only appKey is present, and that is enough for aiengineNew to succeed. errorPaths shows that
     * an empty object is refused with code 1.
     */
    private static final String CFG = "{\"appKey\": \"test-app\"}";

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private final Host host = new Host();

    private String newSession() {
        Host.Reply reply = host.call("aiengineNew", CFG);
        assertEquals("success", reply.kind);
        return (String) reply.value;
    }

    @Test
    public void answersPlatformVersion() {
        assertEquals("Android " + Build.VERSION.RELEASE, host.call("getPlatformVersion").value);
    }

    /**
     * The timeout turns a hang into a failure if any of the twenty aiengineNew calls never
     * answers.
     */
    @Test(timeout = 10000)
    public void newAnswersEachTimeEvenWhenTheEngineIsCreatedAtOnce() {
        for (int i = 0; i < 20; i++) {
            newSession();
        }
    }

    @Test
    public void unknownMethodIsNotImplemented() {
        // aiengineResume is a name the plug-in does not answer, so the reply must be
        // notImplemented.
        assertEquals("notImplemented", host.call("aiengineResume").kind);
    }

    @Test
    public void detachedPluginHandlesNoCall() {
        // After detaching, even a method that otherwise succeeds must answer notImplemented.
        host.plugin.onDetachedFromEngine(host.binding);
        assertEquals("notImplemented", host.call("getPlatformVersion").kind);
    }

    @Test
    public void outerFeedEvaluationCallsBackWithTheRequestId() {
        String session = newSession();
        Host.Reply start = host.call("aiengineStart", session, Map.of("srcType", "outerFeed"), "{\"refText\": \"hi\"}", "req-7");
        assertEquals("success", start.kind);
        assertFalse(((String) start.value).isEmpty());

        // Read little-endian, 0x2710 is 10000 and 0xd8f0 is -10000, so the RMS of the first 4
        // bytes is exactly 10000.0. The two 0x7f bytes lie past len 4 and must not count toward
        // it.
        byte[] pcm = {0x10, 0x27, (byte) 0xf0, (byte) 0xd8, 0x7f, 0x7f}; // 10000, -10000, then a byte past len
        assertEquals("success", host.call("aiengineFeed", session, pcm, 4).kind);
        assertEquals("success", host.call("aiengineStop", session).kind);

        // Expected order: the feed gives soundIntensity, then stop gives binResult followed by
        // evalResult. binResult carries the 4 fed bytes at index 5, and evalResult's JSON text at
        // index 6 records the byte count and the request.
        assertEquals(3, host.callbacks.size());
        // The first five items of a payload are the request id, type, success flag, text and
        // score.
        assertEquals(List.of("req-7", "soundIntensity", true, "", 10000.0), host.callbacks.get(0).subList(0, 5));
        assertEquals(List.of("req-7", "binResult"), host.callbacks.get(1).subList(0, 2));
        assertEquals(4, ((byte[]) host.callbacks.get(1).get(5)).length);
        List<?> eval = host.callbacks.get(2);
        assertEquals(List.of("req-7", "evalResult", true, "", 10000.0), eval.subList(0, 5));
        assertTrue(((String) eval.get(6)).contains("\"audioBytes\":4"));
        assertTrue(((String) eval.get(6)).contains("\"refText\":\"hi\""));
    }

    @Test
    public void innerRecorderRecordsToItsSaveFile() throws Exception {
        String session = newSession();
        File saved = new File(temp.getRoot(), "rec.pcm");
        // 250 ms at 8000 samples a second, with one channel of 2-byte samples, makes 250 × 8000 ×
        // 1 × 2 / 1000 = 4000 bytes. That size is checked both on disk and in the binResult audio.
        Map<String, Object> param = Map.of("duration", 250, "sampleRate", 8000, "saveFile", saved.getPath());
        host.call("aiengineStart", session, Map.of("srcType", "innerRecorder", "innerRecorderParam", param), "{}", "req-1");
        // A run that records by itself must refuse fed audio with an error.
        assertEquals("error", host.call("aiengineFeed", session, new byte[2], 2).kind);
        assertEquals("success", host.call("aiengineStop", session).kind);

        assertEquals(4000, saved.length());
        assertEquals(4000, ((byte[]) host.callbacks.get(0).get(5)).length);
        assertEquals("evalResult", host.callbacks.get(1).get(1));
    }

    @Test
    public void stopWithoutAudioCallsBackAnError() {
        String session = newSession();
        host.call("aiengineStart", session, Map.of("srcType", "outerFeed"), "{}", "req-2");
        host.call("aiengineStop", session);
        // With nothing fed there is no binResult or evalResult. The only callback is an error with
        // success false and the text "no audio".
        assertEquals(List.of("req-2", "error", false, "no audio"), host.callbacks.get(0).subList(0, 4));
    }

    @Test
    public void cancelDropsTheRunWithoutCallbacks() {
        String session = newSession();
        host.call("aiengineStart", session, Map.of("srcType", "outerFeed"), "{}", "req-3");
        assertEquals("success", host.call("aiengineCancel", session).kind);
        // Cancel already ended the run, so stop has nothing to end and answers with an error.
        assertEquals("error", host.call("aiengineStop", session).kind);
        assertTrue(host.callbacks.isEmpty());
    }

    @Test
    public void deleteEndsTheSessionAndMayBeRepeated() {
        String session = newSession();
        assertEquals("success", host.call("aiengineDelete", session).kind);
        assertFalse(host.plugin.sessions.containsKey(session));
        // Deleting an id that is already gone still answers success.
        assertEquals("success", host.call("aiengineDelete", session).kind);
    }

    @Test
    public void deviceIdIsKept() {
        Object id = host.call("getDeviceId").value;
        assertNotNull(id);
        // A second Host uses the same application, so the id saved by the first call must come
        // back unchanged.
        assertEquals(id, new Host().call("getDeviceId").value);
    }

    @Test
    public void licenceServerRefusesSerialNumberAndProvision() throws Exception {
        String session = newSession();
        for (String method : List.of("getSerialNumber", "getProvision")) {
            // Each value is the JSON text of the licence reply. The test requires a nonzero code
            // and a message that names the app key sent.
            JSONObject answer = new JSONObject((String) host.call(method, session, Map.of("appKey", "test-app")).value);
            assertTrue(answer.getInt("code") != 0);
            assertTrue(answer.getString("message").contains("test-app"));
        }
    }

    @Test
    public void clearSavedSerialNumberRemovesTheSavedOne() {
        // Writes the serial number straight into the preferences under "serialNumber." plus the
        // app key, the key the call below must find.
        host.binding.getApplicationContext().getSharedPreferences("aiengine_sdk", Context.MODE_PRIVATE)
                .edit().putString("serialNumber.test-app", "SN-1").commit();
        assertEquals(true, host.call("clearSavedSerialNumber", "test-app").value);
        // The first call removes the entry and returns true; the second finds nothing and returns
        // false.
        assertEquals(false, host.call("clearSavedSerialNumber", "test-app").value);
    }

    @Test
    public void extractResCopiesAssetsWithProgressAndLoadNativeCfgKeepsTheNamedEntries() throws Exception {
        File out = new File(temp.getRoot(), "res");
        assertEquals("success", host.call("extractRes", "assets", List.of("engine.json"), out.getPath(), "ex-1").kind);
        // One asset gives exactly one progress callback, carrying the request id and 1.0.
        assertEquals(List.of(List.of("ex-1", 1.0f)), host.callbacks);

        File cfg = new File(out, "engine.json");
        assertTrue(new String(Files.readAllBytes(cfg.toPath())).contains("example-app"));
        String loaded = (String) host.call("loadNativeCfg", cfg.getPath(), List.of("appKey")).value;
        // Only the named appKey entry is kept from the extracted file.
        assertEquals("{\"appKey\":\"example-app\"}", loaded);
        String missing = (String) host.call("loadNativeCfg", new File(out, "none.json").getPath(), List.of("appKey")).value;
        // A missing file is not a call error: the reply's value is a JSON object holding an error
        // entry.
        assertTrue(new JSONObject(missing).has("error"));
    }

    @Test
    public void errorPaths() {
        Host.Reply notJson = host.call("aiengineNew", "{appKey");
        // Text that is not JSON gives code java_error, while valid JSON without an appKey gives
        // code 1.
        assertEquals("java_error", notJson.code);
        assertEquals("1", host.call("aiengineNew", "{}").code);

        String session = newSession();
        // An unknown srcType and an innerRecorder start without innerRecorderParam both give code
        // -1.
        assertEquals("-1", host.call("aiengineStart", session, Map.of("srcType", "mic"), "{}", "r").code);
        assertEquals("-1", host.call("aiengineStart", session, Map.of("srcType", "innerRecorder"), "{}", "r").code);
        // Feeding a session that has no started run gives code 2.
        assertEquals("2", host.call("aiengineFeed", session, new byte[2], 2).code);
        // An asset that does not exist makes extractRes fail with code -1.
        assertEquals("-1", host.call("extractRes", "assets", List.of("none.json"), temp.getRoot().getPath(), "r").code);
    }
}
