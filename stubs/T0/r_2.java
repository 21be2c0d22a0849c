/* Stand-in for the Flutter BasicMessageChannel reply. */
package T0;

public interface r_2 {
    void i(Object reply);
}
