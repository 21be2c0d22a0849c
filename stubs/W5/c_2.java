/* Stand-in for the Flutter BasicMessageChannel message handler. */
package W5;

public interface c_2 {
    void g(Object message, T0.r_2 reply);
}
