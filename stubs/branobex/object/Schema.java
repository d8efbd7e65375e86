/*
 * Stand-in for the host's API: the attributes of one object type of an application.
 */
package branobex.object;

import java.util.ArrayList;
import java.util.List;

public class Schema {

    private String objectType;
    private String nativeObjectType;
    private String identityAttribute;
    private List<AttributeDefinition> attributes = new ArrayList<>();

    public String getObjectType() {
        return objectType;
    }

    public void setObjectType(String objectType) {
        this.objectType = objectType;
    }

    public void setNativeObjectType(String nativeObjectType) {
        this.nativeObjectType = nativeObjectType;
    }

    public String getIdentityAttribute() {
        return identityAttribute;
    }

    public void setIdentityAttribute(String identityAttribute) {
        this.identityAttribute = identityAttribute;
    }

    public List<AttributeDefinition> getAttributes() {
        return attributes;
    }

    public void setAttributes(List<AttributeDefinition> attributes) {
        this.attributes = attributes;
    }

    public List<String> getAttributeNames() {
        List<String> names = new ArrayList<>();
        for (AttributeDefinition def : attributes) {
            names.add(def.getName());
        }
        return names;
    }

    /** Each attribute's internal name, or its name where it has none. */
    public List<String> getAttributeInternalNames() {
        List<String> names = new ArrayList<>();
        for (AttributeDefinition def : attributes) {
            names.add(def.getInternalName() == null ? def.getName() : def.getInternalName());
        }
        return names;
    }

    public AttributeDefinition getAttributeDefinition(String name) {
        for (AttributeDefinition def : attributes) {
            if (def.getName().equals(name)) {
                return def;
            }
        }
        return null;
    }
}
