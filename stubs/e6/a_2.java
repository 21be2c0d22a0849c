/* Stand-in for the webview plugin's Pigeon error: code h, message i, details j. */
package e6;

public class a_2 extends RuntimeException {
    public final String h;
    public final String i;
    public final Object j;

    public a_2(String code, String message, Object details) {
        super(message);
        this.h = code;
        this.i = message;
        this.j = details;
    }
}
