/* Stand-in for the Flutter MethodChannel.Result: a = not implemented, b = error, c = success. */
package B2;

public interface k_2 {
    void a();

    void b(String code, String message, Object details);

    void c(Object value);
}
