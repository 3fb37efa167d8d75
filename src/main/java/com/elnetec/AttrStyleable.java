package com.elnetec;

/**
 * The attribute arrays of the ui.view widgets (declared in res/values/attrs.xml), for
 * obtainStyledAttributes. The widgets read them by index; the comments give each index.
 */
public final class AttrStyleable {

    private AttrStyleable() {
    }

    /** 0 duration, 1 primary tint, 2 icon, 3 elevation, 5 label, 7 secondary tint, 8 expanded icon,
     *  9 color, 10 bottom offset, 11 highlight color (4 and 6 unused). */
    public static final int[] BottomActionMenu = R.styleable.BottomActionMenu;

    /** 0 background colours. */
    public static final int[] RoundedView = R.styleable.RoundedView;

    /** 0 font file name under assets/fonts. */
    public static final int[] TextFont = R.styleable.TextFont;

    /** 0 max, 1 progress, 2 progress colour, 3 track thickness, 4 thumb colour, 5 thumb size. */
    public static final int[] ProgressBar = R.styleable.ProgressBar;

    /** 0 android:scaleType, 1 border colour, 2 border width, 3 corner radius, 4 oval,
     *  5 round background. */
    public static final int[] RoundedConnerImageView = R.styleable.RoundedConnerImageView;

    /** 0 height ratio, 1 width ratio, 2 width fixed (0 = fixed). */
    public static final int[] ScaledImageView = R.styleable.ScaledImageView;
}
