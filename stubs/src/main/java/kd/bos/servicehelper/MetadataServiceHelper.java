/* Stand-in for the host platform (kd.bos): the entity types. */
package kd.bos.servicehelper;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;

public class MetadataServiceHelper {

    public static DynamicObjectType getDataEntityType(String entity) {
        return EntityMetadataCache.getDataEntityType(entity);
    }
}
