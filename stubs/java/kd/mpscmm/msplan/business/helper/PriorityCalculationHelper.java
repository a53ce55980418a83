// Stand-in for the planning runner's priority calculation: orders the rows of a data set by the
// fields of a priority model (msplan_priority_model rows: fieldflag = column, sorttype "asc" or
// "desc"); an empty value ranks last either way, ties keep the incoming order, and fields the data
// set lacks are passed over. Like the data sets' own derived sets, it leaves the input's rows unread.
package kd.mpscmm.msplan.business.helper;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class PriorityCalculationHelper {

    public static DataSet sortByDataSet(long priorityModelId, DataSet data) {
        RowMeta meta = data.getRowMeta();
        List<Row> rows = new ArrayList<>();
        for (Row row : data.copy()) {
            rows.add(row);
        }
        DynamicObject model = priorityModelId == 0L ? null : BusinessDataServiceHelper.loadSingle(priorityModelId, "msplan_priority_model");
        Comparator<Row> order = (a, b) -> 0;
        for (DynamicObject entry : model == null ? new ArrayList<DynamicObject>() : model.getDynamicObjectCollection("entryentity")) {
            int field = meta.getFieldIndex(entry.getString("fieldflag"));
            boolean desc = "desc".equalsIgnoreCase(entry.getString("sorttype"));
            if (field >= 0) {
                order = order.thenComparing((a, b) -> compare(a.get(field), b.get(field), desc));
            }
        }
        rows.sort(order);
        List<Object[]> values = new ArrayList<>(rows.size());
        for (Row row : rows) {
            Object[] v = new Object[meta.getFieldCount()];
            for (int i = 0; i < v.length; i++) {
                v[i] = row.get(i);
            }
            values.add(v);
        }
        return Algo.fromRows(meta, values);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static int compare(Object a, Object b, boolean desc) {
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : 1) : -1;
        }
        int c = ((Comparable) a).compareTo(b);
        return desc ? -c : c;
    }
}
