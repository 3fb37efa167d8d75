/*
 * Edits the own profile through three pages (profile, password, phone) in a ViewPager, each with a
 * matching tab view. Tabs and pager stay in step both ways: a tab click sets the pager page, and a
 * swipe clicks the matching tab. The Done button calls submit on the fragment of the current page.
 * Back is refused while the own contact has no avatar, and the same message is shown on create.
 */
package com.elnetec.ui.activities;

import android.content.res.Configuration;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.elnetec.ElneTecApplication;
import com.elnetec.R;
import com.elnetec.presentation.fragment.ChangePasswordFragment;
import com.elnetec.presentation.fragment.PhoneFragment;
import com.elnetec.presentation.fragment.ProfileFragment;

import java.util.ArrayList;
import java.util.List;

public class EditProfileActivity extends BaseActivity implements View.OnClickListener {
    private View profileTab, passwordTab, phoneTab;
    private View selectedTab;
    private ViewPager pager;

    /**
     * Done casts getItem(position) to a fixed fragment type, so the list order built in initViews
     * must match cases 0 to 2.
     */
    TabFragmentAdapter tabAdapter;


    public void initViews() {
        setToolbarTitle(R.string.title_edit_profile);
        setLeftButton(R.mipmap.ic_back_list, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This toolbar back button finishes with RESULT_CANCELED directly, without the
                // avatar check that onBackPressed makes.
                setResult(RESULT_CANCELED);
                finish();
            }
        });
        setRightButton(R.string.action_done, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (pager.getCurrentItem()) {
                    case 0:
                        ((ProfileFragment) tabAdapter.getItem(0)).submit();
                        break;
                    case 1:
                        ((ChangePasswordFragment) tabAdapter.getItem(1)).submit();
                        break;
                    case 2:
                        ((PhoneFragment) tabAdapter.getItem(2)).submit();
                        break;

                    default:
                        break;
                }
            }
        });

        pager = (ViewPager) findViewById(R.id.pager);
        // A limit of 5 is above the three pages, so every fragment stays alive and keeps what was
        // typed while the user switches tabs.
        pager.setOffscreenPageLimit(5);
        profileTab = findViewById(R.id.tab_profile);
        passwordTab = findViewById(R.id.tab_password);
        phoneTab = findViewById(R.id.tab_phone);
        profileTab.setOnClickListener(this);
        passwordTab.setOnClickListener(this);
        phoneTab.setOnClickListener(this);
        List<Fragment> fragments = new ArrayList<Fragment>();
        fragments.add(new ProfileFragment());
        fragments.add(new ChangePasswordFragment());
        fragments.add(new PhoneFragment());
        tabAdapter = new TabFragmentAdapter(getSupportFragmentManager(), fragments);
        pager.setAdapter(tabAdapter);
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageScrollStateChanged(int position) {

            }

            @Override
            public void onPageSelected(int position) {
                View tabView = profileTab;
                switch (position) {
                    case 0:
                        tabView = profileTab;
                        break;
                    case 1:
                        tabView = passwordTab;
                        break;
                    case 2:
                        tabView = phoneTab;

                    default:
                        break;
                }
                tabView.performClick();
            }
        });
        // The first click on the profile tab sets selectedTab, so one tab is always highlighted
        // from the start.
        profileTab.performClick();
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_edit_profile;
    }

    @Override
    public void onBackPressed() {
        String avatarUri = ElneTecApplication.getOwnContact(this).getAvatar();
        if (TextUtils.isEmpty(avatarUri)) {
            showMessage(R.string.msg_avatar_required);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onClick(View v) {
        if (selectedTab != null) {
            selectedTab.setSelected(false);
        }
        selectedTab = v;
        selectedTab.setSelected(true);
        switch (v.getId()) {
            case R.id.tab_password:
                pager.setCurrentItem(1);
                break;
            case R.id.tab_phone:
                pager.setCurrentItem(2);
                break;
            case R.id.tab_profile:
            default:
                pager.setCurrentItem(0);
                break;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initViews();
        String avatarUri = ElneTecApplication.getOwnContact(this).getAvatar();
        if (TextUtils.isEmpty(avatarUri)) {
            showMessage(R.string.msg_avatar_required);
        }
    }

    /**
     * Holds a fixed list of fragments. instantiateItem writes restored fragments back into the
     * list, so getItem, and the Done button's submit, use the fragment actually on screen.
     */
    private class TabFragmentAdapter extends androidx.fragment.app.FragmentPagerAdapter {
        List<Fragment> fragments;

        public TabFragmentAdapter(FragmentManager fm,
                                  List<Fragment> fragments) {
            super(fm);
            this.fragments = fragments;
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }

        // After recreation the pager shows the restored fragments, so the list keeps the ones shown.
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            fragments.set(position, fragment);
            return fragment;
        }

    }
}
