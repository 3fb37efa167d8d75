/*
 * Robolectric tests that drive InstantTranslateActivity through its language picker and its
 * hold-to-talk button. setUp resets shared test state, starts the test servers and signs up a user
 * before building the activity, so every test starts from the same screen. Most tests first call
 * choosePair, which runs SwitchLanguageActivity by hand and hands its result back to the screen.
 * The tests then send raw MotionEvents to the hold button and fire the panel recognizer's
 * recognized event directly in place of the speech service. They advance the paused main looper
 * with idleFor so delayed work can run, and poll with TestServers.waitFor where work finishes on
 * another thread.
 */
package com.elnetec.ui.view;

import com.elnetec.TestState;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.elnetec.R;
import com.elnetec.TestServers;
import com.elnetec.db.dao.LanguageStore;
import com.elnetec.main.ChatUsers;
import com.elnetec.models.LanguageInfo;
import com.elnetec.ui.activities.BaseActivity;
import com.elnetec.ui.activities.InstantTranslateActivity;
import com.elnetec.ui.activities.SwitchLanguageActivity;
import com.microsoft.cognitiveservices.speech.SpeechRecognitionEventArgs;
import com.microsoft.cognitiveservices.speech.SpeechRecognitionResult;
import com.microsoft.cognitiveservices.speech.SpeechRecognizer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Issue 9: instant translate, its language pair and the hold-to-talk panel. */
@RunWith(RobolectricTestRunner.class)
public class InstantTranslateTest {

    /**
     * Kept so tests can reach the live screen through get() and rebuild it with recreate(); after
     * recreate, get() returns the new instance.
     */
    private ActivityController<InstantTranslateActivity> controller;

    @Before
    public void setUp() throws Exception {
        // The reset comes before the servers start and the sign-up, so nothing left over from an
        // earlier test is seen by this one.
        TestState.reset();
        TestServers.start();
        ChatUsers.signUp("Tia");
        // Built after signUp, so the screen is created with the user already signed up.
        controller = Robolectric.buildActivity(InstantTranslateActivity.class).setup();
        // Drains the tasks that creating and resuming the activity posted to the main looper, so
        // the views are settled before any test touches them.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Casts the found view to TextView, so an id of some other view type fails with
     * ClassCastException rather than a wrong value.
     */
    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** Chooses English -> German on the language screen the panel's language button opens. */
    private void choosePair() throws Exception {
        InstantTranslateActivity screen = controller.get();
        screen.findViewById(R.id.it_btn_switch_language).performClick();
        // Robolectric records the started intent instead of launching it; the assert then checks
        // that the language button opened the picker.
        Intent pick = shadowOf(screen).getNextStartedActivity();
        assertEquals(SwitchLanguageActivity.class.getName(), pick.getComponent().getClassName());
        // Built from the recorded intent, so the picker gets the same extras the screen sent.
        SwitchLanguageActivity choose = Robolectric.buildActivity(SwitchLanguageActivity.class, pick).setup().get();
        ListView list = choose.findViewById(R.id.listview);
        // Languages arrive asynchronously; waitFor polls until more than one is listed, or the
        // test fails with "no languages".
        assertTrue("no languages", TestServers.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 1));
        // Clicked before the list item so the pick goes to the target side; the tests then expect
        // English as source and German as target.
        choose.findViewById(R.id.img_tar_lang).performClick();
        // Clicks every item whose code is "de"; with none in the list nothing is clicked and the
        // later label checks fail.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if ("de".equals(((LanguageInfo) list.getAdapter().getItem(i)).getCode())) {
                list.performItemClick(null, i, i);
            }
        }
        // nextButton is a private field of BaseActivity read by reflection, so renaming it makes
        // this throw NoSuchFieldException.
        java.lang.reflect.Field done = BaseActivity.class.getDeclaredField("nextButton");
        done.setAccessible(true);
        ((View) done.get(choose)).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(choose).getResultCode());
        // Hands the picker's result intent to the screen as the answer to the recorded pick
        // intent, which runs the screen's result handling.
        shadowOf(screen).receiveResult(pick, Activity.RESULT_OK, shadowOf(choose).getResultIntent());
    }

    @Test
    public void chosenLanguagePairIsShownAndKept() throws Exception {
        // English is never picked in choosePair, so the source label shows the source the screen
        // already held.
        choosePair();
        assertEquals("English", text(controller.get(), R.id.it_tv_src_lang));
        assertEquals("German", text(controller.get(), R.id.it_tv_tar_lang));
        // recreate destroys and rebuilds the activity; the repeated checks prove the pair survives
        // it.
        controller.recreate();
        assertEquals("English", text(controller.get(), R.id.it_tv_src_lang));
        assertEquals("German", text(controller.get(), R.id.it_tv_tar_lang));
    }

    @Test
    public void holdListensAndReleaseShowsTheRecognisedPhrase() throws Exception {
        choosePair();
        InstantTranslateActivity screen = controller.get();
        View hold = screen.findViewById(R.id.it_btn_record_src_lang);
        // downTime 0, eventTime 0, at (1, 1) inside the button; pressing alone must switch the
        // status to listening and select the button.
        hold.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        assertEquals(screen.getString(R.string.txt_recognize_listening), text(screen, R.id.it_tv_status_src));
        assertTrue(hold.isSelected());

        // eventTime 100 makes this a 100 ms hold.
        hold.dispatchTouchEvent(MotionEvent.obtain(0, 100, MotionEvent.ACTION_UP, 1, 1, 0));
        // Moves the paused looper's clock 600 ms ahead, so work posted with a delay on release can
        // run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        // Polled, because the processing status can be set after work on another thread.
        assertTrue(TestServers.waitFor(() -> screen.getString(R.string.txt_recognize_processing)
                .equals(text(screen, R.id.it_tv_status_src))));
        InstantTranslationRecordLayout panel = screen.findViewById(R.id.layout_record);
        // The test fires the recognized event itself; panel.recognizer is reachable because the
        // test shares the panel's package.
        panel.recognizer.recognized.fireEvent(panel.recognizer,
                new SpeechRecognitionEventArgs(new SpeechRecognitionResult("good morning")));
        ListView phrases = screen.findViewById(R.id.list_phrases);
        assertTrue(TestServers.waitFor(() -> phrases.getAdapter().getCount() == 1));
        // Each entry is the source language name, ": ", then the recognised text.
        assertEquals("English: good morning", phrases.getAdapter().getItem(0));
        // Two more seconds on the clock return the status to the hold-and-talk prompt.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(screen.getString(R.string.txt_hold_and_talk), text(screen, R.id.it_tv_status_src));
    }

    @Test
    public void searchTypedWhileTheLanguagesLoadIsTaken() {
        // An empty store makes SwitchLanguageActivity load the languages itself.
        LanguageStore.get(controller.get()).clear(); // no languages stored yet: the screen loads them
        List<Runnable> loads = new ArrayList<>();
        // AsyncTask work is queued in loads instead of run, which holds the load open while the
        // search text is typed.
        ShadowPausedAsyncTask.overrideExecutor(loads::add); // the load is still running while the user types
        SwitchLanguageActivity choose = Robolectric.buildActivity(SwitchLanguageActivity.class).setup().get();
        ((EditText) choose.findViewById(R.id.edt_search)).setText("Ger");
        // Typing shows the delete button even though no language is listed yet.
        assertEquals(View.VISIBLE, choose.findViewById(R.id.btn_delete).getVisibility());
        // Running the queued loads lets the load finish after the search text was set; at least
        // one language must still be listed.
        loads.forEach(Runnable::run);
        ListView list = choose.findViewById(R.id.listview);
        assertTrue("no languages", TestServers.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0));
    }

    /**
     * Wraps a phrase in the event args the recognizer's recognized event carries.
     */
    private static SpeechRecognitionEventArgs heard(String phrase) {
        return new SpeechRecognitionEventArgs(new SpeechRecognitionResult(phrase));
    }

    @Test
    public void phrasesHeardWhileHoldingOrAfterTheStopReachTheList() throws Exception {
        choosePair();
        InstantTranslateActivity screen = controller.get();
        View hold = screen.findViewById(R.id.it_btn_record_src_lang);
        InstantTranslationRecordLayout panel = screen.findViewById(R.id.layout_record);
        ListView phrases = screen.findViewById(R.id.list_phrases);
        hold.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        // Fired while the button is still held, before the release.
        panel.recognizer.recognized.fireEvent(panel.recognizer, heard("good morning"));
        hold.dispatchTouchEvent(MotionEvent.obtain(0, 100, MotionEvent.ACTION_UP, 1, 1, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        // The phrase heard during the hold appears only after the release.
        assertTrue(TestServers.waitFor(() -> phrases.getAdapter().getCount() == 1));
        assertEquals("English: good morning", phrases.getAdapter().getItem(0));

        // a phrase the service sends after the panel went back to idle
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(screen.getString(R.string.txt_hold_and_talk), text(screen, R.id.it_tv_status_src));
        // Fired after the status is back to idle; it must still be added, as the second entry at
        // index 1.
        panel.recognizer.recognized.fireEvent(panel.recognizer, heard("good night"));
        assertTrue(TestServers.waitFor(() -> phrases.getAdapter().getCount() == 2));
        assertEquals("English: good night", phrases.getAdapter().getItem(1));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(screen.getString(R.string.txt_hold_and_talk), text(screen, R.id.it_tv_status_src));
        // The button stays enabled after a phrase that arrives late.
        assertTrue(hold.isEnabled());
    }

    @Test
    public void releasingOutsideOrCancelledTouchDropsTheSpeech() throws Exception {
        choosePair();
        InstantTranslateActivity screen = controller.get();
        View hold = screen.findViewById(R.id.it_btn_record_src_lang);
        InstantTranslationRecordLayout panel = screen.findViewById(R.id.layout_record);
        ListView phrases = screen.findViewById(R.id.list_phrases);
        hold.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        // Captured now, because the next press may put a new recognizer in the field.
        SpeechRecognizer dragged = panel.recognizer;
        // (-20, -20) lies outside the button, so the status must change to the release-to-cancel
        // prompt.
        hold.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_MOVE, -20, -20, 0));
        assertEquals(screen.getString(R.string.msg_release_to_cancel), text(screen, R.id.it_tv_status_src));
        hold.dispatchTouchEvent(MotionEvent.obtain(0, 100, MotionEvent.ACTION_UP, -20, -20, 0));
        // A phrase from the dragged-off session after the release outside; it must not be listed.
        dragged.recognized.fireEvent(dragged, heard("good morning"));

        hold.dispatchTouchEvent(MotionEvent.obtain(0, 200, MotionEvent.ACTION_DOWN, 1, 1, 0));
        SpeechRecognizer cancelled = panel.recognizer;
        // ACTION_CANCEL ends the second session like a release outside.
        hold.dispatchTouchEvent(MotionEvent.obtain(0, 300, MotionEvent.ACTION_CANCEL, 1, 1, 0));
        cancelled.recognized.fireEvent(cancelled, heard("good night"));
        // Drains posted tasks so a late addition would show before the list is counted.
        shadowOf(Looper.getMainLooper()).idle();
        // Neither phrase from a dropped session reaches the list.
        assertEquals(0, phrases.getAdapter().getCount());
        assertEquals(screen.getString(R.string.txt_hold_and_talk), text(screen, R.id.it_tv_status_src));
    }

    @Test
    public void pressDuringAQuickTapsDelayedStopKeepsListening() throws Exception {
        choosePair();
        InstantTranslateActivity screen = controller.get();
        View hold = screen.findViewById(R.id.it_btn_record_src_lang);
        hold.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        hold.dispatchTouchEvent(MotionEvent.obtain(0, 100, MotionEvent.ACTION_UP, 1, 1, 0));
        // A new press at 200 ms, before the 600 ms advance lets the quick tap's delayed stop run.
        hold.dispatchTouchEvent(MotionEvent.obtain(200, 200, MotionEvent.ACTION_DOWN, 1, 1, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        // Twenty real 50 ms sleeps, each followed by an idle, give the stop about a second to
        // finish off the main thread and post back.
        for (int i = 0; i < 20; i++) { // the quick tap's stop completes
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The quick tap's stop must not end the newer press: the status is still listening and the
        // button is enabled and selected.
        assertEquals(screen.getString(R.string.txt_recognize_listening), text(screen, R.id.it_tv_status_src));
        assertTrue(hold.isEnabled() && hold.isSelected());
        // Released at 1000 ms, so this press was held for 800 ms.
        hold.dispatchTouchEvent(MotionEvent.obtain(200, 1000, MotionEvent.ACTION_UP, 1, 1, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertTrue(TestServers.waitFor(() -> screen.getString(R.string.txt_recognize_processing)
                .equals(text(screen, R.id.it_tv_status_src))));
    }
}
