package com.elnetec.ui.activities;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import com.elnetec.BootReceiver;
import com.elnetec.ElneTecApplication;
import com.elnetec.R;
import com.elnetec.XMPPService;
import com.elnetec.callback.TaskCallback;
import com.elnetec.api.request.ContactSyncParams;
import com.elnetec.session.SessionManager;
import com.elnetec.db.dao.ChatDao;
import com.elnetec.db.dao.ContactStore;
import com.elnetec.db.dao.GroupChatDao;
import com.elnetec.db.dao.RoomDao;
import com.elnetec.model.ChatRoom;
import com.elnetec.model.Contact;
import com.elnetec.service.call.CallManager;
import com.elnetec.tasks.ApiTask;
import com.elnetec.task.LogoutTask;
import com.elnetec.task.ContactsSyncTask;
import com.elnetec.task.LanguageLoaderTask;
import com.elnetec.task.RosterLoadTask;
import com.elnetec.task.SyncTask;
import com.elnetec.screens.fragments.BaseTabFragment;
import com.elnetec.screens.fragments.ChatFragment;
import com.elnetec.screens.fragments.ContactsFragment;
import com.elnetec.screens.fragments.GroupChatFragment;
import com.elnetec.screens.fragments.MoreFragment;
import com.elnetec.screens.fragments.dotweet.ProfileFragment;
import com.elnetec.quickblox.activities.CallActivity;
import com.elnetec.ui.view.BottomActionMenu;
import com.elnetec.ui.view.BottomActionMenu.ActionItem;
import com.elnetec.ui.view.BottomActionMenu.OnActionItemSelectedListener;
import com.elnetec.utils.JidUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class MainActivity2 extends BaseActivity implements TaskCallback,
        OnClickListener {

    private BottomActionMenu bottomActionMenu;
    private View tabChat;
    private View tabGroupChat;
    private View tabContact;
    private TextView chatBadge;
    private TextView groupChatBadge;
    private TextView contactBadge;
    private ViewPager viewPager;

    private View tabDotweet;
    private TextView dotweetBadge;
    private View tabMore;

    private View selectedTab;
    private TabPagerAdapter pagerAdapter;
    private boolean backPressedOnce = false;
    private CountDownTimer exitTimer;
    private long dotweetCount = 0L;
    private BroadcastReceiver messageReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            int type = intent.getIntExtra("type", 0);
            if (type == 6) {
                if (intent.hasExtra("room")) {
                    refreshGroupChatBadge();
                    if (pagerAdapter.getItem(viewPager.getCurrentItem()) instanceof GroupChatFragment) {
                        updateToolbarForTab();
                        ((GroupChatFragment) pagerAdapter.getItem(viewPager
                                .getCurrentItem())).reloadData();
                    }
                } else if (intent.hasExtra("user_id")) {
                    refreshChatBadge();
                    if (pagerAdapter.getItem(viewPager.getCurrentItem()) instanceof ChatFragment) {
                        updateToolbarForTab();
                        ((ChatFragment) pagerAdapter.getItem(viewPager
                                .getCurrentItem())).reloadData();
                    }
                }
            }

        }
    };
    private BroadcastReceiver chatOpenedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String user = intent.getStringExtra("user_id");
            String[] arrUser = user.split("@");
            if (arrUser.length > 1) {
                user = arrUser[0];
            }
            if (ElneTecApplication.activeChatUser == null || !ElneTecApplication.activeChatUser.equalsIgnoreCase(user)) {
                LocalBroadcastManager.getInstance(MainActivity2.this)
                        .sendBroadcast(
                                new Intent("com.elnetec.ACTION_OPENED_CHAT"));

                Intent chatIntent = new Intent(MainActivity2.this,
                        ChatActivity.class);
                chatIntent.putExtra("user", user);
                startActivity(chatIntent);
            }
        }
    };
    private BroadcastReceiver rosterChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            refreshContactBadge();
        }
    };
    private View topbarLine;

    private BroadcastReceiver tweetReadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            setDotweetCount(dotweetCount - 1);
        }
    };

    @Override
    public void onPauseFragment() {
        super.onPauseFragment();
        BaseTabFragment fragment = pagerAdapter.getItem(viewPager
                .getCurrentItem());
        if (fragment != null && fragment instanceof BaseTabFragment) {
            fragment.onHostPause();
        }
    }

    @Override
    public void onResumeFragment() {
        super.onResumeFragment();
        BaseTabFragment fragment = pagerAdapter.getItem(viewPager
                .getCurrentItem());
        if (fragment != null && fragment instanceof BaseTabFragment) {
            fragment.onHostResume();
        }

        new SyncTask(this, this).execute();
    }

    @Override
    public void onStopFragment() {
        super.onStopFragment();
        BaseTabFragment fragment = pagerAdapter.getItem(viewPager
                .getCurrentItem());
        if (fragment != null && fragment instanceof BaseTabFragment) {
            fragment.onHostStop();
        }

        new SyncTask(this, this).execute();
    }

    public void hideBottomMenu() {
        bottomActionMenu.setVisibility(View.GONE);
    }

    public void initViews() {
        initToolbar();
        setToolbarStyle(ToolbarStyle.STYLE_WHITE);
        topbarLine = findViewById(R.id.topbar_line);
        chatBadge = findViewById(R.id.tv_notification_chat);
        groupChatBadge = findViewById(R.id.tv_notification_group_chat);
        contactBadge = findViewById(R.id.tv_notification_contact);
        dotweetBadge = findViewById(R.id.tv_notification_dotweet);
        TextView moreBadge = findViewById(R.id.tv_notification_more);
        tabChat = findViewById(R.id.tab_chat);
        tabGroupChat = findViewById(R.id.tab_group_chat);
        tabContact = findViewById(R.id.tab_contact);
        tabDotweet = findViewById(R.id.tab_dotweet);
        tabMore = findViewById(R.id.tab_more);
        viewPager = findViewById(R.id.viewPager);
        viewPager.setOffscreenPageLimit(5);
        viewPager.setAdapter(pagerAdapter = new TabPagerAdapter(
                getSupportFragmentManager()));
        bottomActionMenu = findViewById(R.id.bottom_action_menu);

        ComponentName receiver = new ComponentName(getApplication(), BootReceiver.class);
        PackageManager pm = getPackageManager();

        pm.setComponentEnabledSetting(receiver,
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                PackageManager.DONT_KILL_APP);
        if (ElneTecApplication.getOwnContact(this) != null && ElneTecApplication.languageNames.size() == 0) {
            new LanguageLoaderTask(this, this).execute(ElneTecApplication.getOwnContact(this).getUserId());
        }
        if (TextUtils.isEmpty(ElneTecApplication.getOwnContact(this).getName())) {
            Intent intent = new Intent(this, EditProfileActivity.class);
            startActivity(intent);
        }

        tabChat.setOnClickListener(this);
        tabGroupChat.setOnClickListener(this);
        tabContact.setOnClickListener(this);
        tabDotweet.setOnClickListener(this);
        tabMore.setOnClickListener(this);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrollStateChanged(int state) {

            }

            @Override
            public void onPageScrolled(int position, float positionOffset,
                                       int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                selectedTab.setSelected(false);
                if (position == 3) {
                    selectedTab = tabChat;
                } else if (position == 1) {
                    selectedTab = tabGroupChat;
                } else if (position == 2) {
                    selectedTab = tabContact;
                } else if (position == 0) {
                    selectedTab = tabDotweet;
                } else {
                    selectedTab = tabMore;
                }
                selectedTab.setSelected(true);
                pagerAdapter.getItem(viewPager.getCurrentItem()).onTabSelected();
                updateToolbarForTab();

            }
        });
        // Sync phone contacts once the permission is granted
        if (ContextCompat.checkSelfPermission(this,
                "android.permission.READ_CONTACTS") == PackageManager.PERMISSION_GRANTED) {
            new ContactsSyncTask().execute();
        } else {
            ActivityCompat.requestPermissions(this,
                    new String[]{"android.permission.READ_CONTACTS"}, 10);
        }
        if (getIntent() != null && getIntent().hasExtra("from_register")) {
            viewPager.post(new Runnable() {

                @Override
                public void run() {
                    viewPager.setCurrentItem(2, false);
                    startActivity(new Intent(MainActivity2.this,
                            WelcomeActivity.class));
                    bottomActionMenu.hide();
                }
            });
        }

    }

    public void selectChatTab() {
        viewPager.setCurrentItem(3, false);
    }

    public void updateToolbarForTab() {
        BaseTabFragment fragment = pagerAdapter.getItem(viewPager.getCurrentItem());
        OnClickListener showBottomClickListener;
        closeSearch();
        hideBottomMenu();
        subtitleView.setVisibility(View.GONE);
        toolbar.setVisibility(View.VISIBLE);
        topbarLine.setVisibility(View.VISIBLE);
        if (fragment instanceof ChatFragment) {
            toolbar.setVisibility(View.GONE);
            topbarLine.setVisibility(View.GONE);
            setToolbarTitle(R.string.txt_chat);
            showTitle();
            boolean hasChats = ChatDao.getInstance(ElneTecApplication.getInstance()).hasChats();
            hideBottomMenu();
            if (!hasChats) {
                hideActionButton();
            } else {
                showBottomClickListener = new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent searchIntent = new Intent(MainActivity2.this,
                                SearchFriendActivity.class);
                        startActivityForResult(searchIntent, 1000);
                    }
                };
                setRightButton(R.mipmap.ic_new_chat_green, showBottomClickListener);
            }
        } else if (fragment instanceof GroupChatFragment) {
            setToolbarTitle(R.string.txt_group_chat);
            showTitle();
            showBottomClickListener = new OnClickListener() {
                @Override
                public void onClick(View v) {
                    SessionManager.getInstance(MainActivity2.this).clearSelectedMembers();
                    SessionManager.getInstance(MainActivity2.this).clearGroupInfo();
                    startActivity(new Intent(MainActivity2.this, CreateGroupChatActivity.class));
                }
            };
            setRightButton(R.mipmap.ic_new_chat_green, showBottomClickListener);
        } else if (fragment instanceof ContactsFragment) {
            setToolbarTitle(R.string.txt_contacts);
            showTitle();
            List<BottomActionMenu.ActionItem> actionItems = new ArrayList<>();
            actionItems.add(new ActionItem(3, getString(R.string.txt_share_elnetec),
                    R.mipmap.list_share));
            actionItems.add(new ActionItem(2, getString(R.string.action_invite),
                    R.mipmap.list_invite_sms));
            actionItems.add(new ActionItem(1, getString(R.string.txt_contact_already_on_elnetec),
                    R.mipmap.list_add_contacts));
            setActionMenuItems(actionItems, item -> {
                int id = item.getActionId();
                Intent it = null;
                switch (id) {
                    case 1:
                        it = new Intent(this, AddFriendActivity.class);
                        break;
                    case 2:
                        it = new Intent(this, InviteActivity.class);
                        break;
                    case 3:
                        it = new Intent(Intent.ACTION_SEND);
                        it.setType("text/plain");
                        it.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.txt_slogan));
                        String content = getString(R.string.msg_share_message).replace("{0}",
                                "https://messenger.example");
                        it.putExtra(Intent.EXTRA_TEXT, content);

                        it = Intent.createChooser(it, getString(R.string.share_vtalk));
                        break;
                    default:
                        return;
                }
                startActivity(it);
            });
            hideActionButton();
            hideSecondActionButton();
            setSecondActionButton(R.drawable.ic_action_search_green,
                    new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            MainActivity2.this
                                    .showSearch(new SearchView.OnQueryTextListener() {
                                        @Override
                                        public boolean onQueryTextSubmit(
                                                String text) {
                                            hideKeyboard();
                                            return false;
                                        }

                                        @Override
                                        public boolean onQueryTextChange(
                                                String text) {
                                            ((ContactsFragment) pagerAdapter.getItem(viewPager
                                                    .getCurrentItem())).filter(text);
                                            return true;
                                        }

                                    }, new SearchView.OnCloseListener() {

                                        @Override
                                        public boolean onClose() {
                                            hideKeyboard();
                                            ((ContactsFragment) pagerAdapter
                                                    .getItem(2)).filter(null);
                                            return false;
                                        }
                                    });
                        }
                    });
            return;
        } else if (fragment instanceof ProfileFragment) {
            setToolbarLogo(R.mipmap.logo);
            setToolbarProfile(JidUtils.getUsername(ElneTecApplication.getOwnContact(this).getJid()),
                    ElneTecApplication.getOwnContact(this).getName(), v -> {
                        Intent intent = new Intent(MainActivity2.this, UserInforActivity.class);
                        intent.putExtra("user", ElneTecApplication.getOwnContact(MainActivity2.this));
                        MainActivity2.this.startActivity(intent);
                    });
            setRightButton(R.drawable.ic_action_search_green, v -> startActivity(new Intent(MainActivity2.this, DoTweetExploreActivity.class)));
            setSecondActionButton(R.mipmap.ic_dotweet_notification, new OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(new Intent(MainActivity2.this, DoTweetNotificationActivity.class));
                }
            });
            toolbarBadge.setText(String.valueOf(dotweetCount));
            if (dotweetCount == 0) {
                ((View) toolbarBadge.getParent()).setVisibility(View.GONE);
            } else {
                ((View) toolbarBadge.getParent()).setVisibility(View.VISIBLE);
            }
            return;
        } else {
            showTitle();
            setToolbarTitle(R.string.txt_more);
            hideActionButton();
            hideSecondActionButton();
            closeSearch();
            return;
        }
        hideSecondActionButton();
    }

    public void refreshChatBadge() {
        int unreadCount = ChatDao.getInstance(ElneTecApplication.getInstance())
                .getUnreadCount(JidUtils.getUsername(ElneTecApplication.getOwnContact(
                        ElneTecApplication.getInstance()).getJid()));
        if (unreadCount > 0) {
            ((View) chatBadge.getParent()).setVisibility(View.VISIBLE);
            chatBadge.setText(String.valueOf(unreadCount));
        } else {
            ((View) chatBadge.getParent()).setVisibility(View.GONE);
        }
    }

    public void refreshContactBadge() {
        int unreadCount = 0;
        for (String user : ElneTecApplication.requestIds) {
            if (!ElneTecApplication.blockedIds.contains(user)) {
                unreadCount++;
            }
        }
        if (unreadCount > 0) {
            ((View) contactBadge.getParent()).setVisibility(View.VISIBLE);
            contactBadge.setText(String.valueOf(unreadCount));
        } else {
            ((View) contactBadge.getParent()).setVisibility(View.GONE);
        }
    }

    public void refreshGroupChatBadge() {
        int unreadCount = GroupChatDao.getInstance(ElneTecApplication.getInstance())
                .getUnreadCount(JidUtils.getUsername(ElneTecApplication.getOwnContact(
                        ElneTecApplication.getInstance()).getJid()));
        if (unreadCount > 0) {
            ((View) groupChatBadge.getParent()).setVisibility(View.VISIBLE);
            groupChatBadge.setText(String.valueOf(unreadCount));
        } else {
            ((View) groupChatBadge.getParent()).setVisibility(View.GONE);
        }
    }

    public void setDotweetCount(long notiCount) {
        notiCount = notiCount < 0 ? 0 : notiCount;
        this.dotweetCount = notiCount;
        if (pagerAdapter.getItem(viewPager.getCurrentItem()) instanceof ProfileFragment) {
            toolbarBadge.setText(String.valueOf(notiCount));
        }
        if (notiCount > 0) {
            if (pagerAdapter.getItem(viewPager.getCurrentItem()) instanceof ProfileFragment) {
                ((View) toolbarBadge.getParent()).setVisibility(View.VISIBLE);
            }
            ((View) dotweetBadge.getParent()).setVisibility(View.VISIBLE);
            dotweetBadge.setText(String.valueOf(dotweetCount));
        } else {
            if (pagerAdapter.getItem(viewPager.getCurrentItem()) instanceof ProfileFragment) {
                ((View) toolbarBadge.getParent()).setVisibility(View.GONE);
            }
            ((View) dotweetBadge.getParent()).setVisibility(View.GONE);
        }
    }

    public void openGroupChat(ChatRoom room) {
        LocalBroadcastManager.getInstance(MainActivity2.this).sendBroadcast(
                new Intent("com.elnetec.ACTION_OPENED_CHAT"));

        Intent groupChatIntent = new Intent(MainActivity2.this,
                GroupChatActivity.class);
        groupChatIntent.putExtra("room", room);
        startActivity(groupChatIntent);
    }

    @Override
    public void onTaskStarted(ApiTask task) {
        if (task instanceof LogoutTask) {
            setConnecting(true);
        }
    }

    @Override
    public void onTaskFailed(ApiTask task, Exception ex) {
        if (task instanceof LogoutTask) {
            setConnecting(false);
            hideConnecting();
        }
    }

    @Override
    public void onTaskCompleted(ApiTask task, Object result) {
        if (task instanceof LogoutTask) {
            hideConnecting();
        } else if (task instanceof RosterLoadTask) {
            List<Contact> users = (List<Contact>) result;
            if (users.size() <= 0)
                return;
            String id = users.get(0).getUserId();
            SessionManager.getInstance(this).setUserId(id);
            ElneTecApplication.resetOwnContact();
            ContactStore.getInstance(this).save(users.get(0));
            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.elnetec.ACTION_USER_INFO_CHANGED"));
        } else if (task instanceof LanguageLoaderTask) {
            Map<String, String> settings = (Map<String, String>) result;
            ElneTecApplication.languageNames.putAll(settings);
            LocalBroadcastManager.getInstance(MainActivity2.this).sendBroadcast(new Intent("com.elnetec.ACTION_ROSTER_UPDATED"));
        }
    }

    @Override
    public void showError(Exception ex) {
        super.showError(ex);
        BaseTabFragment fragment = pagerAdapter.getItem(viewPager
                .getCurrentItem());
        if (fragment != null && fragment instanceof BaseTabFragment) {
            fragment.showError(ex);
        }
    }

    public void setActionMenuItems(List<ActionItem> actionItems, OnActionItemSelectedListener listener) {
        bottomActionMenu.setActionItems(actionItems);
        bottomActionMenu.setOnActionItemSelectedListener(listener);
        bottomActionMenu.setVisibility(View.VISIBLE);
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_main2;
    }

    @Override
    public void showNotice(Exception ex) {
        super.showNotice(ex);
        BaseTabFragment fragment = pagerAdapter.getItem(viewPager
                .getCurrentItem());
        if (fragment != null && fragment instanceof BaseTabFragment) {
            fragment.showNotice(ex);
        }
    }

    @Override
    public void showFailure(Exception ex) {
        super.showFailure(ex);
        BaseTabFragment fragment = pagerAdapter.getItem(viewPager
                .getCurrentItem());
        if (fragment != null && fragment instanceof BaseTabFragment) {
            fragment.showFailure(ex);
        }
    }

    public void openChatWithUser(String user) {
        if (user != null) {
            LocalBroadcastManager.getInstance(MainActivity2.this)
                    .sendBroadcast(
                            new Intent("com.elnetec.ACTION_OPENED_CHAT"));

            Intent chatIntent = new Intent(MainActivity2.this,
                    ChatActivity.class);
            chatIntent.putExtra("user", JidUtils.getUsername(user));
            startActivity(chatIntent);
        }
    }

    @Override
    public void onProgress(int progress) {
        super.onProgress(progress);
        BaseTabFragment fragment = pagerAdapter.getItem(viewPager
                .getCurrentItem());
        if (fragment != null && fragment instanceof BaseTabFragment) {
            fragment.onProgress(progress);
        }
    }

    @Override
    protected void onSessionRestored() {
        SessionManager.getInstance(this).setSession(
                SessionManager.getInstance(this).getSession());
        super.onSessionRestored();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (requestCode == 1000 && resultCode == RESULT_OK) {
            LocalBroadcastManager.getInstance(MainActivity2.this)
                    .sendBroadcast(
                            new Intent("com.elnetec.ACTION_OPENED_CHAT"));

            Intent chatIntent = new Intent(MainActivity2.this,
                    ChatActivity.class);
            chatIntent.putExtra("user", intent.getStringExtra("user"));
            startActivity(chatIntent);
        }
    }

    @Override
    public void onBackPressed() {
        if (bottomActionMenu.isShowing()) {
            bottomActionMenu.hide();
        } else if (searchContainer.getVisibility() == View.VISIBLE) {
            if (searchView.isFocused()) {
                hideKeyboard();
                searchView.post(new Runnable() {

                    @Override
                    public void run() {
                        searchView.clearFocus();
                    }
                });
            } else {
                closeSearch();
            }
        } else {
            BaseTabFragment fragment = pagerAdapter.getItem(viewPager
                    .getCurrentItem());
            if (fragment == null
                    || !(fragment instanceof BaseTabFragment)
                    || !fragment.handleBackPressed()) {
                if (!this.backPressedOnce) {
                    // An ongoing call is brought back to the front instead of exiting
                    if (CallManager.getInstance(this).getCurrentCall() != null) {
                        CallActivity.start(this, CallManager.getInstance(this).getOpponentIds(), false);
                    } else {
                        this.backPressedOnce = true;
                        this.exitTimer = new CountDownTimer(3000L, 3000L) {
                            @Override
                            public void onTick(long millisUntilFinished) {

                            }

                            @Override
                            public void onFinish() {
                                MainActivity2.this.backPressedOnce = false;
                            }
                        };
                        Toast.makeText(this, "Back again to exit", Toast.LENGTH_LONG).show();
                        this.exitTimer.start();
                    }
                } else {
                    super.onBackPressed();
                }
            }

        }

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tab_chat:
                viewPager.setCurrentItem(3, false);
                break;
            case R.id.tab_group_chat:
                viewPager.setCurrentItem(1, false);
                break;
            case R.id.tab_contact:
                viewPager.setCurrentItem(2, false);
                break;
            case R.id.tab_dotweet:
                viewPager.setCurrentItem(0, false);
                break;
            case R.id.tab_more:
                viewPager.setCurrentItem(4, false);
                break;
            default:
                break;
        }
        pagerAdapter.getItem(viewPager.getCurrentItem()).onTabSelected();
        updateToolbarForTab();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LocalBroadcastManager.getInstance(this).registerReceiver(messageReceiver, new IntentFilter("com.elnetec.ACTION_RECEIVED_MESSAGE"));
        LocalBroadcastManager.getInstance(this).registerReceiver(tweetReadReceiver, new IntentFilter("com.elnetec.ACTION_TWEET_NOTIFICATION_READ"));
        LocalBroadcastManager.getInstance(this).registerReceiver(chatOpenedReceiver, new IntentFilter("com.elnetec.ACTION_MESSAGE_NOTIFICATION"));
        LocalBroadcastManager.getInstance(this).registerReceiver(rosterChangedReceiver, new IntentFilter("com.elnetec.ACTION_ROSTER_CHANGED"));
        startService(new Intent(MainActivity2.this, XMPPService.class));
        initViews();
        initData();
        selectedTab = tabChat;
        if (getIntent().hasExtra("user")) {
            openChatWithUser(getIntent().getStringExtra("user"));
            getIntent().putExtra("user", (String) null);
        } else if (getIntent().hasExtra("room")) {
            String id = getIntent().getStringExtra("room");
            ChatRoom room = RoomDao.getInstance(this).findRoom(id);
            if (room != null) {
                openGroupChat(room);
            }
            selectedTab = tabGroupChat;
            getIntent().putExtra("room", (String) null);
        }
        selectedTab.setSelected(true);
        selectedTab.performClick();
        updateToolbarForTab();
        new RosterLoadTask(this, this).execute(new ContactSyncParams(SessionManager.getInstance(this).getToken(), Arrays.asList(currentUserId)));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(messageReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(chatOpenedReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(rosterChangedReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(tweetReadReceiver);
        ElneTecApplication.accountCache.clear();
        stopService(new Intent(MainActivity2.this, XMPPService.class));
        if (exitTimer != null) {
            exitTimer.cancel();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 10 && ContextCompat.checkSelfPermission(this,
                "android.permission.READ_CONTACTS") == PackageManager.PERMISSION_GRANTED) {
            new ContactsSyncTask().execute();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        refreshChatBadge();
        refreshGroupChatBadge();
        refreshContactBadge();
    }

    // Page order: 0 DoTweet, 1 group chat, 2 contacts, 3 chat, 4 more
    private class TabPagerAdapter extends FragmentPagerAdapter {
        List<BaseTabFragment> fragments = new ArrayList<>();

        public TabPagerAdapter(FragmentManager fm) {
            super(fm);
            fragments.add(new ProfileFragment());
            fragments.add(new GroupChatFragment());
            fragments.add(new ContactsFragment());
            fragments.add(new ChatFragment());
            fragments.add(new MoreFragment());

        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        @Override
        public BaseTabFragment getItem(int position) {
            return fragments.get(position);
        }

    }

}
