// Stand-in for the Azure Speech SDK (no speech service reachable here): the payload of a
// recognizing/recognized event.
package com.microsoft.cognitiveservices.speech;

public final class SpeechRecognitionEventArgs {
    private final SpeechRecognitionResult result;

    public SpeechRecognitionEventArgs(SpeechRecognitionResult result) {
        this.result = result;
    }

    public SpeechRecognitionResult getResult() {
        return result;
    }
}
