/*
 * Declares an activity that adds nothing to the platform Activity class.
 */
package com.zenravik.a19m;

import android.app.Activity;

public class IndexActivity extends Activity {
}
