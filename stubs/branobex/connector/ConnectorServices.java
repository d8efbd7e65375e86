/*
 * Stand-in for the host's API: the host's store of saved objects (applications and identities),
 * which the connector reads by class and name. The example fills it from its definition file.
 */
package branobex.connector;

import java.util.HashMap;
import java.util.Map;

import branobex.tools.GeneralException;

public class ConnectorServices {

    private final Map<String, Object> objects = new HashMap<>();

    public void saveObject(String name, Object object) {
        objects.put(object.getClass().getName() + ":" + name, object);
    }

    /** The saved object of that class and name, or null. */
    public Object getObject(Class<?> cls, String name) throws GeneralException {
        return objects.get(cls.getName() + ":" + name);
    }
}
