/*
 * Stand-in for the host's API: one object read from the managed system, an identity and its
 * attributes.
 */
package branobex.object;

import java.util.LinkedHashMap;
import java.util.Map;

public class ResourceObject {

    private String identity;
    private String objectType;
    private final Map<String, Object> attributes = new LinkedHashMap<>();

    public String getIdentity() {
        return identity;
    }

    public void setIdentity(String identity) {
        this.identity = identity;
    }

    public void setObjectType(String objectType) {
        this.objectType = objectType;
    }

    public Map<String, Object> getAttributes() {
        return attributes;
    }

    public Object get(String name) {
        return attributes.get(name);
    }

    public void setAttribute(String name, Object value) {
        attributes.put(name, value);
    }

    public void put(String name, Object value) {
        attributes.put(name, value);
    }

    @Override
    public String toString() {
        return objectType + " " + identity + " " + attributes;
    }
}
