package com.ralnelia.lohsy.ljsomsh.ui;

import android.app.Activity;

/**
 * The SDK's activity, which a game's activity extends.
 */
public class PTActivity extends Activity {
}
