/*
 * Reports the checkout result to the callback as a map with "status", "message" and
 * "pending_synced". Mode 0 reports SUCCESS and any other mode reports TIMEOUT. pending_synced is
 * read from resultHolder.h at the moment the task runs, not when it is built.
 */
package app.location;

public final class CheckoutResultCallback implements L7.a_2 {
    public final int mode;
    public final B2.k_2 callback;
    public final M7.p_2 resultHolder;

    public CheckoutResultCallback(B2.k_2 callback, M7.p_2 p_22, int mode) {
        this.mode = mode;
        this.callback = callback;
        this.resultHolder = p_22;
    }

    @Override
    public final Object invoke() {
        switch (this.mode) {
            case 0:
                this.callback.c(y7.t_2.X(new x7.g_2[]{new x7.g_2("status", "SUCCESS"), new x7.g_2("message", "All locations synced and service stopped"), new x7.g_2("pending_synced", this.resultHolder.h)}));
                return x7.v_2.a;
            default:
                this.callback.c(y7.t_2.X(new x7.g_2[]{new x7.g_2("status", "TIMEOUT"), new x7.g_2("message", "Checkout finalized - service stopped"), new x7.g_2("pending_synced", this.resultHolder.h)}));
                return x7.v_2.a;
        }
    }
}
