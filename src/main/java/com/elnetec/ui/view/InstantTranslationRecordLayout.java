/*
 * Push-to-talk panel with one record button per language that turns held speech into text for a
 * RecordCallback. Pressing a button picks that side's views and language, then starts a continuous
 * recognizer that reads a fresh push audio stream. Releasing the button stops the recognizer,
 * while dragging off the button and then releasing cancels it. Recognized phrases collect in
 * results, and deliverPhrases passes them on joined by spaces. setState moves the panel through
 * IDLE, LISTENING and PROCESSING, and a two-second timer brings it back to IDLE. The fields
 * holding, recognizer, results and audioStream link the touch handlers on the UI thread with the
 * recognizer's event threads and the pool threads.
 */
package com.elnetec.ui.view;

import android.content.Context;
import android.os.CountDownTimer;
import android.os.Handler;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.elnetec.R;
import com.elnetec.models.LanguageInfo;
import com.elnetec.service.call.CallManager;
import com.elnetec.ui.activities.InstantTranslateActivity;
import com.elnetec.ui.activities.ContentActivity;
import com.elnetec.utils.AppConstants;
import com.elnetec.utils.ImageLoader;
import com.elnetec.utils.UrlUtils;
import com.elnetec.utils.PushAudioStream;
import com.microsoft.cognitiveservices.speech.SpeechConfig;
import com.microsoft.cognitiveservices.speech.SpeechRecognizer;
import com.microsoft.cognitiveservices.speech.audio.AudioConfig;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class InstantTranslationRecordLayout extends FrameLayout {
    // Instance Vars
    private TextView srcStatusView;
    private TextView tarStatusView;

    private ImageView tarRecordButton;
    private RoundedConnerImageView tarImage;
    private TextView tarLangText;

    private ImageView srcRecordButton;
    private RoundedConnerImageView srcImage;
    private TextView srcLangText;

    private View switchButton;

    /**
     * Language of the current press, set to the sourceLanguage or targetLanguage object itself,
     * because getCurrentStatusTextView and deliverPhrases compare by reference.
     */
    private LanguageInfo currentLanguage;
    LanguageInfo sourceLanguage;
    LanguageInfo targetLanguage;
    /**
     * True while the finger is outside the pressed button's bounds, so that ACTION_UP cancels
     * instead of stopping; each accepted ACTION_DOWN resets it to false.
     */
    private boolean releasePending;
    /**
     * Views of the side last pressed; setState dereferences both, so the touch handlers assign
     * them before calling startRecognition.
     */
    private RoundedConnerImageView activeImage;
    private ImageView activeButton;
    private RecordCallback callback;
    /**
     * Static, so every instance shares one cached pool; it is used only to block on recognizer
     * futures away from the UI thread.
     */
    private static ExecutorService executor = Executors.newCachedThreadPool();

    /**
     * The current session; the recognized listener and the delayed stop compare their session
     * against it to tell whether that session is still current, and cancelRecognition sets it to
     * null.
     */
    SpeechRecognizer recognizer = null;
    private AudioConfig audioConfig = null;
    private SpeechConfig speechConfig = null;
    /**
     * Final phrases of the current press, added on the recognizer's event thread and read and
     * cleared on the UI thread by deliverPhrases; startRecognition also clears it.
     */
    private ArrayList<String> results = new ArrayList<>();
    /**
     * Wall-clock time of the last press start in milliseconds, read by stopRecognition to detect a
     * short press.
     */
    private long startTime;

    /**
     * Shows the switch as selected and removes both record buttons; unlike the switch's click
     * listener, it leaves the status views as they are and does not notify the callback.
     */
    public void hideRecordButtons() {
        switchButton.setSelected(true);
        srcRecordButton.setVisibility(View.GONE);
        tarRecordButton.setVisibility(View.GONE);
    }

    /**
     * Reverses hideRecordButtons and also makes both status views visible again.
     */
    public void showRecordButtons() {
        switchButton.setSelected(false);
        srcRecordButton.setVisibility(View.VISIBLE);
        tarRecordButton.setVisibility(View.VISIBLE);

        srcStatusView.setVisibility(View.VISIBLE);
        tarStatusView.setVisibility(View.VISIBLE);
    }

    /**
     * Passed only to setState, which applies it to the views; the state itself is not stored.
     */
    private enum RecordState {
        IDLE,
        LISTENING,
        PROCESSING
    }

    /**
     * onRecordStart is called when a button is pressed while either language is missing, and its
     * boolean result is ignored here. onRecognized receives the joined phrases and whether the
     * target language was spoken. onTranslationToggled receives the switch's new selected state.
     */
    public interface RecordCallback {
        boolean onRecordStart();
        void onRecognized(String result, boolean isTarget);
        void onLanguageSwitch();
        void onTranslationToggled(boolean enabled);
    }

    private interface ResultCallback<T> {
        void onResult(T result);
    }

    /**
     * Each constructor runs initViews; the instance initializer that creates idleTimer runs before
     * it, right after super.
     */
    public InstantTranslationRecordLayout(Context context) {
        super(context);
        initViews();
    }

    public InstantTranslationRecordLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public InstantTranslationRecordLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    /**
     * Blocks a pool thread on task.get so the caller's thread is not held. The callback then runs
     * on that pool thread, so any view work must be posted to the UI thread. The lambda returns
     * null, so it is a Callable and may throw the checked exceptions of get; if get throws, the
     * callable ends and the callback is not called.
     */
    private <T> void awaitAndNotify(Future<T> task, ResultCallback<T> callback) {
        executor.submit(() -> {
            T result = task.get();
            callback.onResult(result);
            return null;
        });
    }

    /**
     * Stream the current recognizer reads; it is replaced on each press and closed after a stop
     * completes for the current session.
     */
    private PushAudioStream audioStream;
    private CountDownTimer idleTimer;

    {
        // One-shot 2000 ms timer; its tick interval equals the total, so onTick has no work, and
        // onFinish re-enables the buttons by setting IDLE.
        idleTimer = new CountDownTimer(2000L, 2000L) {
            @Override
            public void onTick(long millisUntilFinished) {

            }

            @Override
            public void onFinish() {
                setState(RecordState.IDLE);
            }
        };
    }

    /**
     * Closes any previous stream before creating the next, so at most one stream held here is
     * open; the new stream is returned for AudioConfig.
     */
    private PushAudioStream resetAudioStream() {
        if (audioStream != null) {
            audioStream.close();
            audioStream = null;
        }

        audioStream = new PushAudioStream();
        return audioStream;
    }

    /**
     * Order matters: the start time is stored and the state set to LISTENING before anything can
     * fail. Then the language code is mapped through AppConstants.speechLocales to a recognition
     * locale, a new stream and recognizer are built, listeners are attached and recognition is
     * started. Any exception in this sequence sets the panel back to IDLE.
     */
    private void startRecognition() {
        startTime = Calendar.getInstance().getTimeInMillis();
        setState(RecordState.LISTENING);
        try {
            results.clear();
            String langIsoCode = currentLanguage.getCode();
            String langCode = AppConstants.speechLocales.get(langIsoCode);
            speechConfig.setSpeechRecognitionLanguage(langCode);
            audioConfig = AudioConfig.fromStreamInput(resetAudioStream());
            // Replacing the field leaves an older session reachable only through a pending
            // stopRecognition, whose identity check then skips its UI work.
            recognizer = new SpeechRecognizer(speechConfig, audioConfig);

            // Partial results are added and immediately dropped again
            recognizer.recognizing.addEventListener((s, e) -> {
                String result = e.getResult().getText();
                results.add(result);
                results.remove(results.size() - 1);
            });
            // Runs on the recognizer's event thread, so results is written here while the view
            // updates below are posted to the UI thread.
            recognizer.recognized.addEventListener((s, e) -> {
                String result = e.getResult().getText();

                // Empty final results are not stored, so silence adds nothing to the joined text.
                if (result.length() > 0)
                    results.add(result);
                // While the button is still held, phrases only accumulate. They are delivered by
                // the first phrase recognized after release, or when the stop completes. A cancelled
                // press drops its recognizer, so its phrases are not delivered.
                if (!holding && s == recognizer) {
                    ((InstantTranslateActivity) getContext()).runOnUiThread(() -> {
                        deliverPhrases();

                        // The net result is PROCESSING, so both buttons stay disabled until the
                        // idle timer, restarted here, returns the panel to IDLE.
                        setState(RecordState.IDLE);
                        setState(RecordState.PROCESSING);
                        // Cancelling before start makes the two-second countdown begin again from
                        // now rather than end early for a previous phrase.
                        idleTimer.cancel();
                        idleTimer.start();
                    });
                }
            });

            // Start is asynchronous; awaitAndNotify with an empty callback only waits for it on a
            // pool thread so the UI thread is not blocked.
            Future<Void> task = recognizer.startContinuousRecognitionAsync();
            awaitAndNotify(task, (result) -> { });
        } catch (Exception ex) {
            setState(RecordState.IDLE);
        }
    }

    /**
     * Hands the phrases gathered so far to the callback and forgets them. Phrases are joined with
     * single spaces. isTarget compares references, so it is true only when currentLanguage is the
     * same object as targetLanguage.
     */
    private void deliverPhrases() {
        // Nothing is sent when no phrase was kept; for example, results ["hello", "world"] reach
        // onRecognized as "hello world".
        if (results.size() > 0) {
            if (callback != null)
                callback.onRecognized(TextUtils.join(" ", results), currentLanguage == targetLanguage);
            // Cleared even when no callback is set, so old phrases never join the next delivery.
            results.clear();
        }
    }

    /** Stops a cancelled press's recognizer and drops it, so its phrases are never delivered. */
    private void cancelRecognition() {
        // The stop future is not awaited; nulling the field makes later events from this session
        // fail the identity checks, so they neither deliver nor reset state.
        if (recognizer != null) {
            recognizer.stopContinuousRecognitionAsync();
            recognizer = null;
        }
    }

    /**
     * A press shorter than 500 ms delays the stop by a full 500 ms from release, not by the
     * remainder. For example, a 300 ms press gives elapsed 300 < 500 and a delay of 500, while an
     * 800 ms press stops at once with a delay of 0. The delay gives a very short utterance time to
     * reach the recognizer.
     */
    private void stopRecognition() {
        long shortPressMillis = 500L;
        long elapsedTime = Calendar.getInstance().getTimeInMillis() - startTime;
        long delayMillis = elapsedTime >= shortPressMillis ? 0 : shortPressMillis;

        // The session is taken now, so a press during the delay keeps its own new session.
        final SpeechRecognizer stopping = recognizer;
        // The Handler binds to the calling thread's Looper, the UI thread here, because only the
        // touch handlers call this method.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (stopping != null) {
                    Future<Void> task = stopping.stopContinuousRecognitionAsync();

                    // Runs on a pool thread once the stop completes, so all view changes are
                    // posted to the UI thread. A newer session keeps its state and stream.
                    awaitAndNotify(task, (result) -> {
                        ((InstantTranslateActivity) getContext()).runOnUiThread(() -> {
                            if (stopping != recognizer) {
                                return;
                            }
                            // IDLE first resets the status text and border, then PROCESSING
                            // disables both buttons, so the panel ends in PROCESSING until
                            // idleTimer finishes.
                            setState(RecordState.IDLE);
                            setState(RecordState.PROCESSING);

                            // Phrases recognized while the button was held and not delivered yet.
                            deliverPhrases();

                            if (idleTimer != null) {
                                idleTimer.cancel();
                            }
                            idleTimer.start();

                            // Runs only when stopping is still the current recognizer, so the
                            // stream closed here belongs to the stopped session.
                            if (audioStream != null) {
                                audioStream.close();
                                audioStream = null;
                            }
                        });
                    });
                }
            }
        }, delayMillis);
    }

    /**
     * True from ACTION_DOWN to ACTION_UP on either button; the recognized listener delivers only
     * while it is false.
     */
    private boolean holding = false;

    /**
     * Clears any existing children, creates the speech configuration that each startRecognition
     * reuses, inflates the layout without attaching it, then adds it once and wires every
     * listener.
     */
    void initViews() {
        removeAllViews();
        speechConfig = SpeechConfig.fromSubscription(
                "YOUR_SPEECH_SUBSCRIPTION_KEY",
                "westus");

        View view = LayoutInflater.from(getContext()).inflate(R.layout.layout_switch_instant_language, this, false);
        srcStatusView = view.findViewById(R.id.it_tv_status_src);
        srcRecordButton = view.findViewById(R.id.it_btn_record_src_lang);

        tarRecordButton = view.findViewById(R.id.it_btn_record_tar_lang);
        tarStatusView = view.findViewById(R.id.it_tv_status_target);

        srcImage = view.findViewById(R.id.it_img_src_lang);
        srcLangText = view.findViewById(R.id.it_tv_src_lang);
        srcLangText.setSelected(true);

        tarImage = view.findViewById(R.id.it_img_tar_lang);
        tarLangText = view.findViewById(R.id.it_tv_tar_lang);
        tarLangText.setSelected(true);

        switchButton = view.findViewById(R.id.it_btn_switch_translation);

        view.findViewById(R.id.it_btn_switch_language).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (callback != null) {
                    callback.onLanguageSwitch();
                }
            }
        });

        switchButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The selected state flips first, so the callback and the visibility branch below
                // both see the new value.
                switchButton.setSelected(!switchButton.isSelected());
                if (callback != null)
                    callback.onTranslationToggled(switchButton.isSelected());

                if (switchButton.isSelected()) {
                    srcRecordButton.setVisibility(View.GONE);
                    tarRecordButton.setVisibility(View.GONE);

                    // Status views become INVISIBLE and keep their space, while the record buttons
                    // become GONE and leave the layout.
                    srcStatusView.setVisibility(View.INVISIBLE);
                    tarStatusView.setVisibility(View.INVISIBLE);
                }
                else {
                    srcRecordButton.setVisibility(View.VISIBLE);
                    tarRecordButton.setVisibility(View.VISIBLE);

                    srcStatusView.setVisibility(View.VISIBLE);
                    tarStatusView.setVisibility(View.VISIBLE);
                }
            }
        });

        addView(view);
        srcRecordButton.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Recognition needs both languages; with either one missing, only ACTION_DOWN
                // acts, and it just asks the callback via onRecordStart.
                if (sourceLanguage != null && targetLanguage != null) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        // Set before the call check, so holding is true even when the press is
                        // refused during a call.
                        holding = true;
                        // getContext() is cast to ContentActivity here and to
                        // InstantTranslateActivity in the recognizer paths, so the hosting
                        // activity must satisfy whichever cast runs.
                        if (CallManager.getInstance(getContext()).getCurrentCall() != null) {
                            ((ContentActivity)getContext()).showAlert(getContext().getString(R.string.txt_can_not_recognize), getContext().getString(R.string.msg_calling_another_body));
                            return true;
                        }
                        Log.d("Recognize", "Touch DOWN");
                        // These fields are set before startRecognition because setState reads
                        // activeButton and activeImage, and getCurrentStatusTextView reads
                        // currentLanguage.
                        releasePending = false;
                        activeButton = srcRecordButton;
                        activeImage = srcImage;
                        currentLanguage = sourceLanguage;

                        startRecognition();
                    }
                    else if (event.getAction() == MotionEvent.ACTION_UP) {
                        holding = false;
                        Log.d("Recognize", "Touch UP");
                        // A release inside the button stops the session and delivers its phrases;
                        // a release after dragging outside sets IDLE and drops the session.
                        if (!releasePending) {
                            stopRecognition();
                        }
                        else {
                            setState(RecordState.IDLE);
                            cancelRecognition();
                        }
                    }
                    else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
                        Log.d("Cancel", "Touch Cancel");
                        // A system-cancelled gesture is handled like a drag-out release: the
                        // session is dropped and the panel goes IDLE.
                        cancelRecognition();
                        setState(RecordState.IDLE);
                    }
                    else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                        // Coordinates are relative to the button. For example, x = 120 on a 100 px
                        // wide button counts as outside. The status text changes only on a
                        // transition, and releasePending records the side the finger is on.
                        if (event.getX() < 0 ||
                                event.getY() < 0 ||
                                event.getX() > v.getWidth() ||
                                event.getY() > v.getHeight()) {
                            if (!releasePending) getCurrentStatusTextView().setText(R.string.msg_release_to_cancel);
                            releasePending = true;
                        }
                        else {
                            if (releasePending) getCurrentStatusTextView().setText(R.string.txt_recognize_listening);
                            releasePending = false;
                        }
                    }
                }
                else if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    holding = true;
                    if (callback != null)
                        callback.onRecordStart();
                }
                // Every event is consumed, so the button keeps receiving MOVE and UP for the whole
                // gesture.
                return true;
            }
        });
        // Mirrors the source button's listener, but selects the target button, image and language.
        tarRecordButton.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (sourceLanguage != null && targetLanguage != null) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        holding = true;
                        if (CallManager.getInstance(getContext()).getCurrentCall() != null) {
                            ((ContentActivity)getContext()).showAlert(getContext().getString(R.string.txt_can_not_recognize), getContext().getString(R.string.msg_calling_another_body));
                            return true;
                        }
                        Log.d("Recognize", "Touch DOWN");
                        activeButton = tarRecordButton;
                        releasePending = false;
                        activeImage = tarImage;
                        currentLanguage = targetLanguage;
                        startRecognition();
                    }
                    else if (event.getAction() == MotionEvent.ACTION_UP) {
                        Log.d("Recognize", "Touch UP");
                        holding = false;
                        if (!releasePending) {
                            stopRecognition();
                        }
                        else {
                            cancelRecognition();
                            setState(RecordState.IDLE);
                        }
                    }
                    else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
                        Log.d("Cancel", "Touch Cancel");
                        cancelRecognition();
                        setState(RecordState.IDLE);
                    }
                    else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                        if (event.getX() < 0 ||
                                event.getY() < 0 ||
                                event.getX() > v.getWidth() ||
                                event.getY() > v.getHeight()) {
                            if (!releasePending) getCurrentStatusTextView().setText(R.string.msg_release_to_cancel);
                            releasePending = true;
                        }
                        else {
                            if (releasePending) getCurrentStatusTextView().setText(R.string.txt_recognize_listening);
                            releasePending = false;
                        }
                    }
                }
                else if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    holding = true;
                    if (callback != null)
                        callback.onRecordStart();
                }
                return true;
            }
        });
    }

    /**
     * Uses reference comparison: the source status view is chosen only when currentLanguage is the
     * sourceLanguage object, and any other value, including null while sourceLanguage is set,
     * selects the target status view.
     */
    private TextView getCurrentStatusTextView() {
        if (currentLanguage == sourceLanguage) {
            return srcStatusView;
        }
        else {
            return tarStatusView;
        }
    }

    /**
     * Only IDLE re-enables both buttons, and only PROCESSING disables them; LISTENING leaves
     * enabled states unchanged and marks just the active button. Every state rewrites the active
     * side's status text and border colour.
     */
    private void setState(RecordState newState) {
        switch (newState) {
            case IDLE:
                srcRecordButton.setEnabled(true);
                tarRecordButton.setEnabled(true);

                activeButton.setSelected(false);
                getCurrentStatusTextView().setText(R.string.txt_hold_and_talk);
                activeImage.setBorderColor(0xFFDDDDDD);
                break;
            case LISTENING:
                activeButton.setSelected(true);
                getCurrentStatusTextView().setText(R.string.txt_recognize_listening);
                activeImage.setBorderColor(0xBB4FB3B3);
                break;
            case PROCESSING:
                activeButton.setSelected(false);
                srcRecordButton.setEnabled(false);
                tarRecordButton.setEnabled(false);
                getCurrentStatusTextView().setText(R.string.txt_recognize_processing);
                activeImage.setBorderColor(0xFFDDDDDD);
                break;
            default:
                return;
        }
    }

    /**
     * May be null; every use of callback in this class checks for null first.
     */
    public void setCallback(RecordCallback callback) {
        this.callback = callback;
    }

    /**
     * The references are stored as given, because other methods compare by identity. Each non-null
     * language loads its flag through ImageLoader from UrlUtils.flagUrl of its code and shows its
     * name, while null shows the unknown icon and empty text. With either language null, presses
     * only call onRecordStart.
     */
    public void setLanguages(LanguageInfo src, LanguageInfo tar) {
        sourceLanguage = src;
        targetLanguage = tar;

        if (sourceLanguage != null) {
            ImageLoader.with(getContext())
                    .load(UrlUtils.flagUrl(sourceLanguage.getCode()))
                    .into(srcImage);
            srcLangText.setText(sourceLanguage.getName());
        }
        else {
            srcImage.setImageResource(R.mipmap.ic_unknown);
            srcLangText.setText("");
        }

        if (targetLanguage != null) {
            ImageLoader.with(getContext())
                    .load(UrlUtils.flagUrl(targetLanguage.getCode()))
                    .into(tarImage);
            tarLangText.setText(targetLanguage.getName());
        }
        else {
            tarImage.setImageResource(R.mipmap.ic_unknown);
            tarLangText.setText("");
        }
    }
}
