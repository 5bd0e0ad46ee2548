/*
 * Stand-in for the GuoHe ad SDK's manager (com.guohead.sdk), which is an ad service and is not
 * rebuilt here. The screens call finish when they close; there is nothing to release.
 */
package com.guohead.sdk;

import android.app.Activity;

public class GuoheAdManager {

	public static void finish(Activity activity) {
	}
}
