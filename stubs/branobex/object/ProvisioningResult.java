/*
 * Stand-in for the host's API: the outcome of a plan, account request or attribute request.
 */
package branobex.object;

import java.util.ArrayList;
import java.util.List;

import branobex.integration.RequestResult;

public class ProvisioningResult {

    public static final String STATUS_COMMITTED = "committed";
    public static final String STATUS_FAILED = "failed";

    private String status;
    private List errors;
    private ResourceObject object;

    public ProvisioningResult() {
    }

    /** Copies the status and errors that the integration service answered with. */
    public ProvisioningResult(RequestResult result) {
        status = result.getStatus();
        errors = result.getErrors();
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public List getErrors() {
        return errors;
    }

    public void setErrors(List errors) {
        this.errors = errors;
    }

    public void addError(Object error) {
        if (errors == null) {
            errors = new ArrayList();
        }
        errors.add(error instanceof Throwable ? error.toString() : error);
    }

    public ResourceObject getObject() {
        return object;
    }

    public void setObject(ResourceObject object) {
        this.object = object;
    }

    @Override
    public String toString() {
        return status + (errors == null ? "" : " " + errors);
    }
}
