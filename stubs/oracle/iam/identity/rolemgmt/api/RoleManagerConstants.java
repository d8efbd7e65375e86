/*
 * Stand-in for OIM's Java client API, written from the connector's calls: names of role attributes.
 */
package oracle.iam.identity.rolemgmt.api;

public interface RoleManagerConstants {

    String ROLE_NAME = "Role Name";

    enum RoleAttributeName {
        NAME("Role Name");

        private final String id;

        RoleAttributeName(String id) {
            this.id = id;
        }

        public String getId() {
            return id;
        }
    }
}
