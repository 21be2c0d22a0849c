/* Stand-in for a plugin client whose success handler h receives its own pending value f. */
package a1;

public class d_2 {
    public Object f;
    public Object handled;

    public void h(Object value) {
        handled = value;
    }
}
