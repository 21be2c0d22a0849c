/* Stand-in for a webview plugin host API holding its registrar a. */
package e6;

public class l_2 {
    public final G.c_2 a;

    public l_2(G.c_2 registrar) {
        this.a = registrar;
    }
}
