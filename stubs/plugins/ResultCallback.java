/* Stand-in for a plugin result callback: keeps the last value handed to invoke. */
package plugins;

public class ResultCallback {
    public Object value;

    public ResultCallback(int kind) {
    }

    public void invoke(Object value) {
        this.value = value;
    }
}
