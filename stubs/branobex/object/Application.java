/*
 * Stand-in for the host's API: an application definition, with its settings and schemas. A
 * target application points at the application that proxies it; OIM's own has no proxy.
 */
package branobex.object;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Application {

    public enum Feature {
        PROXY, PROVISIONING, ENABLE, UNLOCK
    }

    private String name;
    private String type;
    private Identity owner;
    private Application proxy;
    private final Map<String, Object> attributes = new HashMap<>();
    private final List<Schema> schemas = new ArrayList<>();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public Identity getOwner() {
        return owner;
    }

    public void setOwner(Identity owner) {
        this.owner = owner;
    }

    public Application getProxy() {
        return proxy;
    }

    public void setProxy(Application proxy) {
        this.proxy = proxy;
    }

    public Object getAttributeValue(String name) {
        return attributes.get(name);
    }

    public void setAttribute(String name, Object value) {
        attributes.put(name, value);
    }

    public String getStringAttributeValue(String name) {
        Object value = attributes.get(name);
        return value == null ? null : value.toString();
    }

    public boolean getBooleanAttributeValue(String name) {
        Object value = attributes.get(name);
        return value != null && Boolean.parseBoolean(value.toString());
    }

    public void addSchema(Schema schema) {
        schemas.add(schema);
    }

    public Schema getSchema(String objectType) {
        for (Schema schema : schemas) {
            if (schema.getObjectType().equals(objectType)) {
                return schema;
            }
        }
        return null;
    }

    public Schema getAccountSchema() {
        return getSchema("account");
    }
}
