/*
 * Activity with no code of its own; its starts and stops still reach registered lifecycle
 * callbacks.
 */
package com.lanneria.android.client.ui;

import android.app.Activity;

public class VideoActivity extends Activity {
}
