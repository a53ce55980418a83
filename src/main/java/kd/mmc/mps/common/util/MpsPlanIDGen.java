/*
 * Ids for the records and entry rows a planning run writes with raw SQL, from the platform's id
 * service (the same source the record saves use).
 */
package kd.mmc.mps.common.util;

import kd.bos.id.ID;

public class MpsPlanIDGen {

	/** count is the number of rows the ids are for; each next() asks the id service for one. */
	public MpsPlanIDGen(int count) {
	}

	public long next() {
		return ID.genLongId();
	}
}
