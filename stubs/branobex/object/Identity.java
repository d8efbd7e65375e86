/*
 * Stand-in for the host's API: a person known to the host, with links to the accounts it holds.
 */
package branobex.object;

import java.util.ArrayList;
import java.util.List;

public class Identity {

    private String name;
    private String displayName;
    private List<Link> links = new ArrayList<>();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public List<Link> getLinks() {
        return links;
    }
}
