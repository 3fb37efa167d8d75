// Stand-in for the Azure Speech SDK (no speech service reachable here): the text of a recognised phrase.
package com.microsoft.cognitiveservices.speech;

public final class SpeechRecognitionResult {
    private final String text;

    public SpeechRecognitionResult(String text) {
        this.text = text == null ? "" : text;
    }

    public String getText() {
        return text;
    }
}
