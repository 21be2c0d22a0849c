/* Stand-in for the webview plugin's instance manager: identifiers to native instances. */
package webview;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps instances by identifier; adding an identifier already used throws.
 */
public class InstanceManager {
    private final Map<Long, Object> instances = new HashMap<>();

    public void addInstance(long identifier, Object instance) {
        if (instances.containsKey(identifier)) {
            throw new IllegalArgumentException("Identifier has already been added: " + identifier);
        }
        instances.put(identifier, instance);
    }

    public boolean containsInstance(Object instance) {
        return instances.containsValue(instance);
    }
}
