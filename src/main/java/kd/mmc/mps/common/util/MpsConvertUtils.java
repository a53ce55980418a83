/*
 * Value conversions for planning data read from data sets and records.
 */
package kd.mmc.mps.common.util;

import java.math.BigDecimal;

public class MpsConvertUtils {

	/** A number or numeric text as a Long; null or blank gives 0. */
	public static Long toLong(Object value) {
		if (value instanceof Number) {
			return ((Number) value).longValue();
		}
		if (value == null || value.toString().trim().isEmpty()) {
			return 0L;
		}
		return new BigDecimal(value.toString().trim()).longValue();
	}
}
