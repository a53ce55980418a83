/*
 * Custom service of the demand fetch: gives each demand row the base unit of its material
 * (bd_material.baseunit) in a column baseunit.
 */
package kd.mmc.mps.calcnode.newcalc;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class MpsAddBaseUnitCustomeService implements AbstractGetResourceDataStep.FetchDataCustomService {

	@Override
	public DataSet process(DataSet data, Map<String, Object> params) {
		String[] fieldNames = data.getRowMeta().getFieldNames();
		Set<Long> materialIds = new HashSet<>();
		for (Row row : data.copy()) {
			materialIds.add(row.getLong("materiel"));
		}
		DataSet baseUnits = QueryServiceHelper.queryDataSet(getClass().getSimpleName(), "bd_material",
				"id unitmaterial, baseunit baseunit", new QFilter[]{new QFilter("id", "in", materialIds)}, null);
		return data.leftJoin(baseUnits).on("materiel", "unitmaterial").select(fieldNames, new String[]{"baseunit"}).finish();
	}
}
