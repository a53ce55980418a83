/*
 * Settings of line scheduling: the Redis server holding the ids of the orders a run schedules.
 */
package kd.mmc.mps.common.util;

public class MPSScheduleUtils {

    /** System property mps.redis.url, else environment MPS_REDIS_URL, else redis://localhost:6379. */
    public static String getUrl() {
        String url = System.getProperty("mps.redis.url", System.getenv("MPS_REDIS_URL"));
        return url == null || url.isEmpty() ? "redis://localhost:6379" : url;
    }
}
