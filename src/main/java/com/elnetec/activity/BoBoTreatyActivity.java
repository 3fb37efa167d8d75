/*
 * Shows the treaty text: each entry of the bobotreaty string array becomes a TextView in the
 * content layout. Entries at indices 1, 14, 22, 32, 35, 37 and 40 are drawn at size 20, the others
 * at 16.
 */
package com.elnetec.activity;

import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elnetec.R;
import com.elnetec.utils.Tools;

public class BoBoTreatyActivity extends BaseActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_bobotreaty);
		init();
	}

	void init() {
		setCustomTitle(getActivityTitleId(), true);

		LinearLayout contentview = (LinearLayout) findViewById(R.id.content);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		// One LayoutParams object is shared by every TextView, each with a top margin of 5.
		lp.setMargins(0, 5, 0, 0);

		String[] detail = getResources().getStringArray(R.array.bobotreaty);
		int size = detail.length;
		for (int i = 0; i < size; i++) {
			TextView tv = new TextView(this);
			tv.setLayoutParams(lp);
			int fontsize = 16;
			// The index picks the larger size. For example, detail[14] gets 20 and detail[15] gets
			// 16. Listed indices past the array length are never reached.
			switch (i) {
			case 37:
			case 1:
			case 14:
			case 22:
			case 32:
			case 35:
			case 40:
				fontsize = 20;
				break;
			}
			tv.setTextSize(fontsize);
			tv.setLineSpacing(1.2f, 1.2f);
			tv.setTextColor(getResources().getColor(R.color.Black));
			tv.setText(Tools.strFormat(detail[i]));
			contentview.addView(tv);
		}
	}

	@Override
	public int getActivityTitleId() {
		return R.string.treaty_title;
	}
	
}
