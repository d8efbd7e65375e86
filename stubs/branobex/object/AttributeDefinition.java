/*
 * Stand-in for the host's API: one attribute of a schema, or one setting of a connector.
 */
package branobex.object;

public class AttributeDefinition {

    private String name;
    private String internalName;
    private String type;
    private boolean managed;
    private boolean multiValued;
    private boolean entitlement;

    public AttributeDefinition() {
    }

    public AttributeDefinition(String name, String type, String description, boolean required) {
        this.name = name;
        this.type = type;
    }

    public AttributeDefinition(String name, String type, String description, boolean required, Object defaultValue) {
        this(name, type, description, required);
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getInternalName() {
        return internalName;
    }

    public void setInternalName(String internalName) {
        this.internalName = internalName;
    }

    public void setType(String type) {
        this.type = type;
    }

    public boolean isManaged() {
        return managed;
    }

    public void setManaged(boolean managed) {
        this.managed = managed;
    }

    public boolean isMultiValued() {
        return multiValued;
    }

    public void setMultiValued(boolean multiValued) {
        this.multiValued = multiValued;
    }

    public boolean isEntitlement() {
        return entitlement;
    }

    public void setEntitlement(boolean entitlement) {
        this.entitlement = entitlement;
    }
}
