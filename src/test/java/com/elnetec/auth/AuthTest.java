/*
 * Drives the chat app's sign-in, SMS code, registration, password reset and first-run screens
 * against the local backend. Each test builds a screen with open and finds the next one with
 * started, which pumps the looper through waitFor until the wanted intent appears, so answers from
 * the server are awaited rather than slept on. type and done fill a field and fire the keyboard's
 * Done action, next clicks the toolbar action, and toast waits for a message. setUp resets
 * singletons and picks a random national number, because the backend started once per JVM keeps
 * its accounts across tests.
 */
package com.elnetec.auth;

import com.elnetec.TestState;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.elnetec.R;
import com.elnetec.TestServers;
import com.elnetec.session.SessionManager;
import com.elnetec.ui.activities.BaseActivity;
import com.elnetec.ui.activities.ChooseLanguageActivity;
import com.elnetec.ui.activities.LoginActivity;
import com.elnetec.ui.activities.LoginStep2Activity;
import com.elnetec.ui.activities.MainActivity2;
import com.elnetec.ui.activities.OtpActivity;
import com.elnetec.ui.activities.RegisterActivity;
import com.elnetec.ui.activities.ResetPasswordActivity;
import com.elnetec.ui.activities.StartActivity;
import com.elnetec.ui.activities.WelcomeActivity;
import com.google.firebase.auth.PhoneAuthProvider;
import com.google.firebase.iid.FirebaseInstanceId;
import com.theartofdev.edmodo.cropper.CropImageActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.util.Random;

import javax.imageio.ImageIO;

/** Issue 3: sign-in, SMS code, registration and first-run screens of the chat app, as a new user meets them. */
@RunWith(RobolectricTestRunner.class)
public class AuthTest {
    /**
     * The digits typed into the phone field, without the country prefix.
     */
    private String national;
    /**
     * The full number, the country text followed by national; loginScreen sets it, and it stays
     * null until loginScreen runs.
     */
    private String phone;

    @Before
    public void setUp() throws Exception {
        TestState.reset();
        TestServers.start();
        // 1000000 plus a value below 8999999 always has seven digits, so national has ten, e.g.
        // 5551234567; a new number in each test keeps accounts on the shared backend from
        // clashing.
        national = "555" + (1000000 + new Random().nextInt(8999999));
    }

    @Test
    public void newNumberRegistersWithOtpNameLanguageAndLandsOnMain() throws Exception {
        OtpActivity otp = otpScreen();
        // getLastIssuedCode gives the code issued for the request otpScreen just made, so the
        // correct code is typed.
        type(otp, R.id.edt_otp, PhoneAuthProvider.getLastIssuedCode());
        done(otp, R.id.edt_otp);
        RegisterActivity register = open(RegisterActivity.class, started(otp, RegisterActivity.class));
        // Registration needs the language list from the server; waiting here means the picker
        // opened below is not empty.
        TestServers.waitFor(() -> !com.elnetec.ElneTecApplication.languages.isEmpty());
        assertFalse("languages never loaded: " + ShadowToast.getTextOfLatestToast(), com.elnetec.ElneTecApplication.languages.isEmpty());
        type(register, R.id.edt_first_name, "Ada");
        type(register, R.id.edt_last_name, "Lovelace");
        type(register, R.id.edt_password, "secret12");
        type(register, R.id.edt_confirm_password, "secret12");

        register.findViewById(R.id.edt_language).performClick();
        Intent pick = started(register, ChooseLanguageActivity.class);
        ChooseLanguageActivity choose = open(ChooseLanguageActivity.class, pick);
        ListView list = choose.findViewById(R.id.list_contacts);
        ListAdapter languages = list.getAdapter();
        for (int i = 0; i < languages.getCount(); i++) {
            // Items are matched by toString, so this depends on the adapter's items printing as
            // their display names.
            if ("German".equals(languages.getItem(i).toString())) {
                languages.getView(i, null, list).performClick();
            }
        }
        next(choose);
        assertEquals(Activity.RESULT_OK, shadowOf(choose).getResultCode());
        // The test passes the chooser's result intent back to the register screen itself, under
        // the same pick intent that started the chooser.
        shadowOf(register).receiveResult(pick, Activity.RESULT_OK, shadowOf(choose).getResultIntent());
        assertEquals("German", ((TextView) register.findViewById(R.id.edt_language)).getText().toString());

        register.findViewById(R.id.img_avatar).performClick();
        Intent cropIntent = started(register, CropImageActivity.class);
        CropImageActivity crop = Robolectric.buildActivity(CropImageActivity.class, cropIntent).setup().get();
        // The crop screen starts a picker on its own; that intent is answered with a blank 400x300
        // PNG written to the cache directory.
        Intent gallery = shadowOf(crop).getNextStartedActivity();
        File picture = new File(RuntimeEnvironment.getApplication().getCacheDir(), "face.png");
        ImageIO.write(new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB), "png", picture);
        shadowOf(crop).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        assertEquals(Activity.RESULT_OK, shadowOf(crop).getResultCode());
        shadowOf(register).receiveResult(cropIntent, Activity.RESULT_OK, shadowOf(crop).getResultIntent());

        next(register);
        Intent main = started(register, MainActivity2.class);
        assertTrue(main.hasExtra("from_register"));
        SessionManager session = SessionManager.getInstance(register);
        assertEquals(phone, session.getPhoneNumber());
        assertEquals("secret12", session.getPassword());
        assertFalse(session.getToken().isEmpty());
        // The German entry picked above is stored as the language code de.
        assertEquals("de", session.getLanguage());

        MainActivity2 home = open(MainActivity2.class, main);
        WelcomeActivity welcome = open(WelcomeActivity.class, started(home, WelcomeActivity.class));
        welcome.findViewById(R.id.btn_add_friend).performClick();
        // The add-friend button finishes the welcome screen.
        assertTrue(welcome.isFinishing());
    }

    @Test
    public void registeredNumberLogsInWithPassword() throws Exception {
        // registerDirectly creates the account through the backend tasks, so only the login flow
        // runs through the UI here.
        registerDirectly();
        LoginActivity login = loginScreen();
        type(login, R.id.edt_phone, national);
        done(login, R.id.edt_phone);
        LoginStep2Activity step2 = open(LoginStep2Activity.class, started(login, LoginStep2Activity.class));
        // Step 2 shows the full number, country prefix included, not just the national digits
        // typed.
        assertEquals(phone, ((TextView) step2.findViewById(R.id.tv_phone_number)).getText().toString());

        type(step2, R.id.edt_password, "wrong-pass");
        done(step2, R.id.edt_password);
        // Refusal depends on the server's answer, so toast waits for the message before comparing.
        toast("Wrong password");

        type(step2, R.id.edt_password, "secret12");
        done(step2, R.id.edt_password);
        started(step2, MainActivity2.class);
        SessionManager session = SessionManager.getInstance(step2);
        // The user id is the phone number without its plus sign; a number shown as +495551234567
        // gives 495551234567.
        assertEquals(phone.replace("+", ""), session.getUserId());
        // the sign-in token is the server's, the push token the instance's
        String pushToken = FirebaseInstanceId.getInstance().getInstanceId().getResult().getToken();
        // The device token must equal the push token that FirebaseInstanceId returns.
        assertEquals(pushToken, session.getDeviceToken());
        assertFalse(session.getToken().isEmpty());
        assertNotEquals(pushToken, session.getToken());
    }

    @Test
    public void forgottenPasswordIsResetAfterSmsCode() throws Exception {
        registerDirectly();
        LoginStep2Activity step2 = open(LoginStep2Activity.class,
                new Intent().putExtra("phone_number", phone));
        step2.findViewById(R.id.tv_forgot_password).performClick();
        Intent otpIntent = started(step2, OtpActivity.class);
        // The is_forgot_password flag makes a correct code lead to the reset screen instead of
        // registration.
        assertTrue(otpIntent.getBooleanExtra("is_forgot_password", false));
        OtpActivity otp = open(OtpActivity.class, otpIntent);
        type(otp, R.id.edt_otp, PhoneAuthProvider.getLastIssuedCode());
        done(otp, R.id.edt_otp);
        ResetPasswordActivity reset = open(ResetPasswordActivity.class, started(otp, ResetPasswordActivity.class));
        type(reset, R.id.edt_password, "newpass99");
        // The confirmation differs by one digit; the mismatch message is checked without waiting,
        // since it is shown as soon as next is clicked.
        type(reset, R.id.edt_confirm_password, "newpass9");
        next(reset);
        assertEquals(reset.getString(R.string.msg_confirm_password_does_not_match), ShadowToast.getTextOfLatestToast());

        type(reset, R.id.edt_confirm_password, "newpass99");
        next(reset);
        // The reset screen finishes only after the server confirms, so waitFor polls isFinishing.
        assertTrue("reset not confirmed", TestServers.waitFor(reset::isFinishing));
        assertEquals(Activity.RESULT_OK, shadowOf(reset).getResultCode());

        // the login screen opens and signs in with the new password; the old one is refused
        LoginStep2Activity again = open(LoginStep2Activity.class, started(reset, LoginStep2Activity.class));
        started(again, MainActivity2.class);
        type(again, R.id.edt_password, "secret12");
        done(again, R.id.edt_password);
        toast("Wrong password");
    }

    @Test
    public void wrongOrMissingInputIsRefusedWithTheAppsMessage() throws Exception {
        LoginActivity login = loginScreen();
        // Done with an empty phone field is refused at once with the required-number message.
        done(login, R.id.edt_phone);
        assertEquals(login.getString(R.string.msg_phone_required), ShadowToast.getTextOfLatestToast());

        OtpActivity otp = otpScreen();
        // A three-digit code is refused without waiting, with the message that a code is required.
        type(otp, R.id.edt_otp, "123");
        done(otp, R.id.edt_otp);
        assertEquals(otp.getString(R.string.msg_otp_required), ShadowToast.getTextOfLatestToast());

        String issued = PhoneAuthProvider.getLastIssuedCode();
        // Only the sixth digit changes, to 0, or to 1 if it was already 0; 123456 becomes 123450,
        // so the length is right but the code does not match.
        type(otp, R.id.edt_otp, issued.substring(0, 5) + (issued.charAt(5) == '0' ? '1' : '0'));
        done(otp, R.id.edt_otp);
        toast(otp.getString(R.string.msg_unknown_error));
        // null means no registration screen was started after the wrong code.
        assertNull(opened(otp, RegisterActivity.class));
    }

    @Test
    public void startPagesLeadToLogin() {
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        ViewPager pager = start.findViewById(R.id.pager);
        // The pager jumps to the last page without animation; idle then lets it create that page's
        // view.
        pager.setCurrentItem(pager.getAdapter().getCount() - 1, false);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        View button = null;
        // The pager keeps neighbouring pages as children too, so each child is checked and the one
        // whose start button is visible is used.
        for (int i = 0; i < pager.getChildCount() && button == null; i++) {
            View page = pager.getChildAt(i);
            if (page.findViewById(R.id.btn_start).getVisibility() == View.VISIBLE) {
                button = page.findViewById(R.id.btn_start);
            }
        }
        assertNotNull("no start button on the last page", button);
        button.performClick();
        started(start, LoginActivity.class);
        // Leaving the start pages clears the first-run flag.
        assertFalse(SessionManager.getInstance(start).isFirstRun());
    }

    @Test
    public void upgradeFromAnOlderVersionKeepsTheStoredPassword() {
        SessionManager session = SessionManager.getInstance(RuntimeEnvironment.getApplication());
        session.setPassword("secret12");
        session.setVersionCode(5);
        // Calling onCreate again runs the application's start-up step, which moves the stored
        // version code from 5 to 8 and must leave the password in place.
        RuntimeEnvironment.getApplication().onCreate(); // the first start after the upgrade
        assertEquals(8, session.getVersionCode());
        assertEquals("secret12", session.getPassword());
    }

    // Helpers: the login screen as the splash opens it, up to the SMS code screen.

    private LoginActivity loginScreen() {
        LoginActivity login = open(LoginActivity.class, new Intent());
        TextView country = login.findViewById(R.id.tv_country);
        // The country prefix is filled in from a server answer, so phone is built only once the
        // prefix shows.
        assertTrue("countries never loaded", TestServers.waitFor(() -> country.getText().length() > 0));
        phone = country.getText() + national;
        return login;
    }

    private OtpActivity otpScreen() {
        LoginActivity login = loginScreen();
        type(login, R.id.edt_phone, national);
        done(login, R.id.edt_phone);
        return open(OtpActivity.class, started(login, OtpActivity.class));
    }

    /** An account made by the backend tasks as the registration screen makes it (no avatar). */
    private void registerDirectly() throws Exception {
        loginScreen();
        // A one-element array lets the anonymous callback and the lambdas share the result: a
        // String access key, a Contact, or the exception when a task fails.
        Object[] key = new Object[1];
        com.elnetec.callback.TaskCallback<Object> keep = new com.elnetec.callback.TaskCallback<Object>() {
            public void onTaskStarted(com.elnetec.tasks.ApiTask task) { }
            public void onTaskCompleted(com.elnetec.tasks.ApiTask task, Object result) { key[0] = result; }
            public void onTaskFailed(com.elnetec.tasks.ApiTask task, Exception e) { key[0] = e; }
        };
        android.content.Context app = RuntimeEnvironment.getApplication();
        // The access key from this task is passed to RegisterTask, so the second task is started
        // only after the first has answered.
        new com.elnetec.tasks.AccessKeyTask(app, keep).execute(phone, "", "false");
        // If the task fails, key holds an exception rather than a String, so the wait runs for its
        // full ten seconds and the assertion fails.
        assertTrue(TestServers.waitFor(() -> key[0] instanceof String));
        String accessKey = (String) key[0];
        // Cleared so that the next wait cannot be met by the old access key.
        key[0] = null;
        new com.elnetec.task.RegisterTask(app, keep).execute(null, phone, "Alan", "Turing", "secret12", "en", "",
                accessKey, "");
        assertTrue(TestServers.waitFor(() -> key[0] instanceof com.elnetec.model.Contact));
    }

    private static <T extends Activity> T open(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static Intent started(Activity from, Class<?> target) {
        Intent[] found = new Intent[1];
        // The assignment inside the lambda keeps the matching intent so that the assertion and the
        // caller can use it.
        TestServers.waitFor(() -> (found[0] = opened(from, target)) != null);
        assertNotNull(target.getSimpleName() + " never opened; last message: " + ShadowToast.getTextOfLatestToast(), found[0]);
        return found[0];
    }

    /** The intent of the first screen of that class started since the last look, or null. */
    private static Intent opened(Activity from, Class<?> target) {
        // getNextStartedActivity removes each intent it returns, so intents for other classes met
        // on the way are dropped and a later call sees only newer ones.
        for (Intent i; (i = shadowOf(from).getNextStartedActivity()) != null; ) {
            if (i.getComponent() != null && i.getComponent().getClassName().equals(target.getName())) {
                return i;
            }
        }
        return null;
    }

    private static void toast(String expected) {
        TestServers.waitFor(() -> expected.equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(expected, ShadowToast.getTextOfLatestToast());
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private static void done(Activity activity, int id) {
        ((EditText) activity.findViewById(id)).onEditorAction(EditorInfo.IME_ACTION_DONE);
    }

    /** The toolbar's right-hand action (Next / Done). */
    private static void next(Activity activity) throws Exception {
        // nextButton is a private field of BaseActivity, so it is read by reflection from the
        // given screen.
        Field button = BaseActivity.class.getDeclaredField("nextButton");
        button.setAccessible(true);
        ((View) button.get(activity)).performClick();
    }
}
