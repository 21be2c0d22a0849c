/* Stand-in for the webview plugin's WebViewClient, holding its client API a. */
package e6;

import android.webkit.WebViewClient;

public class U_2 extends WebViewClient {
    public final l_2 a;

    public U_2(l_2 client) {
        this.a = client;
    }
}
