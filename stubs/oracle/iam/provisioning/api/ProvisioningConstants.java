/*
 * Stand-in for OIM's Java client API, written from the connector's calls: names of searchable attributes.
 */
package oracle.iam.provisioning.api;

public interface ProvisioningConstants {

    enum EntitlementSearchAttribute {
        ENTITLEMENT_DISPLAYNAME("entitlementDisplayName");

        private final String id;

        EntitlementSearchAttribute(String id) {
            this.id = id;
        }

        public String getId() {
            return id;
        }
    }
}
