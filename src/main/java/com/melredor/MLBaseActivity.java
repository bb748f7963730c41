package com.melredor;

import android.app.Activity;

/**
 * Base of the SDK's own screens (SplashActivity, RealNameActivity).
 */
public class MLBaseActivity extends Activity {
}
