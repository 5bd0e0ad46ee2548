/*
 * Shows an object's toString text as a long Android toast.
 */
package com.garbetix.hkliya.downloader.util;

import android.content.Context;
import android.widget.Toast;

public class LogUtil {

	public static void print(Context ctx, Object msg) {
		// A null msg throws NullPointerException.
		Toast.makeText(ctx, msg.toString(), Toast.LENGTH_LONG).show();
	}

}
