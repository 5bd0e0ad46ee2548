/*
 * Builds MainActivity with startMain, then prints the count tip followed by every row title to
 * standard output. It asserts nothing, so what the screen shows cannot make it fail.
 */
package com.garbetix.hkliya.downloader;

import android.widget.TextView;

import com.garbetix.hkliya.downloader.activity.MainActivity;

import org.junit.Test;

/**
 * Starts the app as its users run it: MainActivity under Robolectric, the song site being the
 * stand-in of stubs/site. It prints what the main screen shows. Not part of the test run.
 */
public class Start extends AppTestBase {

	@Test
	public void mainScreen() {
		MainActivity main = startMain();
		System.out.println(((TextView) main.findViewById(R.id.tip)).getText());
		for (String title : texts(main, R.id.title)) {
			System.out.println(title);
		}
	}
}
