/* Stand-in for a plugin result callback: keeps the last value handed to e. */
package W7;

public class q {
    public Object value;

    public q(int kind) {
    }

    public void e(Object value) {
        this.value = value;
    }
}
