/*
 * Runs the signed-in main screen. A sliding drawer menu chooses which fragment fills the main
 * frame. A header shows the user's avatar, name, country, language and profile completion, and a
 * double-press guard controls leaving with back. onCreate starts the upload and XMPP services,
 * registers four local broadcast receivers, picks the first fragment or opens a chat named in the
 * launching intent, then loads the user's own contact. Menu taps only record selectedItem, and
 * onDrawerClosed applies it later, so fragments are swapped after the drawer has closed.
 * Connection changes, errors and progress are passed on to whichever BaseTabFragment sits in the
 * main frame, and logout, roster and language task results return through the TaskCallback
 * methods.
 */
package com.elnetec.ui.activities;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elnetec.BootReceiver;
import com.elnetec.ElneTecApplication;
import com.elnetec.R;
import com.elnetec.UploadTweetService;
import com.elnetec.XMPPService;
import com.elnetec.callback.TaskCallback;
import com.elnetec.api.request.ContactSyncParams;
import com.elnetec.service.call.CallManager;
import com.elnetec.db.dao.ChatDao;
import com.elnetec.db.dao.ContactStore;
import com.elnetec.db.dao.GroupChatDao;
import com.elnetec.db.dao.RoomDao;
import com.elnetec.model.ChatRoom;
import com.elnetec.model.Contact;
import com.elnetec.model.MenuItem2;
import com.elnetec.quickblox.activities.CallActivity;
import com.elnetec.screens.adapters.MenuAdapter;
import com.elnetec.screens.fragments.AboutFragment;
import com.elnetec.screens.fragments.AppExchangeFragment;
import com.elnetec.screens.fragments.BaseTabFragment;
import com.elnetec.screens.fragments.ChatFragment;
import com.elnetec.screens.fragments.CloudFragment;
import com.elnetec.screens.fragments.ContactsFragment;
import com.elnetec.screens.fragments.ContentFragment;
import com.elnetec.screens.fragments.GroupChatFragment;
import com.elnetec.screens.fragments.InviteFragment;
import com.elnetec.screens.fragments.SettingsFragment;
import com.elnetec.screens.fragments.SupportFragment;
import com.elnetec.screens.fragments.dotweet.DoTweetFragment;
import com.elnetec.session.SessionManager;
import com.elnetec.tasks.ApiTask;
import com.elnetec.task.LogoutTask;
import com.elnetec.task.LanguageLoaderTask;
import com.elnetec.task.RosterLoadTask;
import com.elnetec.task.SyncTask;
import com.elnetec.ui.view.BottomActionMenu;
import com.elnetec.ui.view.widget.AvatarBackgroundTransformation;
import com.elnetec.ui.view.widget.AvatarTransformation;
import com.elnetec.utils.ImageLoader;
import com.elnetec.utils.JidUtils;
import com.squareup.picasso.RequestCreator;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class MainActivity extends BaseActivity implements
        MenuAdapter.MenuListener, DrawerLayout.DrawerListener, TaskCallback {

    private DrawerLayout drawerLayout;
    private ListView listMenu;
    private MenuAdapter menuAdapter;
    private BottomActionMenu bottomActionMenu;
    private ImageView avatarImage, avatarBackgroundImage;
    private TextView usernameView, countryLanguageView, profilePercentView;
    private View profilePercentLayout;
    private View slideMenuLayout;
    private View mainLayout;
    /**
     * Started on the first back press; its only effect is clearing backPressedOnce when it
     * finishes three seconds later.
     */
    private CountDownTimer backExitTimer;
    /**
     * True during the three-second window after a first back press; a second press inside that
     * window is handed to the base class.
     */
    private boolean backPressedOnce = false;
    /**
     * Menu entry waiting to be applied when the drawer closes; onDrawerClosed always resets it to
     * null, so closing the drawer without picking an entry swaps nothing.
     */
    private MenuItem2 selectedItem;

    /**
     * Refreshes the header whenever the user-info-changed action is broadcast, including the
     * broadcast this activity sends itself after loading its own contact. Any exception thrown
     * while updating is swallowed.
     */
    private BroadcastReceiver userInfoReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                updateUserInfo(ElneTecApplication.getOwnContact(context));
            } catch (Exception ex) {

            }
        }
    };

    /**
     * Reacts only to received-message broadcasts whose type extra is 6; a missing type reads as 0
     * and is ignored. A room extra marks a group message and a user_id extra a one-to-one message.
     * Badge and list are refreshed only when the matching list fragment is the one shown in the
     * main frame; otherwise the badges are recounted the next time the drawer opens.
     */
    private BroadcastReceiver messageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int type = intent.getIntExtra("type", 0);
            if (type == 6) {
                if (intent.hasExtra("room")) {
                    //group message
                    Fragment currentFragment = getSupportFragmentManager().findFragmentById(R.id.frame_main);
                    // The unread count is taken for the username JidUtils derives from the own JID
                    // and written to the badge at adapter position 2; the one-to-one branch below
                    // does the same with ChatDao and position 1.
                    if (currentFragment != null && currentFragment instanceof GroupChatFragment) {
                        // refresh unread count
                        int count = GroupChatDao.getInstance(context).getUnreadCount(JidUtils.getUsername(ElneTecApplication.getOwnContact(context).getJid()));
                        MenuItem2 groupChatMenu = menuAdapter.getItem(2);
                        groupChatMenu.setBadgeCount(count);
                        menuAdapter.notifyDataSetChanged();

                        GroupChatFragment fragment = (GroupChatFragment) currentFragment;
                        fragment.reloadData();
                    }
                } else if (intent.hasExtra("user_id")) {
                    Fragment currentFragment = getSupportFragmentManager().findFragmentById(R.id.frame_main);
                    if (currentFragment != null && currentFragment instanceof ChatFragment) {
                        // refresh unread count
                        int count = ChatDao.getInstance(context).getUnreadCount(JidUtils.getUsername(ElneTecApplication.getOwnContact(context).getJid()));
                        MenuItem2 chatMenu = menuAdapter.getItem(1);
                        chatMenu.setBadgeCount(count);
                        menuAdapter.notifyDataSetChanged();

                        ChatFragment fragment = (ChatFragment) currentFragment;
                        fragment.reloadData();
                    }
                }
            }
        }
    };

    /**
     * The user_id extra is cut at the first '@', so "user1@host/res" becomes "user1"; a value
     * without '@' is used as is. If that user's chat is already the active one (compared ignoring
     * case) nothing happens; otherwise the opened-chat action is broadcast before ChatActivity
     * starts with the bare user name.
     */
    private BroadcastReceiver notificationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String user = intent.getStringExtra("user_id");
            String[] arr = user.split("@");
            if (arr.length > 1) {
                user = arr[0];
            }
            if (ElneTecApplication.activeChatUser != null && ElneTecApplication.activeChatUser.equalsIgnoreCase(user)) {
                // current opened chat
                return;
            }
            LocalBroadcastManager.getInstance(MainActivity.this).sendBroadcast(new Intent("com.elnetec.ACTION_OPENED_CHAT"));

            Intent openChatIntent = new Intent(MainActivity.this, ChatActivity.class);
            openChatIntent.putExtra("user", user);
            startActivity(openChatIntent);
        }
    };

    /**
     * Sets the badge at adapter position 4 to the size of ElneTecApplication.requestIds whenever
     * the roster-changed action arrives.
     */
    private BroadcastReceiver rosterReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // refresh badge count
            MenuItem2 chatMenu = menuAdapter.getItem(4);
            chatMenu.setBadgeCount(ElneTecApplication.requestIds.size());
            menuAdapter.notifyDataSetChanged();
        }
    };

    @Override
    public int getLayoutId() {
        return R.layout.activity_main;
    }

    public void onAddFriend(View view) {
        startActivity(new Intent(this, AddFriendActivity.class));
    }

    @Override
    protected void onSessionRestored() {
        // Writes the session state it just read back through saveState before the base class
        // continues restoring.
        SessionManager.getInstance(this).saveState(SessionManager.getInstance(this).getState());
        super.onSessionRestored();
    }

    /**
     * Fills the drawer header from a contact; the contact must be non-null, since its fields are
     * read without checks.
     */
    private void updateUserInfo(Contact user) {
        // Defaults are set first so that a contact without an avatar shows them instead of any
        // earlier image.
        avatarBackgroundImage.setImageResource(R.mipmap.ic_blank);
        avatarImage.setImageResource(R.mipmap.default_avatar2);

        if (!TextUtils.isEmpty(user.getAvatar())) {
            // The same avatar URL is loaded twice: through AvatarBackgroundTransformation into the
            // header background, and through AvatarTransformation, with the default avatar as
            // placeholder and error image, into the avatar view. Both transformations are keyed by
            // the username.
            RequestCreator request = ImageLoader.with(this)
                    .load(user.getAvatar());
            request.transform(new AvatarBackgroundTransformation(this, JidUtils.getUsername(user.getJid())));
            request.into(avatarBackgroundImage);

            request = ImageLoader.with(this)
                    .load(user.getAvatar());
            request.placeholder(R.mipmap.default_avatar2);
            request.error(R.mipmap.default_avatar2);
            request.transform(new AvatarTransformation(this, JidUtils.getUsername(user.getJid())));
            request.into(avatarImage);
        }

        // First and last name are joined by a space. The second line is the country plus, when
        // set, a comma and the language; for example country "Spain" and language "es" give
        // "Spain,es".
        usernameView.setText(user.getFirstName() + " " + user.getLastName());
        countryLanguageView.setText(user.getCountry());
        if (!TextUtils.isEmpty(user.getLanguage())) {
            countryLanguageView.append("," + user.getLanguage());
        }

        // At exactly 100 the completion hint is made INVISIBLE, which keeps its space in the
        // layout; any other value fills {0} in the string template, so 75 is shown as "75%".
        int percent = user.getProfileCompletion();
        if (percent == 100) {
            profilePercentLayout.setVisibility(View.INVISIBLE);
        } else {
            profilePercentLayout.setVisibility(View.VISIBLE);
            profilePercentView.setText(getString(R.string.txt_profile_percent_complete).replace("{0}", String.valueOf(percent) + "%"));
        }
    }

    @Override
    public void onDisconnected() {
        // Forwards the disconnect to a BaseTabFragment in the main frame; unlike onConnected and
        // onReconnected, no sync is started.
        super.onDisconnected();
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.frame_main);
        if (fragment != null) {
            if (fragment instanceof BaseTabFragment) {
                ((BaseTabFragment) fragment).onDisconnected();
            }
        }
    }

    @Override
    public void onConnected() {
        super.onConnected();
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.frame_main);
        if (fragment != null) {
            if (fragment instanceof BaseTabFragment) {
                ((BaseTabFragment) fragment).onConnected();
            }
        }

        // Every connect starts a SyncTask with this activity as callback; the task callbacks below
        // have no SyncTask branch, so nothing here reacts to its result.
        new SyncTask(this, this).execute();
    }

    @Override
    public void onReconnected() {
        super.onReconnected();
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.frame_main);
        if (fragment != null) {
            if (fragment instanceof BaseTabFragment) {
                ((BaseTabFragment) fragment).onReconnected();
            }
        }

        // A reconnect triggers the same sync as a first connect.
        new SyncTask(this, this).execute();
    }

    public void hideBottomMenu() {
        // GONE, so the bottom menu takes no layout space; onFragmentChanged calls this before
        // every fragment swap.
        bottomActionMenu.setVisibility(View.GONE);
    }

    /**
     * Assigns menuAdapter, drawerLayout and every header view, so it must run before restoreState
     * and before anything reads them; onCreate calls it first.
     */
    public void initViews() {
        // init menu button
        setLeftButton(R.mipmap.ic_back_arrow, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideKeyboard();

                drawerLayout.openDrawer(slideMenuLayout);
            }
        });

        listMenu = findViewById(R.id.list_menu);
        drawerLayout = findViewById(R.id.layout_sliding);
        // With this activity as drawer listener, onDrawerSlide shifts the main layout with the
        // drawer, onDrawerOpened recounts badges and onDrawerClosed applies the chosen entry.
        drawerLayout.setDrawerElevation(0);
        drawerLayout.addDrawerListener(this);

        // Adapter positions used elsewhere: 0 is the default selection, 1 carries the chat unread
        // badge, 2 the group-chat badge and 4 the requestIds count.
        menuAdapter = new MenuAdapter(this, MenuItem2.items, this);
        listMenu.setAdapter(menuAdapter);

        avatarImage = findViewById(R.id.img_avatar);
        avatarBackgroundImage = findViewById(R.id.img_avatar_background);
        usernameView = findViewById(R.id.tv_username);
        countryLanguageView = findViewById(R.id.tv_user_country_language);
        profilePercentView = findViewById(R.id.tv_profile_percent_complete);
        profilePercentLayout = findViewById(R.id.layout_profile_percent_complete);
        slideMenuLayout = findViewById(R.id.layout_slide_menu);
        mainLayout = findViewById(R.id.layout_main);

        View userInfoLayout = findViewById(R.id.layout_user_info);

        findViewById(R.id.menu_logout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmLogout();
            }
        });

        // The header is filled only when an own contact already exists; otherwise it waits for the
        // RosterLoadTask result or a user-info broadcast.
        if (ElneTecApplication.getOwnContact(MainActivity.this) != null) {
            updateUserInfo(ElneTecApplication.getOwnContact(this));
        }

        bottomActionMenu = findViewById(R.id.bottom_action_menu);

        // enable boot
        ComponentName receiver = new ComponentName(getApplication(), BootReceiver.class);
        PackageManager pm = getPackageManager();
        pm.setComponentEnabledSetting(receiver,
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                PackageManager.DONT_KILL_APP);

        // Language names load only while the shared languageNames map is empty, so later
        // activities in the same process reuse it; the result is merged in onTaskCompleted.
        if (ElneTecApplication.getOwnContact(this) != null && ElneTecApplication.languageNames.size() == 0) {
            // load default settings
            new LanguageLoaderTask(this, this).execute(ElneTecApplication.getOwnContact(this).getUserId());
        }

        // A user without an avatar is sent to EditProfileActivity on top of this screen every time
        // initViews runs.
        if (ElneTecApplication.getOwnContact(this) != null && TextUtils.isEmpty(ElneTecApplication.getOwnContact(this).getAvatar())) {
            // update user info
            startActivity(new Intent(this, EditProfileActivity.class));
        }
    }

    /**
     * Only Yes starts LogoutTask with the session token, and Cancel just dismisses the dialog. The
     * task reports through the callbacks below, which sign out whether the call succeeds or fails.
     */
    public void confirmLogout() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.msg_logout_confirm);
        builder.setPositiveButton(R.string.txt_yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // logout
                new LogoutTask(MainActivity.this, MainActivity.this).execute(SessionManager.getInstance(MainActivity.this).getToken());
            }
        });

        builder.setNegativeButton(R.string.txt_cancel, null);

        builder.create().show();
    }

    public void selectDefaultMenu() {
        // Queues adapter position 1 and applies it at once by calling onDrawerClosed directly,
        // without the drawer opening.
        selectedItem = menuAdapter.getItem(1);
        onDrawerClosed(null);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

    }

    @Override
    public void showError(Exception error) {
        // This and the next three callbacks run the base behaviour, then pass the same event to
        // the main-frame fragment if it is a BaseTabFragment.
        super.showError(error);

        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.frame_main);
        if (fragment != null) {
            if (fragment instanceof BaseTabFragment) {
                ((BaseTabFragment) fragment).showError(error);
            }
        }
    }

    @Override
    public void showNotice(Exception error) {
        super.showNotice(error);

        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.frame_main);
        if (fragment != null) {
            if (fragment instanceof BaseTabFragment) {
                ((BaseTabFragment) fragment).showNotice(error);
            }
        }
    }

    @Override
    public void showFailure(Exception error) {
        super.showFailure(error);

        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.frame_main);
        if (fragment != null) {
            if (fragment instanceof BaseTabFragment) {
                ((BaseTabFragment) fragment).showFailure(error);
            }
        }
    }

    @Override
    public void onProgress(int progress) {
        super.onProgress(progress);

        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.frame_main);
        if (fragment != null) {
            if (fragment instanceof BaseTabFragment) {
                ((BaseTabFragment) fragment).onProgress(progress);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent service = new Intent(this, UploadTweetService.class);
        startService(service);

        // All four receivers go through the local broadcast manager, so they only hear broadcasts
        // sent inside this app process; onDestroy unregisters each one.
        LocalBroadcastManager.getInstance(this).registerReceiver(userInfoReceiver, new IntentFilter("com.elnetec.ACTION_USER_INFO_CHANGED"));
        LocalBroadcastManager.getInstance(this).registerReceiver(messageReceiver, new IntentFilter("com.elnetec.ACTION_RECEIVED_MESSAGE"));
        LocalBroadcastManager.getInstance(this).registerReceiver(notificationReceiver, new IntentFilter("com.elnetec.ACTION_MESSAGE_NOTIFICATION"));
        LocalBroadcastManager.getInstance(this).registerReceiver(rosterReceiver, new IntentFilter("com.elnetec.ACTION_ROSTER_CHANGED"));
        Intent intent = new Intent(MainActivity.this, XMPPService.class);
        startService(intent);

        // initViews must precede restoreState and the selection below, both of which use views and
        // menuAdapter created there.
        initViews();
        restoreState();

        // Position 0 is the starting choice. A user extra opens that chat on top and keeps
        // position 0. A room extra opens the group chat if the room is stored and selects position
        // 1. Without either extra, any run after the first selects position 1.
        selectedItem = menuAdapter.getItem(0);
        if (getIntent().hasExtra("user")) {
            // open chat
            openChat(getIntent().getStringExtra("user"));
            getIntent().putExtra("user", (String) null);
        } else if (getIntent().hasExtra("room")) {
            // open group chat
            String roomId = getIntent().getStringExtra("room");
            ChatRoom room = RoomDao.getInstance(this).findRoom(roomId);
            // An unknown room id opens nothing, but position 1 is still selected.
            if (room != null) {
                openGroupChat(room);
            }

            selectedItem = menuAdapter.getItem(1);
            getIntent().putExtra("room", (String) null);
        } else {
            if (!SessionManager.getInstance(this).isFirstRun()) {
                selectedItem = menuAdapter.getItem(1);
            }
        }
        // Calling onDrawerClosed directly applies selectedItem now, so the first fragment appears
        // without drawer interaction; RosterLoadTask then requests only currentUserId's contact,
        // handled in onTaskCompleted.
        onDrawerClosed(listMenu);

        // load contact
        new RosterLoadTask(this, this)
                .execute(new ContactSyncParams(SessionManager.getInstance(this).getToken(), Arrays.asList(new String[]{currentUserId})));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Removes every receiver registered in onCreate; the account cache is then cleared,
        // XMPPService stopped, and a running back-exit timer cancelled so its onFinish does not
        // fire later.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(userInfoReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(messageReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(notificationReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(rosterReceiver);

        ElneTecApplication.accountCache.clear();

        Intent intent = new Intent(MainActivity.this, XMPPService.class);
        stopService(intent);

        if (backExitTimer != null) {
            backExitTimer.cancel();
        }
    }

    @Override
    public void onBackPressed() {
        // Back is consumed by the first layer that can take it: an open drawer, a shown bottom
        // menu, then the main-frame fragment's handleBackPressed; only after those does the
        // double-press exit apply.
        if (drawerLayout.isDrawerOpen(slideMenuLayout)) {
            drawerLayout.closeDrawer(slideMenuLayout);
        } else if (bottomActionMenu.isShowing()) {
            bottomActionMenu.hide();
        } else {
            Fragment fragment = findFragment(R.id.frame_main);
            if (fragment != null && fragment instanceof BaseTabFragment && ((BaseTabFragment) fragment).handleBackPressed()) {
                // our fragment will handle back press event
            } else {
                if (!backPressedOnce) {
                    // While a call is active, back reopens CallActivity with the call's opponents
                    // and leaves backPressedOnce unset.
                    if (CallManager.getInstance(this).getCurrentCall() != null) {
                        // there is current call, go back to call activity
                        CallActivity.start(this, CallManager.getInstance(this).getOpponentIds(), false);
                    } else {
                        backPressedOnce = true;
                        // ask to exit
                        backExitTimer = new CountDownTimer(3000, 3000) {
                            @Override
                            public void onTick(long millisUntilFinished) {

                            }

                            @Override
                            public void onFinish() {
                                backPressedOnce = false;
                            }
                        };

                        Toast.makeText(this, "Back again to exit", Toast.LENGTH_LONG).show();
                        backExitTimer.start();
                    }
                } else {
                    super.onBackPressed();
                }
            }
        }
    }

    public void onEditProfile(View view) {
        startActivity(new Intent(this, EditProfileActivity.class));
        drawerLayout.closeDrawer(slideMenuLayout);
    }

    public void openGroupChat(ChatRoom room) {
        // Both open methods broadcast the opened-chat action before starting the chat screen;
        // openChat also reduces the user id to its username with JidUtils.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.elnetec.ACTION_OPENED_CHAT"));

        Intent intent = new Intent(this, GroupChatActivity.class);
        intent.putExtra("room", room);
        startActivity(intent);
    }

    public void openChat(String user) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.elnetec.ACTION_OPENED_CHAT"));

        Intent intent = new Intent(this, ChatActivity.class);
        intent.putExtra("user", JidUtils.getUsername(user));
        startActivity(intent);
    }

    @Override
    public void onFragmentChanged(Fragment fragment, int containerId) {
        // The bottom menu is hidden before the base class swaps in the new fragment.
        hideBottomMenu();
        super.onFragmentChanged(fragment, containerId);
    }

    @Override
    public void onDrawerSlide(View drawerView, float slideOffset) {
        // Moves the main content by the drawer's visible width: offset 0.5 on a 300 px drawer
        // shifts it 150 px, offset 1 the full 300 px.
        mainLayout.setTranslationX(slideOffset * drawerView.getWidth());
    }

    @Override
    public void onDrawerOpened(View view) {
        // Badges are recounted on every open: position 1 from ChatDao and position 2 from
        // GroupChatDao, both for currentUserId, and position 4 from the requestIds size.
        menuAdapter.getItem(1).setBadgeCount(ChatDao.getInstance(this).getUnreadCount(currentUserId));
        menuAdapter.getItem(2).setBadgeCount(GroupChatDao.getInstance(this).getUnreadCount(currentUserId));
        menuAdapter.getItem(4).setBadgeCount(ElneTecApplication.requestIds.size());

        menuAdapter.notifyDataSetChanged();
    }

    @Override
    public void onDrawerClosed(View view) {
        // Every branch except share puts a new fragment in the main frame, sets the toolbar and
        // marks the entry selected in the adapter. Share only starts the system chooser, leaving
        // the current fragment and highlight. An id with no branch, such as logout, changes
        // nothing.
        if (selectedItem != null) {
            // Soft input is reset to ADJUST_RESIZE whenever an entry is applied, so each new
            // fragment starts with the window resizing for the keyboard.
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

            if (selectedItem.getId() == R.id.menu_chat) {
                Fragment fragment = new ChatFragment();
                onFragmentChanged(fragment, R.id.frame_main);

                setToolbarTitle(selectedItem.getTitleRes());

                menuAdapter.setSelectedItem(selectedItem);
            } else if (selectedItem.getId() == R.id.menu_group_chat) {
                menuAdapter.setSelectedItem(selectedItem);
                onFragmentChanged(new GroupChatFragment(), R.id.frame_main);

                setToolbarTitle(R.string.txt_app_exchange_header1);
            } else if (selectedItem.getId() == R.id.menu_share) {
                // share elnetec
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.txt_share_elnetec));
                shareIntent.putExtra(Intent.EXTRA_TEXT, "https://chat-app.example/social");
                // createChooser lets the user pick the sharing app, with the subject and text set
                // above.
                startActivity(Intent.createChooser(shareIntent, getString(R.string.txt_share_elnetec)));
            } else if (selectedItem.getId() == R.id.menu_cloud) {
                Fragment fragment = new CloudFragment();
                onFragmentChanged(fragment, R.id.frame_main);

                setToolbarTitle(selectedItem.getTitleRes());

                menuAdapter.setSelectedItem(selectedItem);
            } else if (selectedItem.getId() == R.id.menu_dotweet) {
                Fragment fragment = new DoTweetFragment();
                onFragmentChanged(fragment, R.id.frame_main);

                // This entry shows a logo in the toolbar in place of a text title.
                clearTitle();
                setToolbarLogo(R.mipmap.menu_dotweet_normal);

                menuAdapter.setSelectedItem(selectedItem);
            } else if (selectedItem.getId() == R.id.menu_settings) {
                menuAdapter.setSelectedItem(selectedItem);
                BaseTabFragment fragment = new SettingsFragment();
                onFragmentChanged(fragment, R.id.frame_main);

                setToolbarTitle(selectedItem.getTitleRes());
            } else if (selectedItem.getId() == R.id.menu_about) {
                menuAdapter.setSelectedItem(selectedItem);
                BaseTabFragment fragment = new AboutFragment();
                onFragmentChanged(fragment, R.id.frame_main);

                setToolbarTitle(selectedItem.getTitleRes());
            } else if (selectedItem.getId() == R.id.menu_contacts) {
                menuAdapter.setSelectedItem(selectedItem);
                BaseTabFragment fragment = new ContactsFragment();
                onFragmentChanged(fragment, R.id.frame_main);

                setToolbarTitle(selectedItem.getTitleRes());
            } else if (selectedItem.getId() == R.id.menu_app_exchange) {
                menuAdapter.setSelectedItem(selectedItem);
                BaseTabFragment fragment = new AppExchangeFragment();
                onFragmentChanged(fragment, R.id.frame_main);

                setToolbarTitle(selectedItem.getTitleRes());
            } else if (selectedItem.getId() == R.id.menu_make_friend) {
                menuAdapter.setSelectedItem(selectedItem);
                onFragmentChanged(new InviteFragment(), R.id.frame_main);

                setToolbarTitle(R.string.txt_search_and_invite_friend);
            } else if (selectedItem.getId() == R.id.menu_support) {
                menuAdapter.setSelectedItem(selectedItem);
                BaseTabFragment fragment = new SupportFragment();
                onFragmentChanged(fragment, R.id.frame_main);

                setToolbarTitle(selectedItem.getTitleRes());
            } else if (selectedItem.getId() == R.id.menu_instant_translate) {
                menuAdapter.setSelectedItem(selectedItem);
                BaseTabFragment fragment = new ContentFragment();
                onFragmentChanged(fragment, R.id.frame_main);

                setToolbarTitle(selectedItem.getTitleRes());
            }
        }

        selectedItem = null;
    }

    @Override
    public void onMenuItemSelected(MenuItem2 item, int index, boolean isMenu) {
        // The drawer closes first; the entry is only stored here and takes effect in
        // onDrawerClosed. Logout is the exception: its confirmation dialog opens at once.
        drawerLayout.closeDrawer(slideMenuLayout);

        selectedItem = item;

        if (item.getId() == R.id.menu_logout) {
            confirmLogout();
        }
    }

    /**
     * Required by DrawerListener; state changes are not used.
     */
    @Override
    public void onDrawerStateChanged(int newState) {

    }

    @Override
    public void onTaskStarted(ApiTask task) {
        // Only LogoutTask shows progress; other tasks run without it.
        if (task instanceof LogoutTask) {
            showProgress(true);
        }
    }

    @Override
    public void onTaskFailed(ApiTask task, Exception ex) {
        // A failed logout still hides progress and signs out locally.
        if (task instanceof LogoutTask) {
            showProgress(false);
            signOut();
        }
    }

    @Override
    public void onTaskCompleted(ApiTask task, Object result) {
        if (task instanceof LogoutTask) {
            signOut();
        } else if (task instanceof RosterLoadTask) {
            @SuppressWarnings("unchecked")
            List<Contact> contacts = (List<Contact>) result;
            // The first contact in the result is taken as the own record. Its id is stored in the
            // session, the own contact reset, the record saved and the header refreshed from it.
            // The following broadcast reaches other screens and this activity's own
            // userInfoReceiver, so the header updates a second time. An empty list changes
            // nothing.
            if (contacts.size() > 0) {
                String userId = contacts.get(0).getUserId();
                SessionManager.getInstance(this).setUserId(userId);

                ElneTecApplication.resetOwnContact();

                ContactStore.getInstance(this).save(contacts.get(0));

                // update user info
                updateUserInfo(ElneTecApplication.getOwnContact(this));

                LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.elnetec.ACTION_USER_INFO_CHANGED"));
            }
        } else if (task instanceof LanguageLoaderTask) {
            @SuppressWarnings("unchecked")
            Map<String, String> settings = (Map<String, String>) result;

            // Loaded names are merged into the shared map, with new keys overwriting existing
            // ones. The roster-updated action sent next is not the roster-changed action
            // rosterReceiver listens for.
            ElneTecApplication.languageNames.putAll(settings);

            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.elnetec.ACTION_ROSTER_UPDATED"));
        }
    }
}
