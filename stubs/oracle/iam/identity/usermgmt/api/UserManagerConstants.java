/*
 * Stand-in for OIM's Java client API, written from the connector's calls: names of user attributes.
 */
package oracle.iam.identity.usermgmt.api;

public interface UserManagerConstants {

    enum AttributeName {
        USER_LOGIN("User Login"), STATUS("Status");

        private final String id;

        AttributeName(String id) {
            this.id = id;
        }

        public String getId() {
            return id;
        }
    }
}
