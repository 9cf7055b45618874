/*
 * Declares only the Listener through which the cache reports a uri's new status.
 */
package com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3;

/**
 * The audio cache as the screens hold it; AudioCacheService implements it.
 */
public interface AudioCacheControl {
	interface Listener {
		void onChange(String uri, CacheItem.Status status);
	}
}
