/* Stand-in for the webview plugin's WebViewClient, holding its client API. */
package webview;

import android.webkit.WebViewClient;

public class WebViewClientProxy extends WebViewClient {
    public final HostApi api;

    public WebViewClientProxy(HostApi api) {
        this.api = api;
    }
}
