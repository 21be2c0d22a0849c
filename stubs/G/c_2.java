/* Stand-in for the webview plugin's proxy-API registrar: messenger i, instance manager j, codec h(). */
package G;

public class c_2 {
    public final Object i;
    public final Object j;
    private final W5.l_2 codec = new W5.l_2();

    public c_2(W5.f_2 messenger, e6.c_2 instanceManager) {
        this.i = messenger;
        this.j = instanceManager;
    }

    public W5.l_2 h() {
        return codec;
    }
}
