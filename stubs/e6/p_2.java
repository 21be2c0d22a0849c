/* Stand-in for the webview plugin's native object created for host API i_2. */
package e6;

public class p_2 {
    public final i_2 api;

    public p_2(i_2 api) {
        this.api = api;
    }
}
