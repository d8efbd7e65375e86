/*
 * Stand-in for OIM's Java client API, written from the connector's calls: a field of an account form.
 */
package oracle.iam.provisioning.vo;

import java.io.Serializable;

public class FormField implements Serializable {

    private final String name;
    private final String label;

    public FormField(String name, String label) {
        this.name = name;
        this.label = label;
    }

    public String getName() {
        return name;
    }

    public String getLabel() {
        return label;
    }
}
