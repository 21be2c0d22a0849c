/* ChannelDispatcher as the plugin glue calls it: channel messages and replies by kind, task
 * listeners, input-method content, the webview history callback, okhttp's http2 listener calls and
 * the value types beside them. */
package app.channel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.ClipDescription;
import android.location.Location;
import android.net.Uri;
import android.os.RemoteException;
import android.view.View;
import android.view.inputmethod.InputContentInfo;
import android.webkit.WebView;
import androidx.core.view.ContentInfoCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.inputmethod.InputContentInfoCompat;
import app.browser.BrowserOptions;
import app.browser.WebViewOptions;
import app.http.HttpResult;
import app.location.ErrorDispatchTask;
import app.location.FusedLocationCallback;
import app.location.FusedLocationManager;
import app.location.LocationData;
import app.location.OfflineLogEntry;
import app.location.UiRunnable;
import app.tracking.LocationUpdateListener;
import com.example.prs.LocationService;
import com.example.prs.TestSupport;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStates;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Tasks;
import geolocator.PositionCallback;
import io.flutter.embedding.engine.systemchannels.KeyEventChannel;
import io.flutter.plugin.common.BinaryMessenger;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import kotlin.jvm.internal.Ref;
import okhttp3.internal.concurrent.TaskRunner;
import okhttp3.internal.http2.ErrorCode;
import okhttp3.internal.http2.Http2Connection;
import okhttp3.internal.http2.Http2Stream;
import okhttp3.internal.http2.Settings;
import okio.Buffer;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import plugins.PendingClient;
import plugins.ResultCallback;
import webview.ErrorReporter;
import webview.ErrorSink;
import webview.HostApi;
import webview.InstanceManager;
import webview.PigeonError;
import webview.ProxyApiRegistrar;
import webview.ProxyInstance;
import webview.WebViewClientProxy;

/**
 * Robolectric supplies working Android classes such as Location, View and WebView, so the
 * dispatcher's calls into them run in a plain JVM.
 */
@RunWith(RobolectricTestRunner.class)
public class ChannelDispatcherPluginTest {
    /**
     * JUnit builds a new instance for each test method, so these start empty in every test, and
     * the registrar shares the manager that the tests add instances to.
     */
    private final BinaryMessenger messenger = new BinaryMessenger();
    private final InstanceManager instances = new InstanceManager();
    private final ProxyApiRegistrar registrar = new ProxyApiRegistrar(messenger, instances);

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        // ErrorSink.last is static, so clearing it keeps an error left by an earlier test out of
        // the asserts on it.
        ErrorSink.last = null;
    }

    /**
     * Returns whatever the reply callback stored before messenger.send returned, or null when no
     * reply came by then.
     */
    private Object send(String channel, Object message) {
        Object[] reply = new Object[1];
        messenger.send(channel, message, r -> reply[0] = r);
        return reply[0];
    }

    @Test
    public void messagesCallTheApiAndWrapItsErrors() {
        // With kind 23, the first message for identifier 5 answers a one-element list holding
        // null, which is a success with no value. Repeating identifier 5 answers an error list
        // whose first element is the exception's simple class name and whose third begins with the
        // cause and the stack trace.
        messenger.setMessageHandler("newInstance", new ChannelDispatcher(new HostApi(registrar), 23));
        assertEquals(Collections.singletonList(null), send("newInstance", Collections.singletonList(5L)));
        List<?> duplicate = (List<?>) send("newInstance", Collections.singletonList(5L));
        assertEquals("IllegalArgumentException", duplicate.get(0));
        assertTrue(((String) duplicate.get(2)).startsWith("Cause: null, Stacktrace: "));

        // An instance manager that throws a PigeonError from addInstance shows the other error
        // path. With kind 0 and a message of identifier plus name, the error comes back as its
        // code, message and details in that order, not in the generic exception form.
        InstanceManager refusing = new InstanceManager() {
            @Override
            public void addInstance(long identifier, Object instance) {
                throw new PigeonError("refused", "no room", "details");
            }
        };
        messenger.setMessageHandler("named", new ChannelDispatcher(new HostApi(new ProxyApiRegistrar(messenger, instances)), 0));
        assertEquals(Collections.singletonList(null), send("named", List.of(6L, "client")));
        messenger.setMessageHandler("refused", new ChannelDispatcher(new HostApi(new ProxyApiRegistrar(messenger, refusing)), 0));
        assertEquals(List.of("refused", "no room", "details"), send("refused", List.of(7L, "client")));
    }

    @Test
    public void repliesBecomeHandledFlagsOrErrors() throws Exception {
        Boolean[] handled = new Boolean[1];
        KeyEventChannel.EventResponseHandler keyEvent = isEventHandled -> handled[0] = isEventHandled;
        // Kind 2 wraps a kind-0 dispatcher around the key-event handler. A reply object with
        // handled true gives TRUE, and one without the key gives FALSE, so a missing flag counts
        // as not handled.
        ChannelDispatcher keys = new ChannelDispatcher(new ChannelDispatcher(keyEvent, 0), 2);
        keys.reply(new JSONObject().put("handled", true));
        assertEquals(Boolean.TRUE, handled[0]);
        keys.reply(new JSONObject());
        assertEquals(Boolean.FALSE, handled[0]);

        // Kind 16 turns a three-element reply into a PigeonError whose code is the first element
        // and leaves it in ErrorSink.last; a null reply gives the code channel-error instead.
        new ChannelDispatcher(new ProxyInstance(4L), 16).reply(List.of("err", "msg", "why"));
        assertEquals("err", ((PigeonError) ErrorSink.last).code);
        new ChannelDispatcher(new ProxyInstance(4L), 16).reply(null);
        assertEquals("channel-error", ((PigeonError) ErrorSink.last).code);

        // Of these three replies for identifier 9, two reach ErrorReporter. The kind 17 error list
        // is reported pipe-joined as code, message, type name and identifier; the second report is
        // a channel-error naming HttpAuthHandler.
        new ChannelDispatcher(new ProxyInstance(9L), 17).reply(List.of("code", "bad", "x"));
        new ChannelDispatcher(new ProxyInstance(9L), 22).reply(Collections.singletonList(null));
        new ChannelDispatcher(new ProxyInstance(9L), 99).reply("not a list");
        assertEquals(2, ErrorReporter.reports.size());
        assertEquals("code|bad|AndroidMessage|9", ErrorReporter.reports.get(0));
        assertTrue(ErrorReporter.reports.get(1).startsWith("channel-error|"));
        assertTrue(ErrorReporter.reports.get(1).endsWith("|HttpAuthHandler|9"));
    }

    @Test
    public void taskListenersAnswerByKind() {
        PendingClient client = new PendingClient();
        client.pending = "value";
        // Kind 4 ignores the task's null result: the client's own pending value is what ends up in
        // handled.
        new ChannelDispatcher(client, 4).onSuccess(null);
        assertEquals("value", client.handled);
        Object[] seen = new Object[2];
        PositionCallback geolocator = new PositionCallback() {
            @Override
            public void onPositionChanged(Location location) {
                seen[0] = location;
            }

            @Override
            public void onError(int errorCode) {
                seen[1] = errorCode;
            }
        };
        Location location = new Location("fused");
        // Kind 5 passes the very same Location object to onPositionChanged. Kind 6 turns the
        // failure into onError with code 2, a value the exception's message doesn't carry.
        new ChannelDispatcher(geolocator, 5).onSuccess(location);
        assertSame(location, seen[0]);
        new ChannelDispatcher(geolocator, 6).onFailure(new Exception("none"));
        assertEquals(2, seen[1]);
        ResultCallback sink = new ResultCallback(0);
        // Kind 1 stores the success value in the ResultCallback unchanged.
        new ChannelDispatcher(sink, 1).onSuccess("done");
        assertEquals("done", sink.value);

        TestSupport.Reply check = new TestSupport.Reply();
        ChannelDispatcher settings = new ChannelDispatcher(new LocationUpdateListener(check), 0);
        // In these states only network location is usable and present, while GPS and BLE are not,
        // yet a successful settings task answers true. A failed task answers the
        // LOCATION_SERVICES_DISABLED code.
        LocationSettingsStates networkOnly = new LocationSettingsStates(false, true, false, false, true, false);
        settings.onComplete(Tasks.forResult(new LocationSettingsResponse(new LocationSettingsResult(Status.RESULT_SUCCESS, networkOnly))));
        assertEquals(true, check.value);
        settings.onComplete(Tasks.forException(new Exception("off")));
        assertEquals("LOCATION_SERVICES_DISABLED", check.code);

        // A failed update request is logged under the LocationUpdateListener tag only once the
        // manager has a locationCallback. Without one nothing is logged; with one, the text
        // carries the exception's message after "Failed to request updates".
        FusedLocationManager manager = new FusedLocationManager(Robolectric.buildService(LocationService.class).get());
        new ChannelDispatcher(manager, 0).onFailure(new Exception("quota"));
        assertTrue(ShadowLog.getLogsForTag("LocationUpdateListener").isEmpty());
        manager.locationCallback = new FusedLocationCallback(manager);
        new ChannelDispatcher(manager, 0).onFailure(new Exception("quota"));
        assertTrue(ShadowLog.getLogsForTag("LocationUpdateListener").get(0).msg.contains("Failed to request updates: quota"));
    }

    @Test
    public void commitContentHandsContentToTheViewUnlessPermissionFails() throws Exception {
        View view = new View(TestSupport.context());
        List<ContentInfoCompat> received = new ArrayList<>();
        // The listener accepts image types and returns null, which by the OnReceiveContentListener
        // contract means it consumed the whole payload.
        ViewCompat.setOnReceiveContentListener(view, new String[] {"image/*"}, (v, payload) -> {
            received.add(payload);
            return null;
        });
        Uri uri = Uri.parse("content://com.example.keyboard/sticker.png");
        ClipDescription description = new ClipDescription("sticker", new String[] {"image/png"});
        ChannelDispatcher dispatcher = new ChannelDispatcher(view, 0);
        // Flag 1 asks for read permission on the URI. The view receives the URI as a clip item,
        // marked as coming from the input method, with the content info in its extras.
        assertTrue(dispatcher.commitContent(new InputContentInfoCompat(uri, description, null), 1, null));
        assertEquals(uri, received.get(0).getClip().getItemAt(0).getUri());
        assertEquals(ContentInfoCompat.SOURCE_INPUT_METHOD, received.get(0).getSource());
        assertTrue(received.get(0).getExtras().containsKey("androidx.core.view.extra.INPUT_CONTENT_INFO"));

        InputContentInfo platform = new InputContentInfo(uri, description);
        // setUriToken isn't public API, so a proxy token is attached by reflection; its take
        // method throws RemoteException, which makes the permission request fail.
        Class<?> tokenType = Class.forName("com.android.internal.inputmethod.IInputContentUriToken");
        Object token = Proxy.newProxyInstance(tokenType.getClassLoader(), new Class<?>[] {tokenType}, (proxy, method, args) -> {
            if (method.getName().equals("take")) throw new RemoteException("revoked");
            return null;
        });
        InputContentInfo.class.getMethod("setUriToken", tokenType).invoke(platform, token);
        // When the permission request fails, commitContent answers false and the listener isn't
        // called again, so received still holds one payload.
        assertFalse(dispatcher.commitContent(InputContentInfoCompat.wrap(platform), 1, null));
        assertEquals(1, received.size());
    }

    @Test
    public void visitedHistoryGoesOutOnlyForRegisteredClients() {
        List<Object> sent = new ArrayList<>();
        // Plays the other end of the channel: it records each doUpdateVisitedHistory message and
        // replies with success.
        messenger.setMessageHandler("dev.flutter.pigeon.webview_flutter_android.WebViewClient.doUpdateVisitedHistory",
                (message, reply) -> {
                    sent.add(message);
                    reply.reply(Collections.singletonList(null));
                });
        WebViewClientProxy client = new WebViewClientProxy(new HostApi(registrar));
        WebView view = new WebView(TestSupport.context());
        // The client has no identifier in the instance manager yet, so nothing is sent and a
        // missing-instance-error is reported instead.
        new UiRunnable(client, view, "https://example.org/", true).run();
        assertTrue(sent.isEmpty());
        assertTrue(ErrorReporter.reports.get(0).startsWith("missing-instance-error|"));

        // Once the client is registered under 3, the message goes out as client, view, URL and the
        // reload flag, in that order.
        instances.addInstance(3L, client);
        new UiRunnable(client, view, "https://example.org/", false).run();
        assertEquals(List.of(client, view, "https://example.org/", false), sent.get(0));
    }

    @Test
    public void http2ListenerGetsStreamsAndSettingsAndFailedStreamsClose() throws Exception {
        List<Object> heard = new ArrayList<>();
        // Client-side connection over an unconnected socket and empty buffers. Its listener
        // records every stream and settings object it hears and throws for stream 3.
        Http2Connection connection = new Http2Connection.Builder(true, TaskRunner.INSTANCE)
                .socket(new Socket(), "peer", new Buffer(), new Buffer())
                .listener(new Http2Connection.Listener() {
                    @Override
                    public void onStream(Http2Stream stream) throws IOException {
                        heard.add(stream);
                        if (stream.getId() == 3) throw new IOException("refused");
                    }

                    @Override
                    public void onSettings(Http2Connection c, Settings settings) {
                        heard.add(settings);
                    }
                }).build();
        Http2Stream accepted = new Http2Stream(1, connection, false, false, null);
        // Kind 1 hands the stream to onStream. Stream 1 is accepted and keeps no error code, while
        // the IOException thrown for stream 3 leaves that stream closed with PROTOCOL_ERROR.
        new ErrorDispatchTask(connection, accepted, 1).invoke();
        assertSame(accepted, heard.get(0));
        assertNull(accepted.getErrorCode$okhttp());
        Http2Stream refused = new Http2Stream(3, connection, false, false, null);
        new ErrorDispatchTask(connection, refused, 1).invoke();
        assertEquals(ErrorCode.PROTOCOL_ERROR, refused.getErrorCode$okhttp());

        Ref.ObjectRef<Settings> settings = new Ref.ObjectRef<>();
        settings.element = new Settings().set(4, 65535);
        // Kind 2 takes the settings out of the Ref and passes that same object to onSettings; it
        // is the third item heard, after the two streams.
        new ErrorDispatchTask(connection, settings, 2).invoke();
        assertSame(settings.element, heard.get(2));
    }

    @Test
    public void valueTypesCompareByContent() {
        // Both option types compare and hash by content, the header map included, and null headers
        // differ from a map.
        assertEquals(new BrowserOptions(true), new BrowserOptions(true));
        assertEquals(new BrowserOptions(true).hashCode(), new BrowserOptions(true).hashCode());
        assertNotEquals(new BrowserOptions(true), new BrowserOptions(false));
        WebViewOptions options = new WebViewOptions(true, false, Collections.singletonMap("X-Device-ID", "dev-1"));
        WebViewOptions same = new WebViewOptions(true, false, Collections.singletonMap("X-Device-ID", "dev-1"));
        assertEquals(options, same);
        assertEquals(options.hashCode(), same.hashCode());
        assertNotEquals(options, new WebViewOptions(true, false, null));
        assertEquals(app.browser.BrowserMode.DEFAULT, app.browser.OptionsDefaults.defaultMode);

        // isSuccess is true for 201 and 304 but false for 204.
        assertTrue(new HttpResult(201, "", null, null, null).isSuccess());
        assertTrue(new HttpResult(304, "", null, null, null).isSuccess());
        assertFalse(new HttpResult(204, "", null, null, null).isSuccess());
        // The activity label and the id take part in equality, so records that differ only there
        // are unequal.
        assertEquals(new LocationData(1, 12.9, 77.6, 5L, false, "moving"), new LocationData(1, 12.9, 77.6, 5L, false, "moving"));
        assertNotEquals(new LocationData(1, 12.9, 77.6, 5L, false, "moving"), new LocationData(1, 12.9, 77.6, 5L, false, "stationary"));
        assertEquals(new OfflineLogEntry(1, "a", "b", 12.9, 77.6, "r"), new OfflineLogEntry(1, "a", "b", 12.9, 77.6, "r"));
        assertNotEquals(new OfflineLogEntry(1, "a", "b", 12.9, 77.6, "r"), new OfflineLogEntry(2, "a", "b", 12.9, 77.6, "r"));
    }
}
