/* Stand-in for a webview plugin proxy object carrying its identifier i. */
package e6;

public class f_2 {
    public final Long i;

    public f_2(Long identifier) {
        this.i = identifier;
    }
}
