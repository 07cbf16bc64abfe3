/* Stand-in for the speech-evaluation engine SDK's run callback (the engine SDK is not served here). */
package R1;

/** Each method gets the run's token as id. */
public interface Callback {
    void onBinResult(String id, Evaluation eval);

    void onEvalResult(String id, Evaluation eval);

    void onSoundIntensity(String id, Evaluation eval);

    void onVad(String id, Evaluation eval);

    void onOther(String id, Evaluation eval);

    void onError(String id, Evaluation eval);
}
