/*
 * Helpers for scheduling on production lines. updateMergeKeyByFilter gives the unscheduled orders a
 * filter selects their merge key: orders with equal keys (same material, configuration and track
 * number) may be produced together.
 */
package kd.mmc.mps.business.helper.prolineschedule;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class ManualScheduleHelper {

	public static void updateMergeKeyByFilter(QFilter filter, String entityNumber) {
		DynamicObject[] orders = BusinessDataServiceHelper.load(entityNumber, "id,materiel,configure,tracknumber,mergekey",
				new QFilter[]{filter});
		for (DynamicObject order : orders) {
			order.set("mergekey", order.getLong("materiel_id") + "_" + order.getLong("configure") + "_"
					+ order.getLong("tracknumber"));
		}
		SaveServiceHelper.update(orders);
	}
}
