/* Stand-in for the Flutter key event responder callback: keeps whether the event was handled. */
package L5;

public class z_2 {
    public Boolean handled;

    public void c(boolean handled) {
        this.handled = handled;
    }
}
