/*
 * Sets the typeface once, while the view is built: every constructor ends in loadFont, the
 * inflating ones passing the TextFont value from the layout or style, the code-only one passing
 * null so the default font name applies.
 */
package com.elnetec.ui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import com.elnetec.R;
import com.elnetec.utils.FontLoader;

/**
 * A text view in an asset font: the TextFont attribute names the file under assets/fonts, and
 * R.string.font_thin is used when it names none. A font that cannot be loaded leaves the default
 * typeface.
 */
public class CustomFontTextView extends AppCompatTextView {

    public CustomFontTextView(Context context) {
        super(context);
        loadFont(null);
    }

    public CustomFontTextView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.textViewStyle);
    }

    public CustomFontTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // getString gives null when TextFont is unset; loadFont then falls back to
        // R.string.font_thin.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.TextFont, defStyleAttr, 0);
        String fontName = a.getString(0);
        a.recycle();
        loadFont(fontName);
    }

    private void loadFont(String fontName) {
        if (fontName == null) {
            fontName = getContext().getString(R.string.font_thin);
        }
        // The asset path is built under fonts/, and any RuntimeException from loading is caught so
        // that construction still completes.
        try {
            setTypeface(FontLoader.load(getContext(), "fonts/" + fontName));
        } catch (RuntimeException e) {
            // the default typeface stays
        }
    }
}
