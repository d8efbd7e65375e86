/*
 * Stand-in for the host's API: an identity's account on one application.
 */
package branobex.object;

public class Link {

    private final Application application;
    private final String nativeIdentity;

    public Link(Application application, String nativeIdentity) {
        this.application = application;
        this.nativeIdentity = nativeIdentity;
    }

    public Application getApplication() {
        return application;
    }

    public String getNativeIdentity() {
        return nativeIdentity;
    }
}
