/*
 * Custom service of the demand fetch: gives each demand row the base unit of its material
 * (bd_material.baseunit) in a column baseunit, unless the rows already have one.
 */
package kd.mmc.mps.calcnode.newcalc;

import java.util.Arrays;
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
		if (!Arrays.asList(fieldNames).contains("materiel") || Arrays.asList(fieldNames).contains("baseunit")) {
			return data;
		}
		Set<Long> materialIds = new HashSet<>();
		for (Row row : data.copy()) {
			if (row.getLong("materiel") != null) {
				materialIds.add(row.getLong("materiel"));
			}
		}
		if (materialIds.isEmpty()) {
			return data.addNullField("baseunit");
		}
		DataSet baseUnits = QueryServiceHelper.queryDataSet(getClass().getSimpleName(), "bd_material",
				"id unitmaterial, baseunit baseunit", new QFilter[]{new QFilter("id", "in", materialIds)}, null);
		return data.leftJoin(baseUnits).on("materiel", "unitmaterial").select(fieldNames, new String[]{"baseunit"}).finish();
	}
}
