// Stand-in for the host platform's record service: whole records (with entries) from the record store.
package kd.bos.servicehelper;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.MainEntityType;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {
    public static DynamicObject loadSingle(Object pk, String entityNumber) {
        return Store.loadOne(entityNumber, pk);
    }

    /**
     * selectFields is ignored and the whole record is loaded. The platform's overload loads only
     * the listed fields.
     */
    public static DynamicObject loadSingle(Object pk, String entityNumber, String selectFields) {
        return Store.loadOne(entityNumber, pk);
    }

    /**
     * No cache is used here; the record is read straight from the record store, unlike the
     * platform's cached load.
     */
    public static DynamicObject loadSingleFromCache(Object pk, String entityNumber) {
        return Store.loadOne(entityNumber, pk);
    }

    public static DynamicObject loadSingleFromCache(String entityNumber, QFilter[] filters) {
        List<Object> ids = Store.ids(entityNumber, filters);
        return ids.isEmpty() ? null : Store.loadOne(entityNumber, ids.get(0));
    }

    /**
     * selectFields is ignored, so every field and entry is loaded, not just the listed ones.
     */
    public static DynamicObject[] load(String entityNumber, String selectFields, QFilter[] filters) {
        return Store.load(Store.type(entityNumber), Store.ids(entityNumber, filters)).toArray(new DynamicObject[0]);
    }

    public static DynamicObject[] load(Object[] pks, DynamicObjectType type) {
        return Store.load((MainEntityType) type, Arrays.asList(pks)).toArray(new DynamicObject[0]);
    }

    public static Map<Object, DynamicObject> loadFromCache(String entityNumber, QFilter[] filters) {
        Map<Object, DynamicObject> map = new LinkedHashMap<>();
        for (DynamicObject o : load(entityNumber, "", filters)) {
            map.put(o.getPkValue(), o);
        }
        return map;
    }

    public static DynamicObject newDynamicObject(String entityNumber) {
        return new DynamicObject(Store.type(entityNumber));
    }
}
