/*
 * Recording starts in the constructor rather than on the first read, so audio captured before the
 * recognizer pulls waits in the AudioRecord buffer. The volatile closed flag is shared between
 * read, which runs on the recognizer's thread, and close. Once the flag is set, read returns 0,
 * which ends the stream. If AudioRecord fails to initialise, the stream starts closed and yields
 * no audio.
 */
package com.elnetec.utils;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import com.microsoft.cognitiveservices.speech.audio.PullAudioInputStreamCallback;

/**
 * Microphone audio for speech recognition: 16 kHz, 16-bit mono PCM read from AudioRecord, which
 * starts recording when the stream is created. The recognizer pulls it through read(); close()
 * stops the recording and ends the stream.
 */
public class PushAudioStream extends PullAudioInputStreamCallback {

    private static final int SAMPLE_RATE = 16000;

    private final AudioRecord recorder;
    private volatile boolean closed;

    public PushAudioStream() {
        // max raises the buffer to at least 16000 bytes, which is half a second of 16-bit mono at
        // 16 kHz. It also covers a negative error code from getMinBufferSize.
        int minBuffer = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT);
        recorder = new AudioRecord(MediaRecorder.AudioSource.VOICE_RECOGNITION, SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, Math.max(minBuffer, SAMPLE_RATE));
        if (recorder.getState() == AudioRecord.STATE_INITIALIZED) {
            recorder.startRecording();
        } else {
            closed = true;
        }
    }

    /** Reads recorded audio into the buffer; 0 once the stream is closed. */
    @Override
    public int read(byte[] dataBuffer) {
        if (closed) {
            return 0;
        }
        // The read blocks until the buffer is filled. A negative error code becomes 0, which also
        // ends the stream for the reader.
        int n = recorder.read(dataBuffer, 0, dataBuffer.length);
        return Math.max(n, 0);
    }

    @Override
    public synchronized void close() {
        // A stream that never started recording, such as after a failed init, only needs release,
        // because stop would throw on an uninitialised recorder.
        if (closed && recorder.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
            recorder.release();
            return;
        }
        // The flag is set before stop, so a read that starts now returns 0 instead of reading from
        // a stopped recorder.
        closed = true;
        try {
            recorder.stop();
        } catch (IllegalStateException ignored) {
            // never started
        }
        recorder.release();
    }
}
