/* Stand-in for the speech-evaluation engine SDK's audio source parameters (the engine SDK is not served here). */
package R1;

import java.io.File;

/** Where a run's audio comes from. */
public abstract class Params {

    /** The caller feeds the audio. */
    public static class OuterFeed extends Params {
    }

    /** The device records the audio by itself. */
    public static class InnerRecorder extends Params {
        public final Param param = new Param();
    }

    public static class Param {
        /** Milliseconds to record. */
        public int duration = 5000;
        public int channel = 1;
        public int sampleBytes = 2;
        public int sampleRate = 16000;
        /** Where the recording is written as raw PCM; none when null. */
        public File saveFile;
    }
}
