/* Stand-in for the speech-evaluation engine SDK's result (the engine SDK is not served here). */
package R1;

/** What a run reports to its callback. */
public class Evaluation {
    private final String type;
    private final String text;
    private final double score;
    private final byte[] audio;
    private final boolean success;
    private final String result;

    public Evaluation(String type, String text, double score, byte[] audio, boolean success, String result) {
        this.type = type;
        this.text = text;
        this.score = score;
        this.audio = audio;
        this.success = success;
        this.result = result;
    }

    public String getType() {
        return type;
    }

    public String getText() {
        return text;
    }

    public double getScore() {
        return score;
    }

    public byte[] getAudio() {
        return audio;
    }

    public boolean isSuccess() {
        return success;
    }

    /** The result as JSON text. */
    public String getResult() {
        return result;
    }
}
