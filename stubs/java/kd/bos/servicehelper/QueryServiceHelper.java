// Stand-in for the host platform's query service: flat rows from the record store, as record-like
// rows or as a data set.
package kd.bos.servicehelper;

import java.util.List;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {
    public static DynamicObjectCollection query(String entityNumber, String selectFields, QFilter[] filters) {
        return query(entityNumber, selectFields, filters, null, -1);
    }

    public static DynamicObjectCollection query(String entityNumber, String selectFields, QFilter[] filters, String orderBy, int top) {
        Store.Query q = Store.query(entityNumber, selectFields, filters, orderBy, top);
        DynamicObjectType rowType = new DynamicObjectType(entityNumber, null, null);
        for (int i = 0; i < q.names.size(); i++) {
            rowType.addProperty(new DynamicProperty(q.names.get(i), q.names.get(i), q.types.get(i), false, null));
        }
        DynamicObjectCollection rows = new DynamicObjectCollection(rowType);
        for (Object[] values : q.rows) {
            DynamicObject row = rows.addNew();
            for (int i = 0; i < values.length; i++) {
                row.set(q.names.get(i), values[i]);
            }
        }
        return rows;
    }

    public static DataSet queryDataSet(String algoKey, String entityNumber, String selectFields, QFilter[] filters, String orderBy) {
        Store.Query q = Store.query(entityNumber, selectFields, filters, orderBy, -1);
        Field[] fields = new Field[q.names.size()];
        for (int i = 0; i < fields.length; i++) {
            fields[i] = new Field(q.names.get(i), DataType.of(q.types.get(i)));
        }
        return Algo.fromRows(new RowMeta(fields), q.rows);
    }

    /**
     * orderBy is ignored, so keys come back in the store's order. The platform sorts them by
     * orderBy before applying top.
     */
    public static List<Object> queryPrimaryKeys(String entityNumber, QFilter[] filters, String orderBy, int top) {
        List<Object> ids = Store.ids(entityNumber, filters);
        return top > 0 && ids.size() > top ? ids.subList(0, top) : ids;
    }
}
