// STAND-IN for the Fortumo SDK class mp.lib.model.PaymentManager. This is not the real Fortumo
// SDK: it is a small local replacement written from this project's callers (the project's own
// mp.lib.model.PaymentCompletionTask and the mp.PaymentActivity stand-in).
package mp.lib.model;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collection;
import java.util.concurrent.CountDownLatch;

/**
 * Runs one payment: it is listed as pending, the (stand-in) billing service answers with a status,
 * and PaymentCompletionTask finishes it and tells the listener.
 */
public class PaymentManager {

    public interface Listener {
        void onPaymentCompleted(Payment payment);
    }

    static class Config {
        /** 0: a pending payment without payment broadcasts is failed on completion. */
        int getDoubleOptinMode() {
            return 0;
        }
    }

    static final Collection<Payment> pendingPayments = new ArrayList<Payment>();

    final CountDownLatch latch = new CountDownLatch(1);
    final Context context;
    final Config config = new Config();
    final Listener listener;

    public PaymentManager(Context context, Listener listener) {
        this.context = context;
        this.listener = listener;
    }

    /**
     * Completes the payment with the billing service's answer. Runs PaymentCompletionTask on the
     * calling thread; it does not block, as the latch is released first.
     */
    public void pay(Payment payment, int billingStatus) {
        synchronized (pendingPayments) {
            pendingPayments.add(payment);
        }
        payment.setStatus(billingStatus);
        payment.setMessageStatus(billingStatus == Payment.BILLING_PENDING
                ? Payment.MESSAGE_SENT : Payment.MESSAGE_NONE);
        latch.countDown();
        new PaymentCompletionTask(this, payment).run();
    }

    /** The stand-in keeps no record of completed payments; it only logs them. */
    static void completePayment(PaymentManager manager, Payment payment, Config config) {
        mp.lib.Logger.debug.log("Payment " + payment.productName + " completed, status "
                + payment.getBillingStatus());
    }
}
