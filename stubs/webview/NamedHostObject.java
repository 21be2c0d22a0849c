/* Stand-in for the webview plugin's native object created with a name for a HostApi. */
package webview;

public class NamedHostObject {
    public final String name;
    public final HostApi api;

    public NamedHostObject(String name, HostApi api) {
        this.name = name;
        this.api = api;
    }
}
