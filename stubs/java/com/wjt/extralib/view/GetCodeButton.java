// Stand-in for the calling app vendor's closed SDK view com.wjt.extralib.view.GetCodeButton (not
// served here): a "get code" button that counts down 60 seconds, disabled, before it can be used
// again.
package com.wjt.extralib.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

public class GetCodeButton extends Button {

	private static final int SECONDS = 60;

	private CharSequence idleText;
	private int left;

	private final Runnable tick = new Runnable() {
		@Override
		public void run() {
			left--;
			if (left <= 0) {
				stopGetCodeTime();
			} else {
				setText(left + "秒后重新获取");
				postDelayed(this, 1000);
			}
		}
	};

	public GetCodeButton(Context context) {
		super(context);
	}

	public GetCodeButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public GetCodeButton(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	public void startGetCodeTime() {
		removeCallbacks(tick);
		if (idleText == null) {
			idleText = getText() == null || getText().length() == 0 ? "获取验证码" : getText();
		}
		left = SECONDS;
		setEnabled(false);
		setText(left + "秒后重新获取");
		postDelayed(tick, 1000);
	}

	public void stopGetCodeTime() {
		removeCallbacks(tick);
		if (idleText != null) {
			setText(idleText);
			idleText = null;
		}
		setEnabled(true);
	}
}
