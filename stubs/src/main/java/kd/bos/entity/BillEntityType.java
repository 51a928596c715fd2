/* Stand-in for the host platform (kd.bos): the type of a bill entity. */
package kd.bos.entity;

import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class BillEntityType extends DynamicObjectType {

    public BillEntityType(String name, Map<String, String> displayNames) {
        super(name, displayNames);
    }

    public String getDBRouteKey() {
        return "occ";
    }
}
