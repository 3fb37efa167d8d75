// Stand-in for the Azure Speech SDK: where a recognizer takes its audio from.
package com.microsoft.cognitiveservices.speech.audio;

public final class AudioConfig {
    private final PullAudioInputStreamCallback callback;

    private AudioConfig(PullAudioInputStreamCallback callback) {
        this.callback = callback;
    }

    public static AudioConfig fromStreamInput(PullAudioInputStreamCallback callback) {
        if (callback == null) {
            throw new NullPointerException("callback");
        }
        return new AudioConfig(callback);
    }

    /** The audio source (used by the stand-in recognizer). */
    public PullAudioInputStreamCallback getCallback() {
        return callback;
    }
}
