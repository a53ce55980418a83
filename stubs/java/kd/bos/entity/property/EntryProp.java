// Stand-in for the host platform's metadata: an entry (rows in their own table) or a
// multi-reference (rows holding `fbasedataid`) of a record.
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class EntryProp implements IDataEntityProperty {
    private final String name;
    private final DynamicObjectType itemType;

    public EntryProp(String name, DynamicObjectType itemType) {
        this.name = name;
        this.itemType = itemType;
    }

    public DynamicObjectType getDynamicCollectionItemPropertyType() {
        return itemType;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getAlias() {
        return "";
    }

    @Override
    public Class<?> getPropertyType() {
        return DynamicObjectCollection.class;
    }

    @Override
    public boolean isDbIgnore() {
        return true;
    }
}
