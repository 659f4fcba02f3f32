// STAND-IN for the Fortumo SDK class mp.PaymentActivity. This is not the real Fortumo SDK: it is a
// small local replacement written from this project's caller (FortumoActivity). It shows no
// billing screen and charges nothing: the outcome is unpaid unless a test sets it with
// setNextResult.
package mp;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import mp.lib.model.Payment;
import mp.lib.model.PaymentManager;

/**
 * Base activity for Fortumo payments. makePayment runs the payment through PaymentManager, then,
 * from the main looper, hands the result to onActivityResult as the real billing screen would: an
 * Intent with the int extra {@link #EXTRA_BILLING_STATUS}. onActivityResult calls one of the four
 * onPayment callbacks.
 */
public class PaymentActivity extends Activity {
    static final String EXTRA_BILLING_STATUS = "com.fortumo.android.result.BILLINGSTATUS";
    private static final int REQUEST_PAYMENT = 0x4d50;

    private static volatile int nextResult = Payment.BILLING_FAILED;

    /**
     * Test hook: the billing status (a Payment.BILLING_* value) that the next makePayment ends
     * with. Used once, then back to the default Payment.BILLING_FAILED.
     */
    public static void setNextResult(int billingStatus) {
        nextResult = billingStatus;
    }

    protected void makePayment(PaymentRequest request) {
        int status = nextResult;
        nextResult = Payment.BILLING_FAILED;
        if (request == null || isEmpty(request.serviceId) || isEmpty(request.inAppSecret)) {
            status = Payment.BILLING_NOT_SENT;
        }
        final int outcome = status;
        final Payment payment = new Payment(request == null ? null : request.productName);
        final PaymentManager manager = new PaymentManager(this, new PaymentManager.Listener() {
            @Override
            public void onPaymentCompleted(Payment p) {
                deliver(p.getBillingStatus());
            }
        });
        // Answer later on the main thread, as a billing screen closing would.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                manager.pay(payment, outcome);
            }
        });
    }

    private void deliver(int billingStatus) {
        if (isFinishing() || isDestroyed()) {
            return;
        }
        Intent data = new Intent();
        data.putExtra(EXTRA_BILLING_STATUS, billingStatus);
        boolean ok = billingStatus == Payment.BILLING_BILLED || billingStatus == Payment.BILLING_PENDING;
        onActivityResult(REQUEST_PAYMENT, ok ? RESULT_OK : RESULT_CANCELED, data);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_PAYMENT || data == null || !data.hasExtra(EXTRA_BILLING_STATUS)) {
            return;
        }
        int status = data.getIntExtra(EXTRA_BILLING_STATUS, Payment.BILLING_NOT_SENT);
        PaymentResponse response = new PaymentResponse(status);
        switch (status) {
            case Payment.BILLING_BILLED:
                onPaymentSuccess(response);
                break;
            case Payment.BILLING_PENDING:
                onPaymentPending(response);
                break;
            case Payment.BILLING_CANCELED:
                onPaymentCanceled(response);
                break;
            default:
                onPaymentFailed(response);
                break;
        }
    }

    protected void onPaymentSuccess(PaymentResponse response) {
    }

    protected void onPaymentPending(PaymentResponse response) {
    }

    protected void onPaymentFailed(PaymentResponse response) {
    }

    protected void onPaymentCanceled(PaymentResponse response) {
    }

    private static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }
}
