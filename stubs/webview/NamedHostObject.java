/* Stand-in for the webview plugin's native object created with a name for a WebViewClientApi. */
package webview;

public class NamedHostObject {
    public final String name;
    public final WebViewClientApi api;

    public NamedHostObject(String name, WebViewClientApi api) {
        this.name = name;
        this.api = api;
    }
}
