/*
 * Hosts two pages in a ViewPager with a title tab for each. Clicking a tab switches the page, and
 * the page-change listener keeps the tabs in step through setPageBar. nPosition holds the current
 * page for the Back handling, which first lets FlowRechargeFragment_New consume the key. Otherwise
 * the app closes only on a second press within 2300 ms.
 */
package com.elnetec.activity;

import android.os.Bundle;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.elnetec.R;
import com.elnetec.adapter.RechargePagerAdapter;
import com.elnetec.fragment.FlowRechargeFragment_New;
import com.elnetec.fragment.RechargeFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * 商城界面，包含商城以及充值
 */
public class RechargeActivity extends AdsActivity {
	private ViewPager viewPager;
	private TextView tvRecharge;
	private List<Fragment> fragmentList;
	private FlowRechargeFragment_New flowRechargeFragment_New;
	private TextView tvShop;
	private TextView tvRight;
	private RechargeFragment rechargeFragment;
	private RechargePagerAdapter adapter;
	/**
	 * Starts at 0 to match the recharge tab selected in findViewById, so selecting page 0 first
	 * changes nothing.
	 */
	private int nPosition = 0;

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_shop);
		findViewById();
		initViewPage();
		addListener();
	}

	private void findViewById() {
		viewPager = (ViewPager) findViewById(R.id.vp_pages);
		tvRecharge = (TextView) findViewById(R.id.v_page_title_recharge);
		tvShop = (TextView) findViewById(R.id.v_page_title_shop);
		tvRight = (TextView) findViewById(R.id.tv_right);
		tvRight.setVisibility(View.GONE);
		setCustomTitle(R.string.recharge_title, false);
		tvRecharge.setSelected(true);
		tvShop.setSelected(false);
	}

	private void initViewPage() {
		fragmentList = new ArrayList<Fragment>();
		rechargeFragment = new RechargeFragment();
		// List order fixes the page indices: 0 is RechargeFragment and 1 is
		// FlowRechargeFragment_New, matching the tab click targets and the cases in setPageBar.
		fragmentList.add(rechargeFragment);
		flowRechargeFragment_New = new FlowRechargeFragment_New();
		fragmentList.add(flowRechargeFragment_New);
		adapter = new RechargePagerAdapter(
				getSupportFragmentManager(), fragmentList);
		viewPager.setAdapter(adapter);
	}

	private void addListener() {
		tvRecharge.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				viewPager.setCurrentItem(0);
			}
		});
		tvShop.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				viewPager.setCurrentItem(1);
			}
		});
		viewPager.setOnPageChangeListener(mPageChangeListener);
	}

	/**
	 * 滑动的viewPage的监听
	 */
	private ViewPager.OnPageChangeListener mPageChangeListener = new ViewPager.OnPageChangeListener() {

		@Override
		public void onPageSelected(int position) {
			setPageBar(position);
		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {
		}

		@Override
		public void onPageScrollStateChanged(int arg0) {
		}
	};

	/**
	 * 依据viewpage滑动位置，更改tab的按钮状态
	 * @param nPager
	 */
	private void setPageBar(int nPager) {
		// An unchanged index is skipped. Indices other than 0 and 1 are stored but leave the tabs
		// untouched.
		if (nPosition != nPager) {
			nPosition = nPager;
			switch (nPosition) {
			case 0: // 充值
				tvRight.setVisibility(View.GONE);
				tvRecharge.setSelected(true);
				tvShop.setSelected(false);
				break;
			case 1: // 商店
				tvRecharge.setSelected(false);
				tvShop.setSelected(true);
				break;
			}
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// FlowRechargeFragment_New.onKeyDown is consulted only while that page is current, and
			// returning true stops the exit logic.
			if (adapter.getItem(nPosition) instanceof FlowRechargeFragment_New) {
				if (FlowRechargeFragment_New.onKeyDown(keyCode, event)) {
					return true;
				}
			}
			// Event times are in milliseconds: after a press at 10000, a press at 11500 gives 1500
			// and closes the app, while one at 13000 gives 3000, shows the toast again and
			// restarts the window.
			if (event.getEventTime() - time < 2300) {
				closeApp();
			} else {
				showToast("\u518d\u6309\u4e00\u6b21\u9000\u51fa");
				time = event.getEventTime();
			}
		} else {
			return super.onKeyDown(keyCode, event);
		}
		return true;
	}
	
	@Override
	public int getActivityTitleId() {
		return R.string.recharge_title;
	}

	/**
	 * Event time of the last Back press that showed the toast, or 0 before any.
	 */
	long time = 0;
	
}
