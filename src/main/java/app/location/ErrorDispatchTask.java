/*
 * Small dispatch task whose mode picks the action. Mode 0 reports a checkout failure to the
 * callback in first, using the exception in second. Mode 1 hands a new stream (second) to the
 * connection's listener, and every other mode hands it the settings held in second.
 */
package app.location;

import io.flutter.plugin.common.MethodChannel;
import java.io.IOException;

import kotlin.jvm.internal.Ref;
import okhttp3.internal.http2.ErrorCode;
import okhttp3.internal.http2.Http2Connection;
import okhttp3.internal.http2.Http2Stream;
import okhttp3.internal.http2.Settings;

public final class ErrorDispatchTask implements kotlin.jvm.functions.Function0 {
    public final int mode;
    public final Object first;
    public final Object second;

    public ErrorDispatchTask(Object first, Object second, int mode) {
        this.mode = mode;
        this.first = first;
        this.second = second;
    }

    @Override
    public final Object invoke() {
        switch (this.mode) {
            case 0:
                // The message may be null, and it is passed on as is with error code
                // "CHECKOUT_ERROR".
                String msg = ((Exception) this.second).getMessage();
                ((MethodChannel.Result) this.first).error("CHECKOUT_ERROR", msg, null);
                return kotlin.Unit.INSTANCE;
            case 1:
                // A new stream goes to the connection's listener; its failure closes that stream.
                try {
                    ((Http2Connection) this.first).getListener$okhttp().onStream((Http2Stream) this.second);
                } catch (IOException e) {
                    try {
                        ((Http2Stream) this.second).close(ErrorCode.PROTOCOL_ERROR, e);
                    } catch (IOException ignored) {
                        // The stream is being dropped; a failure to close it has no one to go to.
                    }
                }
                return kotlin.Unit.INSTANCE;
            default:
                Http2Connection connection = (Http2Connection) this.first;
                connection.getListener$okhttp().onSettings(connection, (Settings) ((Ref.ObjectRef) this.second).element);
                return kotlin.Unit.INSTANCE;
        }
    }
}
