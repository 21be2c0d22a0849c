/* Stand-in for the Flutter MethodCall: method name in a, arguments read by a(key). */
package W5;

import java.util.Map;

public class m_2 {
    public final String a;
    public final Map<String, Object> arguments;

    public m_2(String method, Map<String, Object> arguments) {
        this.a = method;
        this.arguments = arguments;
    }

    public Object a(String key) {
        return arguments == null ? null : arguments.get(key);
    }
}
