/* Stand-in for the webview plugin's instance manager: identifiers to native instances. */
package e6;

import java.util.HashMap;
import java.util.Map;

public class c_2 {
    private final Map<Long, Object> instances = new HashMap<>();

    public void a(long identifier, Object instance) {
        if (instances.containsKey(identifier)) {
            throw new IllegalArgumentException("Identifier has already been added: " + identifier);
        }
        instances.put(identifier, instance);
    }

    public boolean d(Object instance) {
        return instances.containsValue(instance);
    }
}
