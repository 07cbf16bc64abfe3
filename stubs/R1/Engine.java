/*
 * Stand-in for the speech-evaluation engine SDK's engine (the engine, the recording device and the
 * licence server behind it are not served here). It keeps each run's audio and reports its level,
 * but evaluates no speech; the recording device's stand-in records silence; the licence server's
 * stand-in always refuses. Its saved settings are real: SharedPreferences "aiengine_sdk" holds the
 * device id under "deviceId" and a serial number under "serialNumber." + the app key.
 */
package R1;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

public class Engine {

    public interface Listener {
        void onCreated(Engine engine);

        void onFailed(Failure failure);
    }

    private static final String PREFS = "aiengine_sdk";
    private static final int CONFIG_REFUSED = 1;
    private static final int WRONG_STATE = 2;
    private static final int LICENCE_REFUSED = 3;
    private static final int IO_FAILED = 4;

    private boolean destroyed;
    /** The run going, or null. */
    private Params params;
    private String token;
    private JSONObject request;
    private Callback callback;
    private ByteArrayOutputStream audio;

    /** Reports the new engine, or why cfg is refused, from a thread of its own. */
    public static void create(Context context, final JSONObject cfg, final Listener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (cfg.has("appKey")) {
                    listener.onCreated(new Engine());
                } else {
                    listener.onFailed(new Failure(CONFIG_REFUSED, "cfg has no appKey"));
                }
            }
        }).start();
    }

    /** Starts a run; its token goes into tokenWriter and is the id of each callback. */
    public Failure start(Context context, Params params, StringBuilder tokenWriter, JSONObject request,
                         Callback callback) {
        if (destroyed) {
            return new Failure(WRONG_STATE, "the engine is destroyed");
        }
        if (this.params != null) {
            return new Failure(WRONG_STATE, "a run is going");
        }
        token = UUID.randomUUID().toString();
        tokenWriter.append(token);
        this.params = params;
        this.request = request;
        this.callback = callback;
        audio = new ByteArrayOutputStream();
        return null;
    }

    /** Appends the first len bytes, 16-bit little-endian PCM, and reports their level. */
    public Failure feed(byte[] bytes, int len) {
        if (params == null) {
            return new Failure(WRONG_STATE, "no run is going");
        }
        if (params instanceof Params.InnerRecorder) {
            return new Failure(WRONG_STATE, "the run records by itself");
        }
        audio.write(bytes, 0, len);
        callback.onSoundIntensity(token, new Evaluation("soundIntensity", null, level(bytes, len), null, true, null));
        return null;
    }

    /** Ends the run and reports its audio and its result. */
    public Failure stop() {
        if (params == null) {
            return new Failure(WRONG_STATE, "no run is going");
        }
        byte[] recorded = audio.toByteArray();
        if (params instanceof Params.InnerRecorder) {
            Params.Param param = ((Params.InnerRecorder) params).param;
            recorded = new byte[(int) ((long) param.duration * param.sampleRate * param.channel * param.sampleBytes / 1000)];
            if (param.saveFile != null) {
                try (OutputStream out = new FileOutputStream(param.saveFile)) {
                    out.write(recorded);
                } catch (IOException e) {
                    cancel();
                    return new Failure(IO_FAILED, "cannot save the recording: " + e);
                }
            }
        }
        String id = token;
        JSONObject runRequest = request;
        Callback runCallback = callback;
        cancel();
        if (recorded.length == 0) {
            runCallback.onError(id, new Evaluation("error", "no audio", 0, null, false, null));
            return null;
        }
        runCallback.onBinResult(id, new Evaluation("binResult", null, 0, recorded, true, null));
        Map<String, Object> result = new HashMap<>();
        result.put("request", runRequest);
        result.put("audioBytes", recorded.length);
        runCallback.onEvalResult(id, new Evaluation("evalResult", null, level(recorded, recorded.length), null, true,
                new JSONObject(result).toString()));
        return null;
    }

    /** Drops the run going, with no callbacks. */
    public void cancel() {
        params = null;
        token = null;
        request = null;
        callback = null;
        audio = null;
    }

    public void destroy() {
        cancel();
        destroyed = true;
    }

    /** The RMS of the 16-bit little-endian samples in the first len bytes. */
    private static double level(byte[] bytes, int len) {
        int samples = len / 2;
        if (samples == 0) {
            return 0;
        }
        double sum = 0;
        for (int i = 0; i < samples; i++) {
            short sample = (short) ((bytes[2 * i] & 0xff) | (bytes[2 * i + 1] << 8));
            sum += (double) sample * sample;
        }
        return Math.sqrt(sum / samples);
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** A stable id for this device, made once and kept. */
    public static String getDeviceId(Context context) {
        SharedPreferences prefs = prefs(context);
        String id = prefs.getString("deviceId", null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString("deviceId", id).commit();
        }
        return id;
    }

    public static JSONObject getSerialNumber(Context context, Engine engine, JSONObject authReq) {
        return refused("serial number", authReq);
    }

    public static JSONObject getProvision(Context context, Engine engine, JSONObject req) {
        return refused("provision", req);
    }

    /** The licence server's stand-in refuses every request. */
    private static JSONObject refused(String what, JSONObject req) {
        Map<String, Object> answer = new HashMap<>();
        answer.put("code", LICENCE_REFUSED);
        answer.put("message", "the licence server refused the " + what + " for appKey " + req.optString("appKey"));
        return new JSONObject(answer);
    }

    /** Removes the serial number saved for appKey; true when one was there. */
    public static boolean clearSavedSerialNumber(Context context, String appKey) {
        SharedPreferences prefs = prefs(context);
        String key = "serialNumber." + appKey;
        if (!prefs.contains(key)) {
            return false;
        }
        prefs.edit().remove(key).commit();
        return true;
    }
}
