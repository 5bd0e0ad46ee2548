/*
 * Stand-in for the GuoHe ad SDK's ad view (com.guohead.sdk), which is an ad service and is not
 * rebuilt here. It is an empty layout that the screens add to their ad footer; it shows no ads.
 */
package com.guohead.sdk;

import android.app.Activity;
import android.widget.LinearLayout;

public class GuoheAdLayout extends LinearLayout {

	public GuoheAdLayout(Activity activity) {
		super(activity);
	}
}
