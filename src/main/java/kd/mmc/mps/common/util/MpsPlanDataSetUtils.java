/*
 * Links entity properties with data-set columns for the raw SQL saves of a planning run: the
 * column of a property (named and aliased by its DB column) and a row's value as a column type.
 */
package kd.mmc.mps.common.util;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.metadata.IDataEntityProperty;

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
}
