/* Stand-in for the webview plugin's reference to an instance, carrying its identifier. */
package webview;

public class InstanceReference {
    public final Long identifier;

    public InstanceReference(Long identifier) {
        this.identifier = identifier;
    }
}
