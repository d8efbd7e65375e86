/*
 * Stand-in for OIM's Java client API, written from the connector's calls: a role, with attributes such as Role Name and Role Description.
 */
package oracle.iam.identity.rolemgmt.vo;

import java.io.Serializable;
import java.util.HashMap;

public class Role implements Serializable {

    private final String entityId;
    private final HashMap<String, Object> attributes;

    public Role(String entityId, HashMap<String, Object> attributes) {
        this.entityId = entityId;
        this.attributes = attributes;
    }

    public String getEntityId() {
        return entityId;
    }

    public String getName() {
        return (String) attributes.get("Role Name");
    }

    public Object getAttribute(String name) {
        return attributes.get(name);
    }
}
