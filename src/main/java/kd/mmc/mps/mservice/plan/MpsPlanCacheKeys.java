/*
 * Keys of MpsPlanCacheManager, one set per ctx id (run): the fetched resource data of each data
 * source and type (cache id, fetch time, row count), the matched demand detail, the unscheduled
 * orders to split and the common consumption.
 */
package kd.mmc.mps.mservice.plan;

public class MpsPlanCacheKeys {

	private static final String PREFIX = "mpsplan_";

	public static String detailDemandDataCacheKey(Long ctxId) {
		return PREFIX + ctxId + "_detaildemand";
	}

	public static String unscheduDataChacheKey(Long ctxId) {
		return PREFIX + ctxId + "_unschedu";
	}

	public static String commonConsumptionDataCacheKey(Long ctxId) {
		return PREFIX + ctxId + "_commonconsumption";
	}

	public static String resourceDataCacheKey(Long ctxId, Long dataSourceId, String resourceType) {
		return PREFIX + ctxId + "_" + resourceType + "_" + dataSourceId;
	}

	public static String resourceDataTimeCacheKey(Long ctxId, Long dataSourceId, String resourceType) {
		return resourceDataCacheKey(ctxId, dataSourceId, resourceType) + "_time";
	}

	public static String resourceDataCountCacheKey(Long ctxId, Long dataSourceId, String resourceType) {
		return resourceDataCacheKey(ctxId, dataSourceId, resourceType) + "_count";
	}
}
