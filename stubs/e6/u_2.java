/* Stand-in for the webview plugin's native object created with a name for host API l_2. */
package e6;

public class u_2 {
    public final String name;
    public final l_2 api;

    public u_2(String name, l_2 api) {
        this.name = name;
        this.api = api;
    }
}
