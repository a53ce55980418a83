// Stand-in for the host platform's record object: values by property name, references loaded on
// demand from the record store, entries as DynamicObjectCollection.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.EntryProp;
import kd.bos.host.Store;

/**
 * Keeps plain values by property name and a reference's id under name_id, with loaded referenced
 * records in a separate map. get creates entry collections on first read and loads a reference
 * through Store only when its id is a nonzero Long. It also follows unknown dotted keys such as
 * "x.id" or "x.name" through references. set converts values through Store and drops a cached
 * reference whenever that reference or its _id side is set.
 */
public class DynamicObject {
    private final DynamicObjectType type;
    private final Map<String, Object> values = new HashMap<>();
    private final Map<String, DynamicObject> refs = new HashMap<>();

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public Object getPkValue() {
        return values.get("id");
    }

    public Object get(String key) {
        IDataEntityProperty p = type.getProperty(key);
        if (p instanceof EntryProp) {
            return getDynamicObjectCollection(key);
        }
        if (p instanceof DynamicProperty && ((DynamicProperty) p).isReference()) {
            return reference(key, (DynamicProperty) p);
        }
        if (p == null && key.indexOf('.') > 0 && !values.containsKey(key)) {
            int dot = key.indexOf('.');
            if (key.substring(dot).equals(".id") && values.containsKey(key.substring(0, dot) + "_id")) {
                return values.get(key.substring(0, dot) + "_id");
            }
            Object head = get(key.substring(0, dot));
            return head instanceof DynamicObject ? ((DynamicObject) head).get(key.substring(dot + 1)) : null;
        }
        return values.get(key);
    }

    private DynamicObject reference(String key, DynamicProperty p) {
        DynamicObject ref = refs.get(key);
        Object id = values.get(key + "_id");
        if (ref == null && id instanceof Long && (Long) id != 0L) {
            // "@field": the referenced entity is named by another field of the record (a type field)
            String entity = p.getRefEntity().startsWith("@") ? getString(p.getRefEntity().substring(1)) : p.getRefEntity();
            ref = Store.loadOne(entity, id);
            if (ref != null) {
                refs.put(key, ref);
            }
        }
        return ref;
    }

    public void set(String key, Object value) {
        IDataEntityProperty p = type.getProperty(key);
        if (p instanceof DynamicProperty && ((DynamicProperty) p).isReference()) {
            refs.remove(key);
            if (value instanceof DynamicObject) {
                refs.put(key, (DynamicObject) value);
                value = ((DynamicObject) value).getPkValue();
            }
            values.put(key + "_id", Store.convert(value, Long.class));
        } else if (p instanceof DynamicProperty && p.getName().endsWith("_id")) {
            refs.remove(key.substring(0, key.length() - 3));
            values.put(key, Store.convert(value, Long.class));
        } else if (p instanceof EntryProp) {
            values.put(key, value);
        } else {
            values.put(key, p == null ? value : Store.convert(value, p.getPropertyType()));
        }
    }

    public DynamicObjectCollection getDynamicObjectCollection(String key) {
        Object v = values.get(key);
        if (v == null && type.getProperty(key) instanceof EntryProp) {
            v = new DynamicObjectCollection(((EntryProp) type.getProperty(key)).getDynamicCollectionItemPropertyType());
            values.put(key, v);
        }
        return (DynamicObjectCollection) v;
    }

    public DynamicObject getDynamicObject(String key) {
        Object v = get(key);
        return v instanceof DynamicObject ? (DynamicObject) v : null;
    }

    public String getString(String key) {
        Object v = get(key);
        return v == null ? null : v instanceof DynamicObject ? String.valueOf(((DynamicObject) v).getPkValue()) : v.toString();
    }

    public long getLong(String key) {
        Long v = (Long) Store.convert(get(key), Long.class);
        return v == null ? 0L : v;
    }

    public int getInt(String key) {
        Integer v = (Integer) Store.convert(get(key), Integer.class);
        return v == null ? 0 : v;
    }

    public boolean getBoolean(String key) {
        return Boolean.TRUE.equals(Store.convert(get(key), Boolean.class));
    }

    public BigDecimal getBigDecimal(String key) {
        BigDecimal v = (BigDecimal) Store.convert(get(key), BigDecimal.class);
        return v == null ? BigDecimal.ZERO : v;
    }

    public Date getDate(String key) {
        return (Date) Store.convert(get(key), Date.class);
    }

    @Override
    public String toString() {
        return Store.describe(this);
    }
}
