/* Stand-in for the webview plugin's native object created for a HostApi. */
package webview;

public class HostObject {
    public final HostApi api;

    public HostObject(HostApi api) {
        this.api = api;
    }
}
