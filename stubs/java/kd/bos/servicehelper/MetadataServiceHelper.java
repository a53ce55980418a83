// Stand-in for the host platform's metadata service: entity types read from the schema files.
package kd.bos.servicehelper;

import kd.bos.entity.MainEntityType;
import kd.bos.host.Store;

public class MetadataServiceHelper {
    public static MainEntityType getDataEntityType(String entityNumber) {
        return Store.type(entityNumber);
    }
}
