/*
 * Formats doubles to two decimal places through one shared DecimalFormat, created on first use.
 */
package com.garbetix.hkliya.downloader.util;

import java.text.DecimalFormat;

public class FormatUtils {

	private static DecimalFormat formatter;

	public static DecimalFormat getFormatter() {
		if (formatter == null) {
			// Without a leading zero digit, 0.5 formats as ".50".
			formatter = new DecimalFormat("#.00");
		}
		return formatter;
	}

	public static String format(double number) {
		return getFormatter().format(number);
	}
}
