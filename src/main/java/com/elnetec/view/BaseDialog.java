/*
 * Inflates dialog_base with no window title and a transparent window background, and keeps
 * references to the title, message, middle container and button bar for the setters. Buttons are
 * created in code. The cancel button is always inserted at position 0 of the bar, and the other
 * buttons are appended after it. Each setter first removes the buttons it made before. A button's
 * click handler dismisses the dialog, then passes the button's fixed index to whichever listener
 * is current. The bar is hidden whenever it holds no buttons.
 */
package com.elnetec.view;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elnetec.R;

/**
 * The app's dialog: a title, a message or a custom middle view, and a row of buttons. Button
 * index 0 is the cancel button, 1.. the other buttons in the order given. Any button closes the
 * dialog and then reports its index to the listener.
 */
public class BaseDialog extends Dialog {

	public interface ActionListener {
		void onClick(BaseDialog dialog, int buttonIndex);
	}

	private TextView titleView;
	private TextView messageView;
	private FrameLayout middleView;
	private LinearLayout buttonBar;
	private Button cancelButton;
	private Button[] otherButtons = new Button[0];
	private ActionListener listener;

	public BaseDialog(Context context) {
		super(context);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_base);
		if (getWindow() != null) {
			// With a transparent window fill, only the layout's own drawing shows.
			getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		}
		titleView = (TextView) findViewById(R.id.dialog_base_title);
		messageView = (TextView) findViewById(R.id.dialog_base_message);
		middleView = (FrameLayout) findViewById(R.id.dialog_base_middle);
		buttonBar = (LinearLayout) findViewById(R.id.dialog_base_buttons);
	}

	@Override
	public void setTitle(CharSequence title) {
		titleView.setText(title);
		// An empty or null title hides the title row entirely.
		titleView.setVisibility(TextUtils.isEmpty(title) ? View.GONE : View.VISIBLE);
	}

	@Override
	public void setTitle(int titleId) {
		setTitle(getContext().getString(titleId));
	}

	public void setMessage(String message) {
		messageView.setText(message);
		// Only null hides the message; an empty string leaves an empty row visible.
		messageView.setVisibility(message == null ? View.GONE : View.VISIBLE);
	}

	public void setMessage(int messageId) {
		setMessage(getContext().getString(messageId));
	}

	/** Puts the layout in place of the message; its views are then found with findViewById. */
	public void setmidconView(int layoutRes) {
		// Views from an earlier call are removed first, so repeated calls replace the content
		// rather than stack it.
		middleView.removeAllViews();
		LayoutInflater.from(getContext()).inflate(layoutRes, middleView, true);
		middleView.setVisibility(View.VISIBLE);
		// Calling setMessage afterwards makes the message visible again beside the custom view.
		messageView.setVisibility(View.GONE);
	}

	public void setCancelButton(String text) {
		if (cancelButton != null) {
			// A second call replaces the existing cancel button, and passing null just removes it.
			buttonBar.removeView(cancelButton);
			cancelButton = null;
		}
		if (text != null) {
			cancelButton = makeButton(text, 0);
			// Inserted at index 0 so the cancel button stays leftmost even when it is set after
			// the other buttons.
			buttonBar.addView(cancelButton, 0, buttonParams());
		}
		updateButtonBar();
	}

	public void setCancelButton(int textId) {
		setCancelButton(getContext().getString(textId));
	}

	public void setOtherButtons(String... texts) {
		for (Button b : otherButtons) {
			buttonBar.removeView(b);
		}
		// A null or empty array removes all the other buttons. For example, ("Save", "Delete")
		// gives indexes 1 and 2.
		int size = texts == null ? 0 : texts.length;
		otherButtons = new Button[size];
		for (int i = 0; i < size; i++) {
			otherButtons[i] = makeButton(texts[i], i + 1);
			buttonBar.addView(otherButtons[i], buttonParams());
		}
		updateButtonBar();
	}

	public void setOtherButtons(int... textIds) {
		String[] texts = new String[textIds == null ? 0 : textIds.length];
		for (int i = 0; i < texts.length; i++) {
			texts[i] = getContext().getString(textIds[i]);
		}
		setOtherButtons(texts);
	}

	public void setListener(ActionListener listener) {
		this.listener = listener;
	}

	private Button makeButton(String text, final int index) {
		Button button = new Button(getContext());
		button.setText(text);
		button.setBackgroundResource(index == 0 ? R.drawable.btn_dialog_cancel : R.drawable.btn_dialog_ok);
		button.setTextColor(index == 0 ? Color.DKGRAY : Color.WHITE);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The dialog is dismissed before the listener runs, so a listener that needs the
				// dialog again must show it.
				dismiss();
				if (listener != null) {
					listener.onClick(BaseDialog.this, index);
				}
			}
		});
		return button;
	}

	private LinearLayout.LayoutParams buttonParams() {
		// Width 0 with weight 1 shares the bar equally among all buttons. The 6 dp side margin
		// becomes 12 px at density 2.
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
		int margin = (int) (6 * getContext().getResources().getDisplayMetrics().density);
		lp.setMargins(margin, 0, margin, 0);
		return lp;
	}

	private void updateButtonBar() {
		// Hidden when it has no children, so an empty bar takes no space.
		buttonBar.setVisibility(buttonBar.getChildCount() == 0 ? View.GONE : View.VISIBLE);
	}
}
