/*
 * Stand-in for the host's API: the changes the host asks the connector to make for one identity,
 * as account requests, each with attribute requests. Results are set on the plan, on each account
 * request and on each attribute request.
 */
package branobex.object;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ProvisioningPlan {

    public enum Operation {
        Create, Modify, Delete, Enable, Disable, Unlock, Set, Add, Remove
    }

    private String nativeIdentity;
    private Identity identity;
    private final List<AccountRequest> accountRequests = new ArrayList<>();
    private ProvisioningResult result;

    public String getNativeIdentity() {
        return nativeIdentity;
    }

    public void setNativeIdentity(String nativeIdentity) {
        this.nativeIdentity = nativeIdentity;
    }

    public Identity getIdentity() {
        return identity;
    }

    public void setIdentity(Identity identity) {
        this.identity = identity;
    }

    public List<AccountRequest> getAccountRequests() {
        return accountRequests;
    }

    public void add(AccountRequest request) {
        accountRequests.add(request);
    }

    public ProvisioningResult getResult() {
        return result;
    }

    public void setResult(ProvisioningResult result) {
        this.result = result;
    }

    /** The plan as readable text. */
    public String toXml() {
        StringBuilder sb = new StringBuilder("<ProvisioningPlan nativeIdentity=\"" + nativeIdentity + "\">\n");
        for (AccountRequest account : accountRequests) {
            sb.append("  <AccountRequest application=\"").append(account.application).append("\" op=\"")
                    .append(account.operation).append("\" nativeIdentity=\"").append(account.nativeIdentity).append("\">\n");
            for (AttributeRequest attribute : account.attributeRequests) {
                sb.append("    <AttributeRequest name=\"").append(attribute.name).append("\" op=\"")
                        .append(attribute.operation).append("\" value=\"").append(attribute.value).append("\"/>\n");
            }
            sb.append("  </AccountRequest>\n");
        }
        return sb.append("</ProvisioningPlan>").toString();
    }

    /** The plan as plain maps and lists: the form posted to the integration service. */
    public Map<String, Object> toMap() {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("identity", identity == null ? null : identity.getName());
        map.put("nativeIdentity", nativeIdentity);
        List<Object> accounts = new ArrayList<>();
        for (AccountRequest account : accountRequests) {
            Map<String, Object> accountMap = new LinkedHashMap<>();
            accountMap.put("application", account.application);
            accountMap.put("operation", String.valueOf(account.operation));
            accountMap.put("nativeIdentity", account.nativeIdentity);
            List<Object> attributes = new ArrayList<>();
            for (AttributeRequest attribute : account.attributeRequests) {
                Map<String, Object> attributeMap = new LinkedHashMap<>();
                attributeMap.put("name", attribute.name);
                attributeMap.put("operation", String.valueOf(attribute.operation));
                attributeMap.put("value", attribute.value);
                putResult(attributeMap, attribute.result);
                attributes.add(attributeMap);
            }
            accountMap.put("attributeRequests", attributes);
            putResult(accountMap, account.result);
            accounts.add(accountMap);
        }
        map.put("accountRequests", accounts);
        putResult(map, result);
        return map;
    }

    private static void putResult(Map<String, Object> map, ProvisioningResult result) {
        if (result != null) {
            Map<String, Object> resultMap = new LinkedHashMap<>();
            resultMap.put("status", result.getStatus());
            resultMap.put("errors", result.getErrors());
            map.put("result", resultMap);
        }
    }

    public static class AccountRequest {

        private String application;
        private final Operation operation;
        private final String nativeIdentity;
        private final List<AttributeRequest> attributeRequests = new ArrayList<>();
        private ProvisioningResult result;

        public AccountRequest(Operation operation, String application, String nativeIdentity) {
            this.operation = operation;
            this.application = application;
            this.nativeIdentity = nativeIdentity;
        }

        public String getApplication() {
            return application;
        }

        public String getApplicationName() {
            return application;
        }

        public void setApplication(String application) {
            this.application = application;
        }

        public Operation getOperation() {
            return operation;
        }

        public String getNativeIdentity() {
            return nativeIdentity;
        }

        public List<AttributeRequest> getAttributeRequests() {
            return attributeRequests;
        }

        public void add(AttributeRequest request) {
            attributeRequests.add(request);
        }

        public ProvisioningResult getResult() {
            return result;
        }

        public void setResult(ProvisioningResult result) {
            this.result = result;
        }
    }

    public static class AttributeRequest {

        private final String name;
        private final Operation operation;
        private Object value;
        private ProvisioningResult result;

        public AttributeRequest(String name, Operation operation, Object value) {
            this.name = name;
            this.operation = operation;
            this.value = value;
        }

        public String getName() {
            return name;
        }

        public Operation getOperation() {
            return operation;
        }

        public Object getValue() {
            return value;
        }

        public void setValue(Object value) {
            this.value = value;
        }

        public ProvisioningResult getResult() {
            return result;
        }

        public void setResult(ProvisioningResult result) {
            this.result = result;
        }
    }
}
