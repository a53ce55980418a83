// Stand-in for the host platform's metadata: a simple field, a reference (object side `x`, id side
// `x_id`) or an entry property, as read from a schema file.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DynamicProperty implements IDataEntityProperty {
    private final String name;
    private final String alias;
    private final Class<?> type;
    private final boolean dbIgnore;
    /** entity number of the referenced entity, for both sides of a reference */
    private final String refEntity;

    public DynamicProperty(String name, String alias, Class<?> type, boolean dbIgnore, String refEntity) {
        this.name = name;
        this.alias = alias;
        this.type = type;
        this.dbIgnore = dbIgnore;
        this.refEntity = refEntity;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getAlias() {
        return alias;
    }

    @Override
    public Class<?> getPropertyType() {
        return type;
    }

    @Override
    public boolean isDbIgnore() {
        return dbIgnore;
    }

    public String getRefEntity() {
        return refEntity;
    }

    /** the object side of a reference */
    public boolean isReference() {
        return refEntity != null && dbIgnore;
    }
}
