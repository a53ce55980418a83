// Stand-in for the host platform's metadata: the type of a whole record (header table and entries).
package kd.bos.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MainEntityType extends DynamicObjectType {
    public MainEntityType(String name, String table) {
        super(name, table, "fid");
    }
}
