/*
 * Shows the first-launch introduction as swipeable pages with a row of indicator dots. The page
 * count equals the number of dot views already in the layout, and every page is inflated from the
 * same item layout. Only the last page shows a start button, which opens LoginActivity, clears the
 * first-launch flag and finishes. Selecting a page marks its dot as selected and all others as
 * unselected.
 */
package com.elnetec.ui.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.elnetec.R;
import com.elnetec.session.SessionManager;

public class StartActivity extends Activity {
    private LinearLayout indicatorLayout;
    private ViewPager viewPager;

    public void setupViewPager(){
        // indicatorLayout must be set before the adapter is attached, because getCount reads its
        // children.
        indicatorLayout = findViewById(R.id.layout_indicator);
        viewPager = findViewById(R.id.pager);
        viewPager.setAdapter(new StartPagerAdapter());
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }

            @Override
            public void onPageSelected(int position) {
                // Every child of indicatorLayout is cast to ImageView, so the layout may hold only
                // image views.
                for (int j = 0; j < indicatorLayout.getChildCount(); j++)
                    ((ImageView) indicatorLayout.getChildAt(j))
                            .setImageResource(j == position ? R.mipmap.dot_selected : R.mipmap.dot_unselected);

            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_start);
        setupViewPager();
    }

    private class StartPagerAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            // Adding or removing a dot in the layout changes the number of pages.
            return indicatorLayout.getChildCount();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View view = LayoutInflater.from(StartActivity.this).inflate(R.layout.item_start_activity, container, false);
            View startButton = view.findViewById(R.id.btn_start);
            View bottomText = view.findViewById(R.id.tv_bottom);
            // With 3 dots, pages 0 and 1 show the bottom text and page 2 shows the start button.
            if (position == getCount() - 1) {
                startButton.setVisibility(View.VISIBLE);
                bottomText.setVisibility(View.GONE);
                startButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(StartActivity.this, LoginActivity.class);
                        startActivity(intent);
                        SessionManager.getInstance(StartActivity.this).setFirstLaunch(false);
                        finish();
                    }
                });
            } else {
                startButton.setVisibility(View.GONE);
                bottomText.setVisibility(View.VISIBLE);
            }
            container.addView(view);

            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the page view itself as its key, so comparing references is
            // enough.
            return view == object;
        }
    }
}
