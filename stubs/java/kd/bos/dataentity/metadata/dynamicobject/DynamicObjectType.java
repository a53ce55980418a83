// Stand-in for the host platform's metadata: the type of a record or of an entry row (its table,
// key column and properties).
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

/**
 * Properties keep adding order in the list; getProperty finds them by name, and a later property
 * with the same name wins.
 */
public class DynamicObjectType {
    private final String name;
    private final String table;
    private final String pkAlias;
    private final DataEntityPropertyCollection properties = new DataEntityPropertyCollection();
    private final Map<String, IDataEntityProperty> byName = new LinkedHashMap<>();

    public DynamicObjectType(String name, String table, String pkAlias) {
        this.name = name;
        this.table = table;
        this.pkAlias = pkAlias;
    }

    public String getName() {
        return name;
    }

    public String getTable() {
        return table;
    }

    public String getPkAlias() {
        return pkAlias;
    }

    public void addProperty(IDataEntityProperty property) {
        properties.add(property);
        byName.put(property.getName(), property);
    }

    public DataEntityPropertyCollection getProperties() {
        return properties;
    }

    public IDataEntityProperty getProperty(String name) {
        return byName.get(name);
    }
}
