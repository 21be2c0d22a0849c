/* Stand-in for the webview plugin's WebViewClient host API holding its registrar. */
package webview;

public class WebViewClientApi {
    public final ProxyApiRegistrar registrar;

    public WebViewClientApi(ProxyApiRegistrar registrar) {
        this.registrar = registrar;
    }
}
