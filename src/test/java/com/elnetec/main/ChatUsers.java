/*
 * Test helper that creates accounts through the app's own tasks and reads rows of the chat message
 * list. register first runs AccessKeyTask, then passes the key it returns to RegisterTask. signUp
 * builds on register: it also saves the contact in ContactStore and fills SessionManager, so the
 * app treats that user as the one signed in on this device. Every task goes through run, which
 * blocks until the task's callback answers and turns a failure into an AssertionError. row and
 * rowText expect the list's adapter to be BaseChatActivity.MessageAdapter.
 */
package com.elnetec.main;

import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.elnetec.TestServers;
import com.elnetec.callback.TaskCallback;
import com.elnetec.db.dao.ContactStore;
import com.elnetec.model.ChatMessage;
import com.elnetec.model.Contact;
import com.elnetec.session.SessionManager;
import com.elnetec.task.RegisterTask;
import com.elnetec.tasks.AccessKeyTask;
import com.elnetec.tasks.ApiTask;
import com.elnetec.ui.activities.BaseChatActivity;

import org.robolectric.RuntimeEnvironment;

import java.util.Random;
import java.util.function.Consumer;
import java.util.concurrent.atomic.AtomicReference;

/** Signs a new user up through the app's tasks and keeps the session as RegisterActivity does. */
public final class ChatUsers {
    /**
     * Every account made here gets this password. signUp also stores it in the session, and
     * GroupChatTest uses it for the matching XMPP accounts.
     */
    public static final String PASSWORD = "secret77";

    private ChatUsers() {
    }

    /** A new account on the backend (as if made on another phone): the user, with its token. */
    public static Contact register(String firstName) {
        // nextInt(8999999) gives 0 to 8999998, so the suffix runs from 1000000 to 9999998 and
        // always has seven digits, for example +15551000000.
        return register(firstName, "+1555" + (1000000 + new Random().nextInt(8999999)));
    }

    /** A new account on the backend with the given number, as if made on another phone. */
    public static Contact register(String firstName, String phone) {
        Context app = RuntimeEnvironment.getApplication();
        // The access key is cast to String and becomes the eighth argument of RegisterTask below.
        // If either task fails, run throws before the next step.
        String key = (String) run(cb -> new AccessKeyTask(app, cb).execute(phone, "", "false"));
        Contact user = (Contact) run(cb -> new RegisterTask(app, cb).execute(null, phone, firstName, "Test",
                PASSWORD, "en", "", key, ""));
        // The phone is set on the returned contact because signUp, and FeedTest.signIn, read it
        // back from there.
        user.setPhone(phone);
        return user;
    }

    /** A new account signed in on this phone: stored and kept in the session as RegisterActivity does. */
    public static Contact signUp(String firstName) {
        Context app = RuntimeEnvironment.getApplication();
        Contact user = register(firstName);
        String phone = user.getPhone();
        // The contact is stored before the session is filled, so the session's ids refer to a
        // stored contact.
        ContactStore.getInstance(app).save(user);
        SessionManager session = SessionManager.getInstance(app);
        session.setUserId(user.getUserId());
        // The session's user name is set to the user id, not to firstName.
        session.setUserName(user.getUserId());
        session.setContactId(user.getContactId());
        session.setToken(user.getToken());
        session.setPhoneNumber(phone);
        // The logged-in flag and the password are set only here; FeedTest.signIn switches users
        // without touching them.
        session.setLoggedIn(true);
        session.setPassword(PASSWORD);
        return user;
    }

    /** The row that the chat screen's message list draws for the message, bound as on screen. */
    public static View row(RecyclerView list, ChatMessage message) {
        // The cast fails with ClassCastException if the list is not a chat screen's message list.
        BaseChatActivity.MessageAdapter adapter = (BaseChatActivity.MessageAdapter) list.getAdapter();
        // View type 0 is passed for every message, so the row is always built from that type's
        // layout and then bound at the message's own position.
        RecyclerView.ViewHolder holder = adapter.createViewHolder(list, 0);
        adapter.bindViewHolder(holder, adapter.getPosition(message));
        return holder.itemView;
    }

    /**
     * Returns the text of the row's first child. The row must be a ViewGroup whose child 0 is a
     * TextView; GroupChatTest splits this text on newlines to read a notice's first line.
     */
    public static String rowText(RecyclerView list, ChatMessage message) {
        return ((TextView) ((ViewGroup) row(list, message)).getChildAt(0)).getText().toString();
    }

    /** Starts a task with the given callback and waits for its result. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static Object run(Consumer<TaskCallback> start) {
        // The callback can arrive on another thread, so the result goes through an
        // AtomicReference. A null value means no answer yet, so a task that completes with a null
        // result makes the wait below fail.
        AtomicReference<Object> out = new AtomicReference<>();
        start.accept(new TaskCallback() {
            public void onTaskStarted(ApiTask t) { }
            public void onTaskCompleted(ApiTask t, Object result) { out.set(result); }
            // A failure is stored as the exception itself and turned into an AssertionError after
            // the wait.
            public void onTaskFailed(ApiTask t, Exception e) { out.set(e); }
        });
        // If TestServers.waitFor reports that no answer came, the test fails here instead of
        // returning null.
        assertTrue(TestServers.waitFor(() -> out.get() != null));
        if (out.get() instanceof Exception) {
            throw new AssertionError(out.get());
        }
        return out.get();
    }
}
