/*
 * Reports the checkout result to the callback as a map with "status", "message" and
 * "pending_synced". Mode 0 reports SUCCESS and any other mode reports TIMEOUT. pending_synced is
 * read from resultHolder.element at the moment the task runs, not when it is built.
 */
package app.location;

import io.flutter.plugin.common.MethodChannel;

public final class CheckoutResultCallback implements kotlin.jvm.functions.Function0 {
    public final int mode;
    public final MethodChannel.Result callback;
    public final kotlin.jvm.internal.Ref.ObjectRef resultHolder;

    public CheckoutResultCallback(MethodChannel.Result callback, kotlin.jvm.internal.Ref.ObjectRef resultHolder, int mode) {
        this.mode = mode;
        this.callback = callback;
        this.resultHolder = resultHolder;
    }

    @Override
    public final Object invoke() {
        switch (this.mode) {
            case 0:
                this.callback.success(kotlin.collections.MapsKt.mapOf(new kotlin.Pair[]{new kotlin.Pair("status", "SUCCESS"), new kotlin.Pair("message", "All locations synced and service stopped"), new kotlin.Pair("pending_synced", this.resultHolder.element)}));
                return kotlin.Unit.INSTANCE;
            default:
                this.callback.success(kotlin.collections.MapsKt.mapOf(new kotlin.Pair[]{new kotlin.Pair("status", "TIMEOUT"), new kotlin.Pair("message", "Checkout finalized - service stopped"), new kotlin.Pair("pending_synced", this.resultHolder.element)}));
                return kotlin.Unit.INSTANCE;
        }
    }
}
