// Stand-in for the Azure Speech SDK: the app's audio source, pulled by the recognizer.
package com.microsoft.cognitiveservices.speech.audio;

public abstract class PullAudioInputStreamCallback {
    /** Fills dataBuffer and returns the bytes read; 0 ends the stream. */
    public abstract int read(byte[] dataBuffer);

    public abstract void close();
}
