/*
 * Value type for web view settings, JavaScript and DOM storage switches plus a header map, held in
 * final fields and compared and hashed by value.
 */
package app.browser;

import util.EqualityUtils;

import java.util.Map;

public final class WebViewOptions {
    public final boolean enableJavaScript;
    public final boolean enableDomStorage;
    public final Map headers;

    public WebViewOptions(boolean enableJavaScript, boolean enableDomStorage, Map headers) {
        this.enableJavaScript = enableJavaScript;
        this.enableDomStorage = enableDomStorage;
        this.headers = headers;
    }

    @Override
    public boolean equals(Object o) {
        // Only an exact WebViewOptions matches, and all three fields must agree under
        // EqualityUtils.deepEquals.
        if (o == null || !o.getClass().equals(WebViewOptions.class)) return false;
        if (this == o) return true;
        WebViewOptions other = (WebViewOptions) o;
        return EqualityUtils.deepEquals(enableJavaScript, other.enableJavaScript)
            && EqualityUtils.deepEquals(enableDomStorage, other.enableDomStorage)
            && EqualityUtils.deepEquals(headers, other.headers);
    }

    @Override
    public int hashCode() {
        // Folds the class hash and then each field in declaration order with factor 31, as ((C*31
        // + js)*31 + dom)*31 + headers, over the same fields equals uses.
        return ((WebViewOptions.class.hashCode() * 31
            + EqualityUtils.deepHash(enableJavaScript)) * 31
            + EqualityUtils.deepHash(enableDomStorage)) * 31
            + EqualityUtils.deepHash(headers);
    }

    @Override
    public String toString() {
        return "WebViewOptions(enableJavaScript=" + enableJavaScript + ", enableDomStorage=" + enableDomStorage + ", headers=" + headers + ")";
    }
}
