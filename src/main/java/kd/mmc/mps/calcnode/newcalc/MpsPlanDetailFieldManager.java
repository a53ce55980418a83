/*
 * Field lists for saving demand as unscheduled orders (mps_unscheduledorders): the order fields
 * matched against demand, the fixed header columns every new order gets, and the demand columns
 * that fill the header and entry columns. Each call gives a fresh collection in a fixed order.
 */
package kd.mmc.mps.calcnode.newcalc;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class MpsPlanDetailFieldManager {

	/** Order fields read to match a demand row and to find what changed in it. */
	public static Set<String> getUnscheduSelectFieldSet() {
		return new LinkedHashSet<>(Arrays.asList("id", "schedustatus", "materiel", "orderqty", "demanddate",
				"sourceunit", "sourcebilltype", "sourcebillid", "sourcebillentryid"));
	}

	/** Header columns set for every new order whatever the demand holds. */
	public static Set<String> getUnscheduFieldSet() {
		return new LinkedHashSet<>(Arrays.asList("fid", "fbillno", "fbillstatus", "fschedustatus", "fdatasource",
				"fcreatetime", "fcreatorid", "fctxid"));
	}

	/** Header column -> demand field; empty, filled by the caller from the demand's columns. */
	public static Map<String, String> getDemandDetailFieldMap() {
		return new LinkedHashMap<>();
	}

	/** Entry column -> demand field: a new order's whole quantity is unscheduled, none assigned. */
	public static Map<String, String> getUnscheduEntityFieldMap() {
		Map<String, String> map = new LinkedHashMap<>();
		map.put("funscheduledqty", "orderqty");
		map.put("fassaginedqty", null);
		return map;
	}
}
