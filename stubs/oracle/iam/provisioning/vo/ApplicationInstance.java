/*
 * Stand-in for OIM's Java client API, written from the connector's calls: an application instance: a target system
 * that OIM provisions accounts to, with its account form and child forms.
 */
package oracle.iam.provisioning.vo;

import java.io.Serializable;
import java.util.List;

public class ApplicationInstance implements Serializable {

    private final String applicationInstanceName;
    private final FormInfo accountForm;
    private final List<FormInfo> childForms;

    public ApplicationInstance(String applicationInstanceName, FormInfo accountForm, List<FormInfo> childForms) {
        this.applicationInstanceName = applicationInstanceName;
        this.accountForm = accountForm;
        this.childForms = childForms;
    }

    public String getApplicationInstanceName() {
        return applicationInstanceName;
    }

    public FormInfo getAccountForm() {
        return accountForm;
    }

    public List<FormInfo> getChildForms() {
        return childForms;
    }
}
