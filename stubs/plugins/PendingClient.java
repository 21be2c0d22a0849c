/* Stand-in for a plugin client whose handler receives its own pending value. */
package plugins;

public class PendingClient {
    public Object pending;
    public Object handled;

    public void handle(Object value) {
        handled = value;
    }
}
