/*
 * Keeps the cache ids (and times and counts) of the data sets a planning run fetched, by key
 * (MpsPlanCacheKeys), for the later steps of the run in this JVM.
 */
package kd.mmc.mps.common.plan;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class MpsPlanCacheManager {

	private static final Map<String, String> CACHE = new ConcurrentHashMap<>();

	public static String get(String key) {
		return CACHE.get(key);
	}

	public static void put(String key, String value) {
		CACHE.put(key, value);
	}

	public static void remove(String key) {
		CACHE.remove(key);
	}
}
