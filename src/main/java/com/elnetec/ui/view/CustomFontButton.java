/*
 * A button whose typeface is loaded through FontLoader from "fonts/" plus a name. The name comes
 * from TextFont attribute 0, or from the font_thin string when that attribute is unset. Each
 * constructor ends by calling applyFont, and a failed load keeps the current typeface.
 */
package com.elnetec.ui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;

import com.elnetec.R;
import com.elnetec.utils.FontLoader;

public class CustomFontButton extends AppCompatButton {
    /**
     * Null until the constructor reads the attribute; applyFont replaces null with the default
     * name.
     */
    String fontName = null;

    public CustomFontButton(Context context) {
        super(context);
        applyFont();
    }

    public CustomFontButton(Context context, AttributeSet attrs) {
        // Delegates so every XML path reads the font attribute, with the theme's button style.
        this(context, attrs, R.attr.buttonStyle);
    }

    public CustomFontButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Passing defStyleAttr lets the theme's button style supply the font when the XML leaves
        // it out.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.TextFont, defStyleAttr, 0);
        fontName = a.getString(0);
        applyFont();
        try{
            a.recycle();
        }catch (Exception ex)
        {

        }
    }

    private void applyFont() {
        if (fontName == null)
            fontName = getContext().getString(R.string.font_thin);

        try {
            // A name "thin.ttf" loads "fonts/thin.ttf"; any exception is swallowed and the
            // typeface is left unchanged.
            setTypeface(FontLoader.load(getContext(), "fonts/" + fontName));
        } catch (Exception ex) {
        }

    }
}
