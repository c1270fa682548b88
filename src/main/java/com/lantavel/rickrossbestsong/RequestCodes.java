package com.lantavel.rickrossbestsong;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out a new request code on each call, so that PendingIntents whose Intents differ only in
 * their extras stay apart. The count starts from the clock, so codes keep growing across restarts.
 */
public class RequestCodes {
	private static final AtomicInteger lastCode =
			new AtomicInteger((int) (System.currentTimeMillis() / 1000));

	public static int next() {
		return lastCode.incrementAndGet();
	}
}
