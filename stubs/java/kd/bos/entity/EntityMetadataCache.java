// Stand-in for the host platform's metadata cache: entity types read from the schema files.
package kd.bos.entity;

import kd.bos.host.Store;

public class EntityMetadataCache {
    public static MainEntityType getDataEntityType(String entityNumber) {
        return Store.type(entityNumber);
    }
}
