/* Stand-in for the webview plugin's error sink: logs the error and keeps the last one. */
package webview;

import android.util.Log;

public final class ErrorSink {
    public static Object last;

    public static void report(Object error) {
        last = error;
        Log.e("PigeonProxyApiRegistrar", String.valueOf(error));
    }
}
