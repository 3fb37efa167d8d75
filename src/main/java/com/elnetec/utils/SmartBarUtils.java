/*
 * Calls an optional action-bar method by name through reflection, so the same code runs against
 * action bars that lack it. Any failure is logged at debug level and otherwise ignored.
 */
package com.elnetec.utils;

import android.util.Log;

import java.lang.reflect.Method;

/**
 * Action-bar calls that exist only on builds with a bottom "smart bar" (bottom action-bar tabs).
 * They are made by reflection, so on a stock build nothing happens.
 */
public class SmartBarUtils {
	private static final String THIS_FILE = "SmartBarUtils";

	/** Lets the action bar's tab view collapse into the bottom bar. */
	public static void setActionBarViewCollapsable(Object actionBar, boolean collapsable) {
		if (actionBar == null) {
			return;
		}
		try {
			// getMethod finds only public methods whose parameter is exactly the primitive
			// boolean.
			Method method = actionBar.getClass().getMethod("setActionBarViewCollapsable",
					new Class[] { boolean.class });
			method.invoke(actionBar, new Object[] { Boolean.valueOf(collapsable) });
		} catch (Exception e) {
			Log.d(THIS_FILE, "setActionBarViewCollapsable not supported: " + e);
		}
	}
}
