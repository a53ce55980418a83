/*
 * Kinds of resource data a planning run fetches from its data sources; the names are part of the
 * cache keys under which the fetched data sets are kept.
 */
package kd.mmc.mps.common.consts;

public enum MpsPlanResourceType {
	// 需求
	DEMAND,
	// 供应
	SUPPLY,
	// 消耗
	CONSUMPTION
}
