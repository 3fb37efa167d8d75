// Stand-in for the Azure Speech SDK's SpeechRecognizer. The real recognizer streams the audio to the
// Azure speech service, which can't be reached from here. This one pulls the audio from the app's
// stream while recognition runs, as the real one does, but recognises nothing: without the service no
// recognizing/recognized event is raised (a test can raise one through the public handlers' fireEvent).
package com.microsoft.cognitiveservices.speech;

import com.microsoft.cognitiveservices.speech.audio.AudioConfig;
import com.microsoft.cognitiveservices.speech.audio.PullAudioInputStreamCallback;
import com.microsoft.cognitiveservices.speech.util.EventHandlerImpl;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public final class SpeechRecognizer implements AutoCloseable {
    public final EventHandlerImpl<SpeechRecognitionEventArgs> recognizing = new EventHandlerImpl<>();
    public final EventHandlerImpl<SpeechRecognitionEventArgs> recognized = new EventHandlerImpl<>();

    private final SpeechConfig speechConfig;
    private final AudioConfig audioConfig;
    private final ExecutorService executor = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "SpeechRecognizer");
        t.setDaemon(true);
        return t;
    });
    private volatile boolean running;
    private Thread reader;

    public SpeechRecognizer(SpeechConfig speechConfig, AudioConfig audioConfig) {
        if (speechConfig == null) {
            throw new NullPointerException("speechConfig");
        }
        this.speechConfig = speechConfig;
        this.audioConfig = audioConfig;
    }

    public Future<Void> startContinuousRecognitionAsync() {
        return executor.submit(() -> {
            if (running || audioConfig == null) {
                return null;
            }
            running = true;
            final PullAudioInputStreamCallback source = audioConfig.getCallback();
            reader = new Thread(() -> {
                byte[] buffer = new byte[3200];
                while (running) {
                    // Each chunk read here is dropped, whereas the Azure SDK sends it to the
                    // speech service and raises recognizing and recognized events from what comes
                    // back.
                    if (source.read(buffer) <= 0) {
                        break;
                    }
                }
            }, "SpeechRecognizer-audio");
            reader.setDaemon(true);
            reader.start();
            return null;
        });
    }

    public Future<Void> stopContinuousRecognitionAsync() {
        return executor.submit(() -> {
            running = false;
            Thread t = reader;
            reader = null;
            if (t != null) {
                t.join(2000);
            }
            return null;
        });
    }

    @Override
    public void close() {
        running = false;
        executor.shutdown();
    }
}
