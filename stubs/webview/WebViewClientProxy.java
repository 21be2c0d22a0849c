/* Stand-in for the webview plugin's WebViewClient, holding its client API. */
package webview;

import android.webkit.WebViewClient;

public class WebViewClientProxy extends WebViewClient {
    public final WebViewClientApi api;

    public WebViewClientProxy(WebViewClientApi api) {
        this.api = api;
    }
}
