/* Stand-in for the host platform (kd.bos): reads bills from the store (as copies) and makes new ones. */
package kd.bos.servicehelper;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.DataStore;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {

    public static DynamicObject[] load(Object[] ids, DynamicObjectType type) {
        List<DynamicObject> list = DataStore.load(type.getName(), ids);
        return list.toArray(new DynamicObject[list.size()]);
    }

    /**
     * @return the whole bills matching every filter (null: all); the fields to select are not needed here
     */
    public static DynamicObject[] load(String entity, String selectFields, QFilter[] filters) {
        List<DynamicObject> list = QueryServiceHelper.select(entity, filters);
        return list.toArray(new DynamicObject[list.size()]);
    }

    public static DynamicObject newDynamicObject(String entity) {
        return new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
    }
}
