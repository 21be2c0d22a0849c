/*
 * Runnable with two uses, chosen by which constructor built it. Mode 0 posts the service's ongoing
 * notification. Mode 1 forwards a WebViewClient doUpdateVisitedHistory event over the named
 * message channel.
 */
package app.location;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.webkit.WebView;

import com.example.prs.LocationService;

import io.flutter.plugin.common.BasicMessageChannel;
import io.flutter.plugin.common.MessageCodec;
import plugins.ResultCallback;
import webview.ErrorReporter;
import webview.HostApi;
import webview.ProxyApiRegistrar;
import webview.ReplyAdapter;
import webview.WebViewClientProxy;

public final class UiRunnable implements Runnable {
    public final int mode;
    public final Object target;
    public final String text;
    public final Object payload;
    public final boolean flag;

    /**
     * Mode 0 stores the notification title in text and the body in payload.
     */
    public UiRunnable(LocationService service, String title, String text, boolean isUrgent) {
        this.mode = 0;
        this.target = service;
        this.text = title;
        this.payload = text;
        this.flag = isUrgent;
    }

    @Override
    public final void run() {
        String message = this.text;
        switch (this.mode) {
            case 0:
                LocationService locationService = (LocationService) this.target;
                String body = (String) this.payload;
                boolean isUrgent = this.flag;
                // Skipped after checkout, which clears serviceActive and stores user_stopped as
                // true.
                if (locationService.serviceActive && !locationService.getSharedPreferences("LocationPrefs", Context.MODE_PRIVATE).getBoolean("user_stopped", false)) {
                    NotificationManager manager = locationService.getSystemService(NotificationManager.class);
                    Notification notification = locationService.buildNotification(message, body, isUrgent);
                    if (manager != null) {
                        // Uses id 1, the same id that CheckoutTask cancels.
                        manager.notify(1, notification);
                    }
                }
                return;
            default:
                // Mode 1: target is the client wrapper, payload is the WebView, text is the URL,
                // and flag is the last argument sent.
                WebViewClientProxy webViewClient = (WebViewClientProxy) this.target;
                ResultCallback reply = new ResultCallback(12);
                HostApi client = webViewClient.api;
                WebView view = (WebView) this.payload;
                kotlin.jvm.internal.Intrinsics.checkNotNullParameter(view, "webViewArg");
                kotlin.jvm.internal.Intrinsics.checkNotNullParameter(message, "urlArg");
                ProxyApiRegistrar registrar = client.registrar;
                // The event is sent only when the client is registered with the instance manager;
                // otherwise a missing-instance-error is reported.
                if (!registrar.instanceManager.containsInstance(webViewClient)) {
                    ErrorReporter.report("missing-instance-error", "Callback to `WebViewClient.doUpdateVisitedHistory` failed because native instance was not in the instance manager.", "");
                } else {
                    MessageCodec codec = registrar.getCodec();
                    // Arguments go out in the order client, view, URL, flag.
                    new BasicMessageChannel(registrar.binaryMessenger, "dev.flutter.pigeon.webview_flutter_android.WebViewClient.doUpdateVisitedHistory", codec, null).send(kotlin.collections.CollectionsKt.listOf(webViewClient, view, message, this.flag), new ReplyAdapter(reply, 18));
                }
                return;
        }
    }

    public UiRunnable(WebViewClientProxy webViewClient, WebView view, String url, boolean isReload) {
        this.mode = 1;
        this.target = webViewClient;
        this.payload = view;
        this.text = url;
        this.flag = isReload;
    }
}
