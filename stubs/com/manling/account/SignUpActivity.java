// Stand-in for the ManLing sign-in module's sign-up / bind-account screen (outside code that can't
// be had): a plain screen, opened with the extra "fromType" ("BindUser" to bind a guest account).
package com.manling.account;

import android.app.Activity;

public class SignUpActivity extends Activity {
}
