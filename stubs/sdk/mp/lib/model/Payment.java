// STAND-IN for the Fortumo SDK class mp.lib.model.Payment. This is not the real Fortumo SDK: it is
// a small local replacement written from this project's callers, holding only what they use.
package mp.lib.model;

/** One payment and its state. The status numbers are this stand-in's own. */
public class Payment {
    /** The payment was never sent (e.g. no service id or secret). */
    public static final int BILLING_NOT_SENT = 0;
    /** Sent, billing not yet confirmed. */
    public static final int BILLING_PENDING = 1;
    /** Paid. Final. */
    public static final int BILLING_BILLED = 2;
    /** Failed. Final. */
    public static final int BILLING_FAILED = 3;
    /** The user backed out before paying. */
    public static final int BILLING_CANCELED = 4;

    static final int MESSAGE_NONE = 0;
    static final int MESSAGE_SENT = 1;

    final String productName;
    private final long startTime = System.currentTimeMillis();
    private volatile int billingStatus = BILLING_NOT_SENT;
    private volatile int messageStatus = MESSAGE_NONE;

    public Payment(String productName) {
        this.productName = productName;
    }

    public int getBillingStatus() {
        return billingStatus;
    }

    public int getMessageStatus() {
        return messageStatus;
    }

    /** Sets the billing status. */
    public void setStatus(int status) {
        billingStatus = status;
    }

    void setMessageStatus(int status) {
        messageStatus = status;
    }

    public long getStartTime() {
        return startTime;
    }
}
