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
import com.elnetec.db.dao.LocalDatabase;
import com.elnetec.main.ChatUsers;
import com.elnetec.models.LanguageInfo;
import com.elnetec.ui.activities.BaseActivity;
import com.elnetec.ui.activities.InstantTranslateActivity;
import com.elnetec.ui.activities.SwitchLanguageActivity;
import com.microsoft.cognitiveservices.speech.SpeechRecognitionEventArgs;
import com.microsoft.cognitiveservices.speech.SpeechRecognitionResult;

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

    private ActivityController<InstantTranslateActivity> controller;

    @Before
    public void setUp() throws Exception {
        TestState.reset();
        TestServers.start();
        ChatUsers.signUp("Tia");
        controller = Robolectric.buildActivity(InstantTranslateActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** Chooses English -> German on the language screen the panel's language button opens. */
    private void choosePair() throws Exception {
        InstantTranslateActivity screen = controller.get();
        screen.findViewById(R.id.it_btn_switch_language).performClick();
        Intent pick = shadowOf(screen).getNextStartedActivity();
        assertEquals(SwitchLanguageActivity.class.getName(), pick.getComponent().getClassName());
        SwitchLanguageActivity choose = Robolectric.buildActivity(SwitchLanguageActivity.class, pick).setup().get();
        ListView list = choose.findViewById(R.id.listview);
        assertTrue("no languages", TestServers.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 1));
        choose.findViewById(R.id.img_tar_lang).performClick();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if ("de".equals(((LanguageInfo) list.getAdapter().getItem(i)).getCode())) {
                list.performItemClick(null, i, i);
            }
        }
        java.lang.reflect.Field done = BaseActivity.class.getDeclaredField("nextButton");
        done.setAccessible(true);
        ((View) done.get(choose)).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(choose).getResultCode());
        shadowOf(screen).receiveResult(pick, Activity.RESULT_OK, shadowOf(choose).getResultIntent());
    }

    @Test
    public void chosenLanguagePairIsShownAndKept() throws Exception {
        choosePair();
        assertEquals("English", text(controller.get(), R.id.it_tv_src_lang));
        assertEquals("German", text(controller.get(), R.id.it_tv_tar_lang));
        controller.recreate();
        assertEquals("English", text(controller.get(), R.id.it_tv_src_lang));
        assertEquals("German", text(controller.get(), R.id.it_tv_tar_lang));
    }

    @Test
    public void holdListensAndReleaseShowsTheRecognisedPhrase() throws Exception {
        choosePair();
        InstantTranslateActivity screen = controller.get();
        View hold = screen.findViewById(R.id.it_btn_record_src_lang);
        hold.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        assertEquals(screen.getString(R.string.txt_recognize_listening), text(screen, R.id.it_tv_status_src));
        assertTrue(hold.isSelected());

        hold.dispatchTouchEvent(MotionEvent.obtain(0, 100, MotionEvent.ACTION_UP, 1, 1, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertTrue(TestServers.waitFor(() -> screen.getString(R.string.txt_recognize_processing)
                .equals(text(screen, R.id.it_tv_status_src))));
        InstantTranslationRecordLayout panel = screen.findViewById(R.id.layout_record);
        panel.recognizer.recognized.fireEvent(panel.recognizer,
                new SpeechRecognitionEventArgs(new SpeechRecognitionResult("good morning")));
        ListView phrases = screen.findViewById(R.id.list_phrases);
        assertTrue(TestServers.waitFor(() -> phrases.getAdapter().getCount() == 1));
        assertEquals("English: good morning", phrases.getAdapter().getItem(0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(screen.getString(R.string.txt_hold_and_talk), text(screen, R.id.it_tv_status_src));
    }

    @Test
    public void searchTypedWhileTheLanguagesLoadIsTaken() {
        LocalDatabase.get(controller.get()).clear(); // no languages stored yet: the screen loads them
        List<Runnable> loads = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(loads::add); // the load is still running while the user types
        SwitchLanguageActivity choose = Robolectric.buildActivity(SwitchLanguageActivity.class).setup().get();
        ((EditText) choose.findViewById(R.id.edt_search)).setText("Ger");
        assertEquals(View.VISIBLE, choose.findViewById(R.id.btn_delete).getVisibility());
        loads.forEach(Runnable::run);
        ListView list = choose.findViewById(R.id.listview);
        assertTrue("no languages", TestServers.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0));
    }
}
