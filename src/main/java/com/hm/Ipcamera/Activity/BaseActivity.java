package com.hm.Ipcamera.Activity;

import android.app.Activity;

/**
 * Base of the screens in this package.
 */
public class BaseActivity extends Activity {
}
