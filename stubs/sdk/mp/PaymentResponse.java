// STAND-IN for the Fortumo SDK class mp.PaymentResponse. This is not the real Fortumo SDK: it is
// a small local replacement written from this project's callers, which only pass it through.
package mp;

/** The outcome handed to the PaymentActivity callbacks. */
public class PaymentResponse {
    /** A billing status, as in mp.lib.model.Payment (BILLING_*). */
    final int billingStatus;

    PaymentResponse(int billingStatus) {
        this.billingStatus = billingStatus;
    }
}
