/*
 * Stand-in for OIM's Java client API, written from the connector's calls: an account's form data, keyed by form field name.
 */
package oracle.iam.provisioning.vo;

import java.io.Serializable;
import java.util.Map;

public class AccountData implements Serializable {

    private final Map<String, Object> data;

    public AccountData(String formKey, String udTablePrimaryKey, Map<String, Object> data) {
        this.data = data;
    }

    public Map<String, Object> getData() {
        return data;
    }
}
