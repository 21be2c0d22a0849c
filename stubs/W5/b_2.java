/* Stand-in for the Flutter BinaryMessenger reply callback. */
package W5;

public interface b_2 {
    void i(Object reply);
}
