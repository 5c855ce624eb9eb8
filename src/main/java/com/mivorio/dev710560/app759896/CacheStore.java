/*
 * Declares a key-based store of cached items and typed values, with a CacheItem.CacheState per key
 * and a Callback that implementations can use to report a key moving to a new state.
 */
package com.mivorio.dev710560.app759896;

public interface CacheStore {
	CacheItem getItem(String key);
	String getStringValue(String key);
	CacheItem.CacheState getItemType(String key);
	String getStringOrDefault(String key);
	String getFilePath(String key);
	boolean isCached(String key);
	boolean isDownloaded(String key);
	String getLastKey();
	void setCallback(Callback callback);
	void putItem(String key, CacheItem.CacheState item);
	void putBoolean(String key, boolean value);
	void putString(String key, String value);
	void putInt(String key, int value);
	void putIntWithPolicy(String key, int value, CacheItem.CacheState item);
	interface Callback {
		void onItemChanged(String key, CacheItem.CacheState nextState);
	}
}
