/* Stand-in for the host platform (kd.bos): the type of a data object, named by its entity, entry or property key. */
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class DynamicObjectType {
    private final String name;
    private final Map<String, String> displayNames;
    /** the properties that objects of this type hold */
    private final Set<String> properties = ConcurrentHashMap.newKeySet();

    public DynamicObjectType(String name, Map<String, String> displayNames) {
        this.name = name;
        this.displayNames = displayNames == null ? Collections.<String, String>emptyMap() : displayNames;
    }

    public String getName() {
        return name;
    }

    /**
     * @return the property, or null when no object of this type holds it and metadata.json does not declare it
     */
    public DynamicProperty getProperty(String propertyName) {
        if (!properties.contains(propertyName) && !displayNames.containsKey(propertyName)) {
            return null;
        }
        return new DynamicProperty(propertyName, displayNames.getOrDefault(propertyName, propertyName));
    }

    public void registerProperty(String propertyName) {
        properties.add(propertyName);
    }
}
