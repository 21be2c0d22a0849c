/* Stand-in for the webview plugin's reply adapter: hands the channel reply to the callback. */
package e6;

public class G_2 implements W5.b_2 {
    private final W7.q callback;

    public G_2(W7.q callback, int kind) {
        this.callback = callback;
    }

    @Override
    public void i(Object reply) {
        callback.e(reply);
    }
}
