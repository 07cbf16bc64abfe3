/*
 * Connects Dart code to a native speech evaluation Engine over two method channels: calls arrive
 * on the first channel, are sent by method name to one handler each, and every handler answers
 * through its Result. aiengineNew creates an Engine, stores it in sessions under a random id and
 * returns that id. Later start, feed, stop, cancel, delete, serial-number and provision calls pass
 * the id as their first argument. Evaluation events and resource-extraction progress are pushed
 * back over the second channel as "aiengine_callback" lists tagged with the caller's request id.
 * Posting those events needs an attached activity, so onAttachedToActivity must run before any
 * start or extract call.
 */
package app.aiengine;

import R1.Callback;
import R1.Engine;
import R1.Evaluation;
import R1.Failure;
import R1.Params;
import R1.Resources;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetManager;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.MethodChannel.MethodCallHandler;
import io.flutter.plugin.common.MethodChannel.Result;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONException;
import org.json.JSONObject;

/** AiEnginePlugin */
public class AiEnginePlugin implements FlutterPlugin, MethodCallHandler, ActivityAware {

  /**
   * Inbound channel; this object is its handler from onAttachedToEngine until onDetachedFromEngine
   * clears it.
   */
  public MethodChannel channel;
  /**
   * Outbound only: no handler is ever set on it, and every push uses the method name
   * "aiengine_callback" with a list whose first element is the request id.
   */
  public MethodChannel callbackChannel;

  /**
   * Kept so that extractResources can turn Flutter asset names into paths inside the APK assets.
   */
  public FlutterPluginBinding pluginBinding;
  /**
   * Application context, set on attach; passed to every Engine and Resources call, which therefore
   * do not depend on the activity.
   */
  public Context context;
  /**
   * Set on attach and on reattach, and left as it is by both detach callbacks; it is used only to
   * post callbacks onto the UI thread.
   */
  public Activity activity;

  /**
   * Maps session ids from newEngine to engines; onCreated adds entries and only deleteEngine
   * removes them.
   */
  public Map<String, Engine> sessions = new HashMap<>();

  @Override
  public void onAttachedToEngine(FlutterPluginBinding flutterPluginBinding) {
    channel = new MethodChannel(flutterPluginBinding.getBinaryMessenger(), "com.chivox.aiengine/call");
    channel.setMethodCallHandler(this);
    context = flutterPluginBinding.getApplicationContext();

    callbackChannel = new MethodChannel(flutterPluginBinding.getBinaryMessenger(), "com.chivox.aiengine/callback");

    pluginBinding = flutterPluginBinding;
  }

  @Override
  public void onMethodCall(final MethodCall call, final Result result) {
    // Names must match exactly; any other name gets notImplemented, which Dart receives as a
    // MissingPluginException.
    if (call.method.equals("getPlatformVersion")) {
      // Gives, for example, "Android 13".
      result.success("Android " + android.os.Build.VERSION.RELEASE);

    } else if (call.method.equals("aiengineNew")) {
      newEngine(call, result);

    } else if (call.method.equals("aiengineDelete")) {
      deleteEngine(call, result);

    } else if (call.method.equals("aiengineStart")) {
      startEngine(call, result);

    } else if (call.method.equals("aiengineFeed")) {
      feedAudio(call, result);

    } else if (call.method.equals("aiengineStop")) {
      stopEngine(call, result);

    } else if (call.method.equals("aiengineCancel")) {
      cancelRecognition(call, result);

    } else if (call.method.equals("getDeviceId")) {
      getDeviceId(call, result);

    } else if (call.method.equals("getSerialNumber")) {
      getSerialNumber(call, result);

    } else if (call.method.equals("clearSavedSerialNumber")) {
      clearSerialNumber(call, result);

    } else if (call.method.equals("getProvision")) {
      getProvision(call, result);

    } else if (call.method.equals("extractRes")) {
      extractResources(call, result);

    } else if (call.method.equals("loadNativeCfg")) {
      loadNativeConfig(call, result);

    } else {
      result.notImplemented();
    }
  }

  /**
   * Takes a one-element argument list holding the engine config as JSON text and answers with a
   * new session id. It waits until the engine has been created or has failed before answering.
   */
  public void newEngine(MethodCall call, Result result){
    JSONObject config;
    String configText = (String) ((ArrayList) call.arguments()).get(0);
    try {
      config = new JSONObject(configText);
    } catch (JSONException e) {
      result.error("java_error", e.getMessage(), null);
      return;
    }

    // A fresh random UUID per engine, so a new session never takes the id of an earlier one.
    final String sessionId = java.util.UUID.randomUUID().toString();
    final Lock lock = new ReentrantLock();
    final Condition condition = lock.newCondition();
    // A one-element array, so the anonymous listener can hand a failure back through a captured
    // final variable.
    final Failure[] failures = new Failure[1];
    // Engine creation reports back asynchronously; block until either callback fires.
    Engine.create(context, config, new Engine.Listener() {
      @Override
      public void onCreated(Engine engine) {
        // The engine is stored before the signal is sent, so the waiting loop finds the key as
        // soon as it wakes.
        getSessions(AiEnginePlugin.this).put(sessionId, engine);
        // Condition.signal must be called while holding the lock; otherwise it throws
        // IllegalMonitorStateException.
        lock.lock();
        condition.signal();
        lock.unlock();
      }

      @Override
      public void onFailed(Failure failure) {
        failures[0] = failure;
        lock.lock();
        condition.signal();
        lock.unlock();
      }
    });
    // The loop re-checks its condition under the lock, so a listener that fires before await is
    // reached, even one that runs inside create, is not missed, and a spurious wakeup only waits
    // again.
    lock.lock();
    try {
      // Blocks the calling thread until one listener method has reported.
      while (!sessions.containsKey(sessionId) && failures[0] == null) {
        condition.await();
      }
    } catch (InterruptedException e) {
      result.error("java_error", e.getMessage(), null);
      return;
    } finally {
      lock.unlock();
    }
    // Success is judged by the map key; otherwise failures[0] is set, and its numeric code becomes
    // the error code string, e.g. code 7 gives "7".
    if (sessions.containsKey(sessionId)) {
      result.success(sessionId);
    } else {
      result.error(String.valueOf(failures[0].code), failures[0].message, null);
    }
  }

  /**
   * Arguments are [sessionId, audio source map, request JSON text, requestId]. The answer is
   * whatever the engine writes into serialNumberWriter; evaluation results come later through the
   * callback channel.
   */
  public void startEngine(MethodCall call, final Result result){

    ArrayList arguments = (ArrayList) call.arguments();
    final String sessionId = (String) arguments.get(0);
    Map audioSrcMap = (Map) arguments.get(1);
    String reqJson = (String) arguments.get(2);
    final String requestId = (String) arguments.get(3);

    // The map becomes a JSONObject so that missing keys or wrong types raise JSONException and are
    // reported as one error.
    JSONObject audioSrcJo = new JSONObject(audioSrcMap);

    final Engine engine = sessions.get(sessionId);
    StringBuilder serialNumberWriter = new StringBuilder();
    JSONObject reqJo;
    Params audioSrc;
    try {
      reqJo = new JSONObject(reqJson);
      String srcType = audioSrcJo.getString("srcType");
      // Only these two source types are accepted; any other value is rejected with "-1" before the
      // engine is touched.
      if (!srcType.equals("innerRecorder") && !srcType.equals("outerFeed")) {
        result.error("-1", "invalid param audioSrc: 'srcType' not valid: " + srcType, null);
        return;
      }
      // With outerFeed the engine receives its audio later through aiengineFeed calls.
      if (srcType.equals("outerFeed")) {
        audioSrc = new Params.OuterFeed();
      } else {
        // innerRecorder needs an innerRecorderParam object; each of its five keys is optional, and
        // an absent key keeps the default that Params sets.
        Params.InnerRecorder innerRecorderAudioSrc = new Params.InnerRecorder();
        JSONObject innerRecorderConfigJo = audioSrcJo.getJSONObject("innerRecorderParam");
        if (innerRecorderConfigJo.has("duration")) {
          innerRecorderAudioSrc.param.duration = innerRecorderConfigJo.getInt("duration");
        }
        if (innerRecorderConfigJo.has("channel")) {
          innerRecorderAudioSrc.param.channel = innerRecorderConfigJo.getInt("channel");
        }
        if (innerRecorderConfigJo.has("sampleBytes")) {
          innerRecorderAudioSrc.param.sampleBytes = innerRecorderConfigJo.getInt("sampleBytes");
        }
        if (innerRecorderConfigJo.has("sampleRate")) {
          innerRecorderAudioSrc.param.sampleRate = innerRecorderConfigJo.getInt("sampleRate");
        }
        if (innerRecorderConfigJo.has("saveFile")) {
          innerRecorderAudioSrc.param.saveFile = new File(innerRecorderConfigJo.getString("saveFile"));
        }
        audioSrc = innerRecorderAudioSrc;
      }
    } catch (JSONException e) {
      System.out.println(e.getMessage());
      System.out.println(e.toString());
      result.error("-1", e.getMessage(), null);
      return;
    }
    // All six callback methods share one pattern: they build a seven-element list with a kind tag
    // (binResult, evalResult, soundIntensity, vad, other or error) and post it to Dart. Dart tells
    // events apart by requestId and kind.
    Failure failure = engine.start(context, audioSrc, serialNumberWriter, reqJo, new Callback() {
      @Override
      public void onBinResult(String id, Evaluation eval) {
        System.out.println(eval.getType() + ", " + eval.getText() + ", " + eval.getAudio().length);
        final List params = buildResult(requestId, "binResult", eval);

        // Flutter channels must be used from the platform main thread, and engine callbacks may
        // arrive on another thread, so every push is posted with runOnUiThread.
        getActivity(AiEnginePlugin.this).runOnUiThread (new Runnable () {
          public void run() {
            getCallbackChannel(AiEnginePlugin.this).invokeMethod("aiengine_callback", params);
          }
        });
      }

      @Override
      public void onEvalResult(String id, Evaluation eval) {
        final List params = buildResult(requestId, "evalResult", eval);

        getActivity(AiEnginePlugin.this).runOnUiThread (new Runnable () {
          public void run() {
            getCallbackChannel(AiEnginePlugin.this).invokeMethod("aiengine_callback", params);
          }
        });
      }

      @Override
      public void onSoundIntensity(String id, Evaluation eval) {
        System.out.println(eval.getType() + ", " + eval.getText() + ", " + eval.getScore());
        final List params = buildResult(requestId, "soundIntensity", eval);

        getActivity(AiEnginePlugin.this).runOnUiThread (new Runnable () {
          public void run() {
            getCallbackChannel(AiEnginePlugin.this).invokeMethod("aiengine_callback", params);
          }
        });
      }

      @Override
      public void onVad(String id, Evaluation eval) {
        System.out.println(eval.getType() + ", " + eval.getText() + ", " + eval.getScore());
        final List params = buildResult(requestId, "vad", eval);

        getActivity(AiEnginePlugin.this).runOnUiThread (new Runnable () {
          public void run() {
            getCallbackChannel(AiEnginePlugin.this).invokeMethod("aiengine_callback", params);
          }
        });
      }

      @Override
      public void onOther(String id, Evaluation eval) {
        System.out.println(eval.getType() + ", " + eval.getText() + ", " + eval.getScore());
        final List params = buildResult(requestId, "other", eval);

        getActivity(AiEnginePlugin.this).runOnUiThread (new Runnable () {
          public void run() {
            getCallbackChannel(AiEnginePlugin.this).invokeMethod("aiengine_callback", params);
          }
        });
      }

      @Override
      public void onError(String id, Evaluation eval) {
        System.out.println(eval.getType() + ", " + eval.getText() + ", " + eval.getScore());
        final List params = buildResult(requestId, "error", eval);

        getActivity(AiEnginePlugin.this).runOnUiThread (new Runnable () {
          public void run() {
            getCallbackChannel(AiEnginePlugin.this).invokeMethod("aiengine_callback", params);
          }
        });
      }
    });
    // A null Failure and a Failure with code 0 both count as success; any other code is sent as an
    // error, with failure.toString() as the message.
    if (failure != null) {
      if (failure.code == 0) {
        result.success(serialNumberWriter.toString());
      } else {
        result.error(String.valueOf(failure.code), failure.toString(), null);
      }
    } else {
      result.success(serialNumberWriter.toString());
    }
  }

  /**
   * Arguments are [sessionId, audio bytes, length]; both values go to Engine.feed unchanged, and
   * the result follows the same code-0 rule as startEngine.
   */
  public void feedAudio(MethodCall call, Result result){
    ArrayList arguments = (ArrayList) call.arguments();
    String sessionId = (String) arguments.get(0);
    byte[] audioBytes = (byte[]) arguments.get(1);
    int len = (Integer) arguments.get(2);

    final Engine engine = sessions.get(sessionId);
    Failure failure = engine.feed(audioBytes, len);
    if (failure != null) {
        if (failure.code == 0) {
            result.success(null);
        } else {
            result.error(String.valueOf(failure.code), failure.toString(), null);
        }
    } else {
        result.success(null);
    }
  }

  /**
   * Uses the same null or code-0 success rule as feedAudio.
   */
  public void stopEngine(MethodCall call, Result result){
    ArrayList arguments = (ArrayList) call.arguments();
    String sessionId = (String) arguments.get(0);

    Engine engine = sessions.get(sessionId);

    Failure failure = engine.stop();
    if (failure != null) {
        if (failure.code == 0) {
            result.success(null);
        } else {
            result.error(String.valueOf(failure.code), failure.toString(), null);
        }
    } else {
        result.success(null);
    }
  }

  /**
   * Engine.cancel returns nothing to check, so this call always answers success.
   */
  public void cancelRecognition(MethodCall call, Result result) {
    ArrayList arguments = (ArrayList) call.arguments();
    String sessionId = (String) arguments.get(0);

    Engine engine = sessions.get(sessionId);

    engine.cancel();

    result.success(null);
  }

  /**
   * Deleting an unknown or already deleted id also succeeds, so repeated deletes are harmless; the
   * engine is destroyed before its entry is removed.
   */
  public void deleteEngine(MethodCall call, Result result){
    ArrayList arguments = (ArrayList) call.arguments();
    String sessionId = (String) arguments.get(0);

    if (sessions.containsKey(sessionId)) {
      Engine engine = sessions.get(sessionId);
      engine.destroy();
      sessions.remove(sessionId);
      result.success(null);
    } else {
      result.success(null);
    }
  }

  public void getDeviceId(MethodCall call, Result result){
    String deviceId = Engine.getDeviceId(context);

    result.success(deviceId);
  }

  /**
   * Arguments are [sessionId, auth request map]; the JSONObject result goes back to Dart as JSON
   * text.
   */
  public void getSerialNumber(MethodCall call, Result result) {
    ArrayList arguments = (ArrayList) call.arguments();
    String sessionId = (String) arguments.get(0);
    Map authReqMap = (Map) arguments.get(1);

    JSONObject authReq = new JSONObject(authReqMap);
    Engine engine = sessions.get(sessionId);
    JSONObject serialNumber = Engine.getSerialNumber(context, engine, authReq);

    result.success(serialNumber.toString());
  }

  /**
   * Answers with the boolean returned by Engine.clearSavedSerialNumber for the given appKey.
   */
  public void clearSerialNumber(MethodCall call, Result result) {
    ArrayList arguments = (ArrayList) call.arguments();
    String appKey = (String) arguments.get(0);

    boolean cleared = Engine.clearSavedSerialNumber(context, appKey);

    result.success(cleared);
  }

  /**
   * Arguments are [sessionId, request map]; the provision JSONObject is returned as JSON text.
   */
  public void getProvision(MethodCall call, Result result){
    ArrayList arguments = (ArrayList) call.arguments();
    String sessionId = (String) arguments.get(0);
    Map reqParams = (Map) arguments.get(1);
    JSONObject reqParamsJo = new JSONObject(reqParams);
    final Engine engine = sessions.get(sessionId);
    JSONObject provision = Engine.getProvision(context, engine, reqParamsJo);

    result.success(provision.toString());
  }

  /**
   * Arguments are [resParent, list of names, outputPath, requestId]. Progress goes to Dart as it
   * happens, and the Result is answered only after Resources.extract returns.
   */
  public void extractResources(MethodCall call, Result result) {
    ArrayList arguments = (ArrayList) call.arguments();
    String resParent = (String) arguments.get(0);
    List resPath = (List) arguments.get(1);
    String outputPath = (String) arguments.get(2);
    final String requestId = (String) arguments.get(3);

    File outputDir = new File(outputPath);

    AssetManager asset = context.getAssets();

    // The array is sized to the list, so toArray fills it in place rather than allocating a new
    // one.
    String[] resources = new String[resPath.size()];
    List<String> tmpres = new ArrayList<>();
    for (int i = 0; i < resPath.size(); i++) {
      // Each name is joined to its parent with "/", e.g. "res" and "a.bin" give "res/a.bin"; that
      // is then mapped to the key Flutter packs the asset under.
      String p = resParent + "/" + (String) resPath.get(i);
      p = pluginBinding.getFlutterAssets().getAssetFilePathByName(p);
      System.out.println(p);
      tmpres.add(p);
    }
    resources = tmpres.toArray(resources);

    // Progress pushes are two-element lists [requestId, fraction], unlike the seven-element
    // evaluation lists. Resources.extract returns an error text, or null on success.
    String err = Resources.extract(asset, resources, outputDir, new Resources.ProgressListener() {
      @Override
      public void onProgress(final float p) {
        getActivity(AiEnginePlugin.this).runOnUiThread (new Runnable () {
          public void run() {
            List params = new ArrayList<Object>();
            params.add(requestId);
            params.add(p);
            getCallbackChannel(AiEnginePlugin.this).invokeMethod("aiengine_callback", params);
          }
        });
      }
    });

    if (err != null) {
      result.error("-1", err, null);
    } else {
      result.success(null);
    }
  }

  public void loadNativeConfig(MethodCall call, Result result) {
    ArrayList arguments = (ArrayList) call.arguments();
    String cfgPath = (String) arguments.get(0);
    List namesList = (List) arguments.get(1);

    // Dart passes the names as a List, which is converted to the String[] that loadConfig takes;
    // its result goes back as text.
    String cfg = Resources.loadConfig(new File(cfgPath), (String[]) namesList.toArray(new String[0])).toString();

    result.success(cfg);
  }

  @Override
  public void onDetachedFromEngine(FlutterPluginBinding binding) {
    channel.setMethodCallHandler(null);
  }

  @Override
  public void onAttachedToActivity(ActivityPluginBinding binding) {
    activity = binding.getActivity();
  }

  @Override
  public void onDetachedFromActivityForConfigChanges() {}

  @Override
  public void onReattachedToActivityForConfigChanges(ActivityPluginBinding binding) {
    activity = binding.getActivity();
  }

  @Override
  public void onDetachedFromActivity() {}

  /**
   * Static accessors that the anonymous listeners and runnables use to reach this plugin's state.
   */
  public static Map getSessions(AiEnginePlugin plugin) {
    return plugin.sessions;
  }
  public static MethodChannel getCallbackChannel(AiEnginePlugin plugin) { return plugin.callbackChannel;}
  public static Activity getActivity(AiEnginePlugin plugin) {return plugin.activity;}
  /**
   * Dart reads the list by position: [requestId, kind, success, text, score, audio, result]. A
   * null text becomes "" so Dart always gets a string in that slot.
   */
  public static List buildResult(String requestId, String kind, Evaluation eval) {
    List res = new ArrayList<Object>();
    res.add(requestId);
    res.add(kind);
    res.add(eval.isSuccess());
    res.add(eval.getText() != null ? eval.getText() : "");
    res.add(eval.getScore());
    res.add(eval.getAudio());
    res.add(eval.getResult());
    return res;
  }
}
