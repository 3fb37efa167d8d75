/*
 * Splits the view's height into 28 equal cells: the search mark, A to Z, then '#'. Each touch's y
 * position is mapped to one of these cells. ACTION_DOWN sets the pressed state and notifies the
 * listener. Down and move events then go through select, which reports only when the cell changes.
 * Up or cancel clears both the pressed state and the highlighted cell and redraws. The highlighted
 * index is shared between touch handling and onDraw, which paints that cell red and shades the
 * whole ruler while pressed.
 */
package com.elnetec.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Vertical index ruler beside a contact list: a search mark on top, then A to Z and '#'. Touching
 * or dragging over a letter reports it through {@link OnAlphaChangedListener#onTextChanged(char)};
 * the search mark reports {@link OnAlphaChangedListener#onSearchPressed()}. The start and end of a
 * touch are reported through {@link OnAlphaChangedListener#onActionChanged(boolean)}.
 */
public class AlphaView extends View {

	public interface OnAlphaChangedListener {
		void onTextChanged(char c);

		void onSearchPressed();

		void onActionChanged(boolean pressed);
	}

	/** Index 0 is the search mark; the others are the letters reported to the listener. */
	private static final char SEARCH = 0;
	private static final char[] ALPHAS = { SEARCH, 'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'I', 'J', 'K', 'L',
			'M', 'N', 'O', 'P', 'Q', 'R', 'S', 'T', 'U', 'V', 'W', 'X', 'Y', 'Z', '#' };

	private OnAlphaChangedListener listener;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	/**
	 * Index of the highlighted cell, or -1 when there is none. It also keeps a held finger from
	 * repeating the same report.
	 */
	private int choose = -1;
	private boolean pressed;

	public AlphaView(Context context) {
		super(context);
		init();
	}

	public AlphaView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public AlphaView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		paint.setColor(Color.DKGRAY);
		paint.setTextAlign(Paint.Align.CENTER);
	}

	public void setOnRulerChangedListener(OnAlphaChangedListener listener) {
		this.listener = listener;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (pressed) {
			// Translucent black wash over the whole ruler while a finger is down.
			canvas.drawColor(0x40000000);
		}
		int width = getWidth();
		float cell = (float) getHeight() / ALPHAS.length;
		// Glyphs take 80% of the smaller of cell height and view width. For example, a ruler 560
		// px tall and 40 px wide has 20 px cells and gets 16 px text.
		paint.setTextSize(Math.min(cell * 0.8f, width * 0.8f));
		for (int i = 0; i < ALPHAS.length; i++) {
			paint.setColor(i == choose ? Color.RED : Color.DKGRAY);
			float cx = width / 2f;
			float cy = cell * i + cell / 2f;
			if (ALPHAS[i] == SEARCH) {
				// A small magnifier: a ring and a handle.
				float r = Math.min(cell, width) / 4f;
				paint.setStyle(Paint.Style.STROKE);
				paint.setStrokeWidth(Math.max(1f, r / 3f));
				canvas.drawCircle(cx - r / 3f, cy - r / 3f, r, paint);
				canvas.drawLine(cx + r / 3f, cy + r / 3f, cx + r, cy + r, paint);
				// Switches back to fill style so the letters drawn after the mark are solid.
				paint.setStyle(Paint.Style.FILL);
			} else {
				Paint.FontMetrics fm = paint.getFontMetrics();
				// Offsetting by half of ascent plus descent centres the glyph on cy, instead of
				// putting its baseline there.
				canvas.drawText(String.valueOf(ALPHAS[i]), cx, cy - (fm.ascent + fm.descent) / 2f, paint);
			}
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Scales y to a cell index. With 28 cells over 560 px, y = 45 gives 2.25, truncated to 2,
		// which is 'B'. Indexes outside the array are dropped in select.
		int index = (int) (event.getY() / getHeight() * ALPHAS.length);
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			pressed = true;
			if (listener != null) {
				listener.onActionChanged(true);
			}
			select(index);
			break;
		case MotionEvent.ACTION_MOVE:
			select(index);
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			pressed = false;
			// Resetting the choice lets the next touch report the same letter again.
			choose = -1;
			if (listener != null) {
				listener.onActionChanged(false);
			}
			invalidate();
			break;
		}
		// Returning true keeps the rest of the gesture's move and up events coming to this view.
		return true;
	}

	/** Reports the cell under the finger once per change of cell. */
	private void select(int index) {
		if (index < 0 || index >= ALPHAS.length || index == choose) {
			return;
		}
		choose = index;
		if (listener != null) {
			if (ALPHAS[index] == SEARCH) {
				listener.onSearchPressed();
			} else {
				listener.onTextChanged(ALPHAS[index]);
			}
		}
		invalidate();
	}
}
