/*
 * Small dispatch task whose mode picks the action. Mode 0 reports a checkout failure to the
 * callback in first, using the exception in second. Mode 1 and every other mode forward to static
 * helpers on Http2Connection.ReaderRunnable with the connection and second argument.
 */
package app.location;

import okhttp3.internal.http2.Http2Connection;
import okhttp3.internal.http2.Http2Stream;

public final class ErrorDispatchTask implements L7.a_2 {
    public final int mode;
    public final Object first;
    public final Object second;

    public ErrorDispatchTask(Object obj, Object obj2, int i) {
        this.mode = i;
        this.first = obj;
        this.second = obj2;
    }

    @Override
    public final Object invoke() {
        Object obj = this.first;
        Object obj2 = this.second;
        switch (this.mode) {
            case 0:
                // The message may be null, and it is passed on as is with error code
                // "CHECKOUT_ERROR".
                String msg = ((Exception) obj2).getMessage();
                ((B2.k_2) obj).b("CHECKOUT_ERROR", msg, null);
                return x7.v_2.a;
            case 1:
                return Http2Connection.ReaderRunnable.h((Http2Connection) obj, (Http2Stream) obj2);
            default:
                return Http2Connection.ReaderRunnable.b((Http2Connection) obj, (M7.r_2) obj2);
        }
    }
}
