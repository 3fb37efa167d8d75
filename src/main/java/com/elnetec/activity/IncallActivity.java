/*
 * An activity with no behaviour of its own beyond the platform defaults.
 */
package com.elnetec.activity;

import android.app.Activity;

public class IncallActivity extends Activity {
}
