/*
 * Carries no data or behaviour, only the two choices described below.
 */
package com.elnetec.ui.activities;

/**
 * Colour scheme of the BaseActivity toolbar: the default one on the primary colour, or white with
 * dark text and icons.
 */
public enum ToolbarStyle {
    STYLE_DEFAULT,
    STYLE_WHITE
}
