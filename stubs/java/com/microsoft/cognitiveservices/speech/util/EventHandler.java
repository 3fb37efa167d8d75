// Stand-in for the Azure Speech SDK: a listener for recognizer events.
package com.microsoft.cognitiveservices.speech.util;

public interface EventHandler<T> {
    void onEvent(Object sender, T e);
}
