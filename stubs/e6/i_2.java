/* Stand-in for a webview plugin host API holding its registrar a. */
package e6;

public class i_2 {
    public final G.c_2 a;

    public i_2(G.c_2 registrar) {
        this.a = registrar;
    }
}
