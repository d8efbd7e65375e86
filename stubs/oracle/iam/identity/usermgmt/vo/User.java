/*
 * Stand-in for OIM's Java client API, written from the connector's calls: a user: its key and its attributes by name.
 */
package oracle.iam.identity.usermgmt.vo;

import java.io.Serializable;
import java.util.HashMap;

public class User implements Serializable {

    private final String id;
    private final HashMap<String, Object> attributes;

    /** A null id makes a user that is yet to be created. */
    public User(String id, HashMap<String, Object> attributes) {
        this.id = id;
        this.attributes = attributes;
    }

    public String getId() {
        return id;
    }

    public String getEntityId() {
        return id;
    }

    public HashMap<String, Object> getAttributes() {
        return attributes;
    }

    public Object getAttribute(String name) {
        return attributes.get(name);
    }

    public String getLogin() {
        return (String) attributes.get("User Login");
    }

    /** "Active" or "Disabled". */
    public String getStatus() {
        return (String) attributes.get("Status");
    }

    /** "1" when the user is locked, "0" when not. */
    public String getAccountStatus() {
        return (String) attributes.get("Lock User");
    }

    public void setOrganizationKey(String key) {
        attributes.put("act_key", key);
    }

    public void setManagerKey(String key) {
        attributes.put("usr_manager_key", key);
    }
}
