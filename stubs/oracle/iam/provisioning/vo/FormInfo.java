/*
 * Stand-in for OIM's Java client API, written from the connector's calls: a form: an account form with its fields, or a child form.
 */
package oracle.iam.provisioning.vo;

import java.io.Serializable;
import java.util.List;

public class FormInfo implements Serializable {

    private final long formKey;
    private final String name;
    private final String description;
    private final List<FormField> formFields;

    public FormInfo(long formKey, String name, String description, List<FormField> formFields) {
        this.formKey = formKey;
        this.name = name;
        this.description = description;
        this.formFields = formFields;
    }

    public long getFormKey() {
        return formKey;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public List<FormField> getFormFields() {
        return formFields;
    }
}
