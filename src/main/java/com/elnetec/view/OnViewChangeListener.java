/*
 * Called with the page index whenever ScrollLayout reports a page.
 */
package com.elnetec.view;

/**
 * Told by ScrollLayout which page is now shown.
 */
public interface OnViewChangeListener {
	void OnViewChange(int page);
}
