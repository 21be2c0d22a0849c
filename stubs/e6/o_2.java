/*
 * Stand-in for the webview plugin's proxy-API error reporter: logs each reported error and keeps
 * the list of reports as "code|message|type|id" lines.
 */
package e6;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public final class o_2 {
    public static final List<String> reports = new ArrayList<>();

    public static void k(a_2 error, String type, Object id) {
        m(error.h, error.i, error.j, type, id);
    }

    public static void m(String code, String message, Object details, String type, Object id) {
        l(code, message, details);
        reports.set(reports.size() - 1, code + "|" + message + "|" + type + "|" + id);
    }

    public static void l(String code, String message, Object details) {
        Log.e("PigeonProxyApiRegistrar", code + ": " + message + " " + details);
        reports.add(code + "|" + message);
    }
}
