package com.welvolor.android.ui;

import android.app.Activity;

/**
 * Agreement screen type. SdkCore skips the splash check when this activity resumes.
 */
public class BRUIAgreement extends Activity {
}
