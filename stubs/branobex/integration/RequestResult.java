/*
 * Stand-in for the host's API: a result in the integration service's answer.
 */
package branobex.integration;

import java.util.List;
import java.util.Map;

public class RequestResult {

    private String status;
    private List errors;

    public RequestResult() {
    }

    /** Reads "status" and "errors". */
    public RequestResult(Map map) {
        status = (String) map.get("status");
        errors = (List) map.get("errors");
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
}
