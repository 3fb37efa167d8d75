// Stand-in for the Azure Speech SDK (the real one sends audio to Azure, which this device can't reach):
// the subscription, region and recognition language.
package com.microsoft.cognitiveservices.speech;

public final class SpeechConfig {
    private final String subscriptionKey;
    private final String region;
    private String speechRecognitionLanguage = "en-US";

    private SpeechConfig(String subscriptionKey, String region) {
        this.subscriptionKey = subscriptionKey;
        this.region = region;
    }

    /**
     * A key or region made only of spaces passes these checks, unlike the Azure Speech SDK, which
     * rejects whitespace-only values.
     */
    public static SpeechConfig fromSubscription(String subscriptionKey, String region) {
        if (subscriptionKey == null || subscriptionKey.isEmpty()) {
            throw new IllegalArgumentException("subscriptionKey cannot be empty");
        }
        if (region == null || region.isEmpty()) {
            throw new IllegalArgumentException("region cannot be empty");
        }
        return new SpeechConfig(subscriptionKey, region);
    }

    public void setSpeechRecognitionLanguage(String value) {
        if (value == null || value.isEmpty()) {
            throw new IllegalArgumentException("value cannot be empty");
        }
        speechRecognitionLanguage = value;
    }

    public String getSpeechRecognitionLanguage() {
        return speechRecognitionLanguage;
    }

    public String getRegion() {
        return region;
    }
}
