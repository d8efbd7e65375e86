/*
 * Stand-in for the host's API: the plan map that the integration service answers with, read in
 * the form that branobex.object.ProvisioningPlan.toMap writes.
 */
package branobex.integration;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ProvisioningPlan {

    private final List<AccountRequest> accountRequests = new ArrayList<>();

    public ProvisioningPlan(Map map) {
        for (Object account : (List) map.get("accountRequests")) {
            accountRequests.add(new AccountRequest((Map) account));
        }
    }

    public List<AccountRequest> getAccountRequests() {
        return accountRequests;
    }

    private static RequestResult result(Map map) {
        Object result = map.get("result");
        return result instanceof Map ? new RequestResult((Map) result) : null;
    }

    public static class AccountRequest {

        private final String operation;
        private final RequestResult result;
        private final List<AttributeRequest> attributeRequests = new ArrayList<>();

        AccountRequest(Map map) {
            operation = (String) map.get("operation");
            result = result(map);
            Object attributes = map.get("attributeRequests");
            if (attributes instanceof List) {
                for (Object attribute : (List) attributes) {
                    attributeRequests.add(new AttributeRequest((Map) attribute));
                }
            }
        }

        public String getOperation() {
            return operation;
        }

        public RequestResult getResult() {
            return result;
        }

        public List<AttributeRequest> getAttributeRequests() {
            return attributeRequests;
        }
    }

    public static class AttributeRequest {

        private final RequestResult result;

        AttributeRequest(Map map) {
            result = result(map);
        }

        public RequestResult getResult() {
            return result;
        }
    }
}
