/* Stand-in for the Flutter MethodCallHandler. */
package W5;

public interface n_2 {
    void t(m_2 call, B2.k_2 result);
}
