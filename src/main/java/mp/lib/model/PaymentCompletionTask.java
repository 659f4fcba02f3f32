/*
 * Finishes one payment on its own thread: unless billing status is already 2 or 3, it waits on the
 * manager's shared latch, may then override the status, drops the payment from the shared pending
 * set, completes it through PaymentManager and tells the listener.
 */
package mp.lib.model;

import mp.MpUtils;
import mp.lib.Logger;

class PaymentCompletionTask
   implements Runnable
{

    PaymentCompletionTask(PaymentManager manager, Payment payment)
    {
        this.manager = manager;
        this.payment = payment;
    }

    @Override
    public void run()
    {
        try
        {
            boolean flag = payment.getBillingStatus() == 2;
            boolean flag1 = payment.getBillingStatus() == 3;
            // Block until the payment finishes unless it already ended in a final state
            if(!flag && !flag1)
                try
                {
                    // If the wait is interrupted, only a debug log is written and completion
                    // carries on with whatever status the payment has at that moment.
                    manager.latch.await();
                }
                catch(Exception exception)
                {
                    Logger.debug.log("Waiting thread was interrupted.", exception);
                }
            if(payment.getMessageStatus() == 1 && payment.getBillingStatus() == 1)
            {
                // The status is forced to 3 only when broadcast is disabled and double opt-in mode
                // is 0; otherwise it stays as it is.
                if(!MpUtils.isPaymentBroadcastEnabled(manager.context) && manager.config.getDoubleOptinMode() == 0)
                {
                    Logger.info("Double optin message was not sent, payment status overridden to MESSAGE_STATUS_FAILED");
                    payment.setStatus(3);
                }
            } else
            if(payment.getMessageStatus() == 3)
                Logger.debug.log("Double optin message was optional, and there was no opt-in message sent");
            synchronized(PaymentManager.pendingPayments)
            {
                // Removal comes before completePayment and the listener call, so the payment is no
                // longer pending when they run.
                PaymentManager.pendingPayments.remove(payment);
            }
            PaymentManager.completePayment(manager, payment, manager.config);
            if(manager.listener != null)
                manager.listener.onPaymentCompleted(payment);
            Logger.debug.log("Payment completed with billingstatus: " + payment.getBillingStatus());
            Logger.debug.log("Time taken: " + (System.currentTimeMillis() - payment.getStartTime()) + "ms");
        }
        catch(Exception exception1)
        {
            // The listener is told even on failure; an InterruptedException is not logged.
            if(manager.listener != null)
                manager.listener.onPaymentCompleted(payment);
            if(!(exception1 instanceof InterruptedException))
                Logger.logException(exception1);
        }
    }

    final PaymentManager manager;
    final Payment payment;

}
