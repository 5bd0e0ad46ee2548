/*
 * Activity with no layout or behaviour beyond the base onCreate.
 */
package com.garbetix.hkliya.downloader.activity;

import android.app.Activity;
import android.os.Bundle;

public class SetupActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

}
