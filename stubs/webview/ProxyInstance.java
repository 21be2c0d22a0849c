/* Stand-in for a webview plugin proxy object carrying its identifier. */
package webview;

public class ProxyInstance {
    public final Long identifier;

    public ProxyInstance(Long identifier) {
        this.identifier = identifier;
    }
}
