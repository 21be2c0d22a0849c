/*
 * Stand-in for the webview plugin's proxy-API error reporter: logs each reported error and keeps
 * the list of reports as "code|message|type|id" lines.
 */
package webview;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public final class ErrorReporter {
    public static final List<String> reports = new ArrayList<>();

    public static void report(PigeonError error, String type, Object id) {
        report(error.code, error.getMessage(), error.details, type, id);
    }

    public static void report(String code, String message, Object details, String type, Object id) {
        report(code, message, details);
        reports.set(reports.size() - 1, code + "|" + message + "|" + type + "|" + id);
    }

    public static void report(String code, String message, Object details) {
        Log.e("PigeonProxyApiRegistrar", code + ": " + message + " " + details);
        reports.add(code + "|" + message);
    }
}
