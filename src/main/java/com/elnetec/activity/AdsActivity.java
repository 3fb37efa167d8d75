package com.elnetec.activity;

import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.elnetec.R;
import com.elnetec.helper.UpdateADS;
import com.elnetec.utils.Tools;

import java.util.List;

/**
 * Base of the screens with an ad strip (view R.id.adsView, an ImageView). The ads are server
 * images (UpdateADS, action "QueryAdsImg"); the strip stays hidden while there is none. A tap
 * follows the ad's link: an http address opens the browser, a screen name opens that screen.
 */
public abstract class AdsActivity extends BaseActivity {

	private UpdateADS adsUA;
	private int adsIndex;

	private Handler adsHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == UpdateADS.MSG_LOADED) {
				showAds(adsIndex);
			}
		}
	};

	/** Loads the ads and shows the first in the strip. */
	public void initAdsView() {
		if (adsUA == null) {
			adsUA = new UpdateADS(this, "QueryAdsImg", adsHandler, "Ads");
			adsUA.updateADS();
		}
		showAds(0);
	}

	/** Shows the ad at index (counted round the loaded ads). */
	public void initAdsView(int index) {
		if (adsUA == null) {
			initAdsView();
		}
		showAds(index);
	}

	/** Asks the server again for the current ads. */
	public void updateAds() {
		if (adsUA == null) {
			initAdsView();
		} else {
			adsUA.updateADS();
		}
	}

	private void showAds(int index) {
		adsIndex = index;
		View view = findViewById(R.id.adsView);
		if (!(view instanceof ImageView) || adsUA == null) {
			return;
		}
		ImageView adsView = (ImageView) view;
		List<String> keys = adsUA.getKeys();
		if (keys.isEmpty() || adsUA.getBitmap(keys.get(index % keys.size())) == null) {
			adsView.setVisibility(View.GONE);
			return;
		}
		final String key = keys.get(index % keys.size());
		adsView.setImageBitmap(adsUA.getBitmap(key));
		adsView.setVisibility(View.VISIBLE);
		adsView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String link = adsUA.getLink(key);
				if (TextUtils.isEmpty(link)) {
					return;
				}
				if (link.startsWith("http://") || link.startsWith("https://")) {
					Tools.browseWeb(AdsActivity.this, link);
				} else {
					slideActivity(AdsActivity.this, link, -1);
				}
			}
		});
	}
}
