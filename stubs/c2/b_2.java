/* Stand-in for the webview plugin's error sink: logs the error and keeps the last one. */
package c2;

import android.util.Log;

public final class b_2 {
    public static Object last;

    public static void l(Object error) {
        last = error;
        Log.e("PigeonProxyApiRegistrar", String.valueOf(error));
    }
}
