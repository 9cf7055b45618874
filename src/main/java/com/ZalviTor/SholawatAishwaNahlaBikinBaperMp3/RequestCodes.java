/*
 * A process-wide counter; synchronized gives concurrent callers distinct codes, which start again
 * from 1 in each new process.
 */
package com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3;

/**
 * Hands out PendingIntent request codes, a new one on each call, so that PendingIntents that differ
 * only in their extras are not merged.
 */
public final class RequestCodes {
	private static int lastCode;

	private RequestCodes() {
	}

	public static synchronized int next() {
		return ++lastCode;
	}
}
