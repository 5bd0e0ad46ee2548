/*
 * A single no-argument callback tells implementers only that parsing ended, not its result.
 */
package com.garbetix.hkliya.downloader.listener;

/**
 * 解析后的监听器
 *
 */
public interface OnParseListener {
	void onComplete();
}
