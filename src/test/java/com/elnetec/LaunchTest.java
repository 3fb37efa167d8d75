/*
 * Checks where each of the two launcher splash screens sends a user on a fresh install. With no
 * stored session, the chat splash must start the login screen once its delay has passed. The
 * calling splash must start the guide pages at once, and the end button on the last guide page
 * must start registration. TestState.reset runs before each test, so no session or singleton from
 * an earlier test leaks in.
 */
package com.elnetec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.LinearLayout;

import com.elnetec.view.ScrollLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/** Both launcher entries, as a first start reaches them. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Before
    public void freshInstall() throws Exception {
        TestState.reset();
    }

    @Test
    public void chatSplashWithoutSessionOpensLogin() {
        com.elnetec.ui.activities.SplashActivity splash =
                Robolectric.buildActivity(com.elnetec.ui.activities.SplashActivity.class).setup().get();
        // The chat splash starts its next screen only after posted work has run, so fake time is
        // advanced before the started intent is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertNotNull("the splash opened nothing", next);
        assertEquals(com.elnetec.ui.activities.LoginActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void callingSplashFirstStartOpensGuideWhoseLastPageLeadsToRegistration() {
        com.elnetec.activity.SplashActivity splash =
                Robolectric.buildActivity(com.elnetec.activity.SplashActivity.class).setup().get();
        // There is no idling here: the calling splash has already started the guide by the end of
        // setup.
        Intent guide = shadowOf(splash).getNextStartedActivity();
        assertNotNull("the splash opened nothing", guide);
        assertEquals(com.elnetec.activity.GuidesActivity.class.getName(), guide.getComponent().getClassName());

        com.elnetec.activity.GuidesActivity guides =
                Robolectric.buildActivity(com.elnetec.activity.GuidesActivity.class, guide).setup().get();
        ScrollLayout pages = guides.findViewById(R.id.scrollLayout);
        LinearLayout dots = guides.findViewById(R.id.layPoint);
        // The dot index matches the page index, so the last page is the child count minus one;
        // with 3 pages the click goes to dot 2.
        dots.getChildAt(pages.getChildCount() - 1).performClick();
        // Two seconds of fake time let the page change finish before getCurScreen is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(pages.getChildCount() - 1, pages.getCurScreen());

        guides.findViewById(R.id.btn_user_guides_end).performClick();
        Intent next = shadowOf(guides).getNextStartedActivity();
        assertNotNull("the guide led nowhere", next);
        assertEquals(com.elnetec.activity.RegisterActivity.class.getName(), next.getComponent().getClassName());
    }
}
