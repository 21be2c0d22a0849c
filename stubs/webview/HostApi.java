/* Stand-in for a webview plugin host API holding its registrar. */
package webview;

public class HostApi {
    public final ProxyApiRegistrar registrar;

    public HostApi(ProxyApiRegistrar registrar) {
        this.registrar = registrar;
    }
}
