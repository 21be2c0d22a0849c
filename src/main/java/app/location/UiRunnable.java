/*
 * Runnable with two uses, chosen by which constructor built it. Mode 0 posts the service's ongoing
 * notification. Mode 1 forwards a WebViewClient doUpdateVisitedHistory event over the named
 * message channel.
 */
package app.location;

import android.app.Notification;
import android.app.NotificationManager;
import android.webkit.WebView;

import com.example.prs.LocationService;

import e6.G_2;
import e6.U_2;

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
        int i = this.mode;
        String message = this.text;
        Object obj = this.target;
        switch (i) {
            case 0:
                LocationService locationService = (LocationService) obj;
                String str = (String) this.payload;
                boolean z = this.flag;
                // Skipped after checkout, which clears serviceActive and stores user_stopped as
                // true.
                if (locationService.serviceActive && !locationService.getSharedPreferences("LocationPrefs", 0).getBoolean("user_stopped", false)) {
                    NotificationManager manager = locationService.getSystemService(NotificationManager.class);
                    Notification notification = locationService.buildNotification(message, str, z);
                    if (manager != null) {
                        // Uses id 1, the same id that CheckoutTask cancels.
                        manager.notify(1, notification);
                    }
                }
                return;
            default:
                // Mode 1: target is the client wrapper, payload is the WebView, text is the URL,
                // and flag is the last argument sent.
                U_2 webViewClient = (U_2) obj;
                W7.q reply = new W7.q(12);
                e6.l_2 client = webViewClient.a;
                client.getClass();
                WebView view = (WebView) this.payload;
                kotlin.jvm.internal.Intrinsics.checkNotNullParameter(view, "webViewArg");
                String str2 = message;
                kotlin.jvm.internal.Intrinsics.checkNotNullParameter(str2, "urlArg");
                G.c_2 clientApi = client.a;
                clientApi.getClass();
                // The event is sent only when the client is registered with the instance manager;
                // otherwise a missing-instance-error is reported.
                if (!((e6.c_2) clientApi.j).d(webViewClient)) {
                    e6.o_2.l("missing-instance-error", "Callback to `WebViewClient.doUpdateVisitedHistory` failed because native instance was not in the instance manager.", "");
                } else {
                    W5.l_2 codec = clientApi.h();
                    // Arguments go out in the order client, view, URL, flag.
                    new T0.i_2((W5.f_2) clientApi.i, "dev.flutter.pigeon.webview_flutter_android.WebViewClient.doUpdateVisitedHistory", codec, null).l(kotlin.collections.CollectionsKt.listOf(webViewClient, view, str2, this.flag), new G_2(reply, 18));
                }
                return;
        }
    }

    public UiRunnable(U_2 webViewClient, WebView view, String url, boolean isReload) {
        this.mode = 1;
        this.target = webViewClient;
        this.payload = view;
        this.text = url;
        this.flag = isReload;
    }
}
