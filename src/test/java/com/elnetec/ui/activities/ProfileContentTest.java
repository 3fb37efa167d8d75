/*
 * Robolectric tests drive the profile editor, password change, subscription, content list screens,
 * notification invite dialog and in-app browser against the local test servers started before each
 * test. Each test signs up a user through ChatUsers, builds the screen with Robolectric, and then
 * either idles the main looper or waits through TestServers.waitFor before asserting on views,
 * toasts or SessionManager values. The XMPP client singleton is disconnected after every test.
 * toastAfterTask clears earlier toasts first, so an assertion only sees a toast raised by the
 * background work just started.
 */
package com.elnetec.ui.activities;

import com.elnetec.TestState;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.elnetec.R;
import com.elnetec.TestServers;
import com.elnetec.main.ChatUsers;
import com.elnetec.model.Contact;
import com.elnetec.session.SessionManager;
import com.elnetec.xmpp.XmppClient;
import com.theartofdev.edmodo.cropper.CropImageActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

/** Issue 9: profile, password, subscription, the content screens and the in-app browser. */
@RunWith(RobolectricTestRunner.class)
public class ProfileContentTest {

    @Before
    public void setUp() throws Exception {
        // Reset shared state before starting the servers, so every test begins from the same
        // stored session and data.
        TestState.reset();
        TestServers.start();
    }

    @After
    public void tearDown() {
        // XmppClient is a per-application singleton, so its connection is closed here or the next
        // test would start already connected.
        XmppClient.getInstance(RuntimeEnvironment.getApplication()).disconnect();
    }

    private static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    private static String toastAfterTask() {
        // Clearing first matters: a toast left from an earlier step would end the wait at once and
        // return the wrong text.
        ShadowToast.reset();
        TestServers.waitFor(() -> ShadowToast.getLatestToast() != null);
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void profileEditSavesNewNameShownOnMainScreen() throws Exception {
        ChatUsers.signUp("Old");
        EditProfileActivity edit = Robolectric.buildActivity(EditProfileActivity.class).setup().get();
        // Runs the work that setup posted to the main thread, such as filling the form with the
        // signed-up user's data.
        shadowOf(Looper.getMainLooper()).idle();
        edit.findViewById(R.id.img_avatar).performClick();
        // Tapping the avatar starts the cropper rather than returning an image, so the test plays
        // both sides of that exchange.
        Intent cropIntent = shadowOf(edit).getNextStartedActivity();
        assertEquals(CropImageActivity.class.getName(), cropIntent.getComponent().getClassName());
        CropImageActivity crop = Robolectric.buildActivity(CropImageActivity.class, cropIntent).setup().get();
        File picture = new File(RuntimeEnvironment.getApplication().getCacheDir(), "me.png");
        // A real 200 by 200 PNG in the cache dir gives the cropper an image file it can open.
        ImageIO.write(new BufferedImage(200, 200, BufferedImage.TYPE_INT_RGB), "png", picture);
        // Answers the picker the cropper started with the file's URI, then hands the cropper's own
        // result back to the edit screen.
        shadowOf(crop).receiveResult(shadowOf(crop).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(picture)));
        shadowOf(edit).receiveResult(cropIntent, Activity.RESULT_OK, shadowOf(crop).getResultIntent());

        type(edit, R.id.edt_first_name, "Grace");
        type(edit, R.id.edt_last_name, "Hopper");
        edit.nextButton.performClick();
        // Saving runs as background work, so the success toast is awaited rather than read at
        // once.
        assertEquals(edit.getString(R.string.msg_profile_updated), toastAfterTask());

        MainActivity2 main = Robolectric.buildActivity(MainActivity2.class).setup().get();
        // The main screen shows the name on its title only after this tab is chosen, which proves
        // the saved name was stored locally.
        main.findViewById(R.id.tab_dotweet).performClick();
        assertEquals("Grace Hopper", main.titleView.getText().toString());
    }

    @Test
    public void passwordChangeNeedsTheCurrentPassword() {
        ChatUsers.signUp("Pat");
        ChangePasswordActivity screen = Robolectric.buildActivity(ChangePasswordActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        type(screen, R.id.edt_old_password, "not-mine");
        type(screen, R.id.edt_new_password, "newpass1");
        type(screen, R.id.edt_confirm_password, "newpass1");
        screen.findViewById(R.id.btn_submit).performClick();
        assertEquals("The current password is wrong", toastAfterTask());
        // After a rejected change, the stored password must still be the sign-up one.
        assertEquals(ChatUsers.PASSWORD, SessionManager.getInstance(screen).getPassword());

        type(screen, R.id.edt_old_password, ChatUsers.PASSWORD);
        type(screen, R.id.edt_new_password, "newpass1");
        type(screen, R.id.edt_confirm_password, "newpass1");
        screen.findViewById(R.id.btn_submit).performClick();
        assertEquals(screen.getString(R.string.msg_password_changed), toastAfterTask());
        assertEquals("newpass1", SessionManager.getInstance(screen).getPassword());
    }

    @Test
    public void subscriptionShowsThePlanAndStaysUnpaid() {
        ChatUsers.signUp("Sub");
        SubscriptionActivity screen = Robolectric.buildActivity(SubscriptionActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // The expected text is the plan message with its {0} placeholder emptied, so the screen
        // must show no price in it.
        assertEquals(screen.getString(R.string.subscription_msg11).replace("{0}", ""),
                ((TextView) screen.findViewById(R.id.tvPaymentPrice)).getText().toString());
        screen.findViewById(R.id.btnStartTrial).performClick();
        // Neither starting the trial nor pressing back may finish the screen or change the stored
        // subscription state.
        screen.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(screen.isFinishing());
        assertEquals(0, SessionManager.getInstance(screen).getSubscriptionState());
    }

    /**
     * Opens a list screen and returns its item count as soon as the adapter holds at least one
     * item.
     */
    private static int itemsShown(Class<? extends Activity> type) {
        Activity screen = Robolectric.buildActivity(type).setup().get();
        RecyclerView list = screen.findViewById(R.id.recyclerView);
        TestServers.waitFor(() -> list.getAdapter().getItemCount() > 0);
        return list.getAdapter().getItemCount();
    }

    @Test
    public void contentScreensOpenWithTheirItems() {
        Contact founder = ChatUsers.signUp("Fay");
        // Each list screen must show its expected count: 3 news items, 2 zones and 4 products.
        assertEquals(3, itemsShown(LatestNewsActivity.class));
        assertEquals(2, itemsShown(NoGoZoneActivity.class));
        assertEquals(4, itemsShown(PersonalCareProductsActivity.class));
        for (Class<? extends Activity> type : java.util.Arrays.asList(AboutActivity.class,
                AppExchangeActivity.class, SupportActivity.class)) {
            Activity screen = Robolectric.buildActivity(type).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
            // These screens have no list; each must have a frame_main holding at least one child
            // view.
            assertNotNull(type.getSimpleName(), screen.findViewById(R.id.frame_main));
            assertTrue(type.getSimpleName(), ((android.view.ViewGroup) screen.findViewById(R.id.frame_main)).getChildCount() > 0);
        }
        // An invite of this type, naming the signed-up user, must open a dialog whose message
        // contains that user's full name.
        Intent invite = new Intent(RuntimeEnvironment.getApplication(), NotificationActivity.class)
                .putExtra("type", NotificationActivity.InviteType.INVITE_GROUP_NONE_PREMIUM)
                .putExtra("user", founder);
        Robolectric.buildActivity(NotificationActivity.class, invite).setup();
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertTrue(message.getText().toString().contains(founder.getFirstName() + " " + founder.getLastName()));
    }

    @Test
    public void browserOpensALocalPage() {
        // The page is served by the local backend over loopback, so the WebView load needs no
        // outside network.
        String page = "http://127.0.0.1:" + TestServers.BACKEND_PORT + "/";
        Intent open = new Intent(RuntimeEnvironment.getApplication(), BrowserActivity.class)
                .putExtra("title", "Help").putExtra("url", page);
        BrowserActivity browser = Robolectric.buildActivity(BrowserActivity.class, open).setup().get();
        assertEquals("Help", browser.titleView.getText().toString());
        // The shadow records the last URL given to the WebView, showing that the intent's url
        // extra was loaded unchanged.
        assertEquals(page, shadowOf(browser.webView).getLastLoadedUrl());
    }

    @Test
    public void profileEditAfterRecreationChecksTheShownForm() {
        ChatUsers.signUp("Rot");
        org.robolectric.android.controller.ActivityController<EditProfileActivity> controller =
                Robolectric.buildActivity(EditProfileActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        // Recreating rebuilds the activity as a configuration change would; controller.get then
        // returns the new instance.
        controller.recreate();
        EditProfileActivity edit = controller.get();
        shadowOf(Looper.getMainLooper()).idle();
        type(edit, R.id.edt_first_name, "Grace");
        type(edit, R.id.edt_last_name, "");
        ShadowToast.reset();
        edit.nextButton.performClick();
        // The toast is read without waiting because a missing last name must be caught on the
        // click itself, before any background save.
        assertEquals(edit.getString(R.string.msg_last_name_required), ShadowToast.getTextOfLatestToast());
    }
}
