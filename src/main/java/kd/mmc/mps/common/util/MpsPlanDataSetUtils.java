/*
 * Links entity properties with data-set columns for the raw SQL saves of a planning run: the
 * column of a property (named and aliased by its DB column) and a row's value as a column type;
 * and the select of a data source's fields, named by the fields they fill.
 */
package kd.mmc.mps.common.util;

import java.util.Comparator;
import java.util.Set;
import java.util.TreeSet;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class MpsPlanDataSetUtils {

	/** The value of fieldName in row (laid out by rowMeta) as dataType; null when the field is absent. */
	public static Object get(RowMeta rowMeta, Row row, String fieldName, DataType dataType) {
		if (fieldName == null || rowMeta.getField(fieldName, false) == null) {
			return null;
		}
		Object value = row.get(fieldName);
		return dataType == null ? value : dataType.convert(value);
	}

	/** The column of a property: named and aliased by the property's DB column, typed by its value type. */
	public static Field getField(IDataEntityProperty property) {
		return new Field(property.getAlias(), DataType.of(property.getPropertyType()));
	}

	/**
	 * "source field dest field, ..." from the data source's field transfer rows, in the order of the
	 * dest fields, so that sources filling the same fields give data sets that can be unioned.
	 */
	public static String getTransferSelectFields(DynamicObject dataSource) {
		Set<String> fields = new TreeSet<>(Comparator.comparing((String f) -> f.substring(f.indexOf(' ') + 1)));
		for (DynamicObject transfer : QueryServiceHelper.query("mrp_billfieldtransfer",
				"entryentity.sourcefieldflag sourcefieldflag, entryentity.destfieldflag destfieldflag",
				new QFilter[]{new QFilter("id", "=", dataSource.getLong("billfieldtransfer_id"))})) {
			String source = transfer.getString("sourcefieldflag");
			String dest = transfer.getString("destfieldflag");
			if (StringUtils.isNotBlank(source) && StringUtils.isNotBlank(dest)) {
				fields.add(source + " " + dest);
			}
		}
		return String.join(",", fields);
	}
}
