/*
 * Base of the payment screens that, once a channel payment is made, polls the order status until
 * the flow can end. onCreate reads order, preorder data, channel and trace from the arguments.
 * startQuery sets the attempt limit and delay and posts a 300 message, and ResultHandler answers
 * each one by running queryPaymentStatus and raising retryCount. Each QueryOrderTask result ends
 * the flow with a PaymentResult, ends it as pending, reports an error, or schedules another 300
 * message. Errors reach the PaymentErrorListener or, for special actions, finish the host, while
 * success and pending call PrineViaMainActivity directly.
 */
package com.prinevia.sdk;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.Window;
import android.widget.Toast;

import com.prinevia.bean.Price;
import com.prinevia.errorcode.PaymentErrorCode;
import com.prinevia.paysdk.PrineVia;
import com.prinevia.paysdk.PrineViaMainActivity;
import com.prinevia.paysdk.Order;
import com.prinevia.paysdk.PaymentResult;
import com.prinevia.paysdk.PaymentState;
import com.prinevia.paysdk.utils.DebugUtils;
import com.prinevia.paysdk.utils.Utils;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;

/**
 * Polls the payment status and ends the flow with success, pending or error. The host must be a
 * PrineViaMainActivity for the finishing paths.
 */
public abstract class BasePaymentFlowFragment extends BackKeyFragment {

    private static final String TAG = BasePaymentFlowFragment.class.getName();

    /**
     * Holds the fragment weakly, so delayed query messages queued on the main thread do not keep a
     * destroyed fragment reachable.
     */
    static class ResultHandler extends Handler {
        WeakReference<BasePaymentFlowFragment> ownerRef;

        ResultHandler(BasePaymentFlowFragment fragment) {
            ownerRef = new WeakReference<BasePaymentFlowFragment>(fragment);
        }
        
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Once the fragment is collected, the message is dropped without running a query or
            // raising the count.
            if (ownerRef.get() == null) {
                return;
            }

            switch (msg.what) {

                // Show the pending result.
                case 400:
                    ownerRef.get().onPaymentPending();
                    break;

                // Query the payment status.
                case 300:
                    // A 300 message either runs another query or, once the limit is reached, gives
                    // up. The count goes up after every message either way.
                    if (ownerRef.get().getRetryCount() < ownerRef.get().getMaxRetryTimes()) {
                        // If the task's result is handled after this message returns, the
                        // increment below has already run. With maxRetryTimes 3, the query begun
                        // at count 2 sees retryCount 3 in onResult, which is the last-query case
                        // there.
                        ownerRef.get().queryPaymentStatus();
                    } else { // query failed and finished.
                        ErrorReport report = new ErrorReport(107);
                        report.put(EventKey.IERR, ErrorMessage.THE_PAYMENT_CANCELD);
                        // For a channel marked paid, giving up ends as pending instead of as an
                        // error.
                        if (ownerRef.get().isOfflinePayment()) {
                            report.put(EventKey.ExceptionMsg, "offline payment");
                            ownerRef.get().onPaymentPending();
                        } else {
                            // For special actions notifyError finishes the host; otherwise only
                            // the listener, when set, decides what follows.
                            ownerRef.get().notifyError(PaymentErrorCode.PAYMENT_FAILED);
                        }
                        EventTracker.getInstance().track(report);
                    }
                    // The increment follows the query call in the same message. With maxRetryTimes
                    // 3, queries start at counts 0, 1 and 2, and the fourth message, at count 3,
                    // gives up.
                    ownerRef.get().incrementRetryCount();
                    break;
            }
        }
    }

    /**
     * Activity Result Listener
     *
     */
    public interface ActivityResultListener {
        void onResult(int resultCode, Intent data);

        /** The same call as onResult. */
        default void onFragmentResult(int resultCode, Intent data) {
            onResult(resultCode, data);
        }
    }

    protected Activity activity;
    /**
     * Built with the fragment, so it is bound to the looper of the thread that constructs the
     * fragment, and every status query starts on that thread.
     */
    private ResultHandler handler = new ResultHandler(this);

    // Arguments
    protected PreOrder preorderData;
    /**
     * Together with preorderData, this must be in the arguments before startQuery: the query, the
     * signature and both finish paths read order and preorderData directly.
     */
    protected Order order;
    protected Price price;
    /**
     * Decides the offline case and supplies the channel type in reports and the result's channel;
     * each use here handles null.
     */
    protected OrderDetail channel;
    protected PayRequest traceBean;
    /**
     * When null, the status query carries no serial id and reports carry no serial number.
     */
    protected TraceInfo trace;

    /**
     * getInt gives 0 for a missing key, which is neither special action code, so errors then go to
     * the listener.
     */
    protected int actionCode;

    // Loading dialog.
    private ProgressDialog progressDialog;

    /**
     * Set in onAttach when the host implements the interface, or by the setter; whichever runs
     * last is kept.
     */
    public ChannelFragment.PaymentErrorListener paymentErrorListener;

    /**
     * Wired the same way as paymentErrorListener, in onAttach or by its setter.
     */
    protected ActivityResultListener resultListener;

    // Retry configs.
    protected int retryCount = 0;
    // Maximum retry time.
    protected int maxRetryTimes = 0;
    // Delay between status queries.
    private long queryTimeMillis;

    /**
     * Action codes 2 and 4 make errors finish the host activity instead of going to the error
     * listener.
     */
    public boolean isSpecialAction() {
        return actionCode == PrineVia.ACTION_CODE_MOBILE
                || actionCode == PrineVia.ACTION_CODE_DIRECT_PAY;
    }

    @Override
    public void onAttach(Activity activity) {
        // Listeners are wired only when the host implements the matching interface. A fresh
        // progress dialog is built on every attach, with its text looked up by resource name.
        super.onAttach(activity);
        this.activity = activity;
        if (activity instanceof ChannelFragment.PaymentErrorListener) {
            setPaymentErrorListener((ChannelFragment.PaymentErrorListener) activity);
        }
        if (activity instanceof ActivityResultListener) {
            setResultListener((ActivityResultListener) activity);
        }
        progressDialog = new ProgressDialog(this.activity);
        // Cancelable by default. After showProgressCancelable(false), the dialog stays
        // non-cancelable for later showProgress calls too, until the next attach builds a new one.
        progressDialog.setCancelable(true);
        progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        progressDialog.setMessage(this.activity.getString(ResourceUtils.getStringId(this.activity, "com_mobogenie_paysdk_loading")));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // All arguments come from this bundle. An absent key leaves its field null, and
        // action_code falls back to 0.
        final Bundle args = getArguments();
        // The fragment must be created with an arguments bundle, since getArguments() is used
        // directly; a value of another type under a key fails its cast here.
        order = (Order) args.getSerializable("order");
        price = (Price) args.getSerializable("price");
        preorderData = (PreOrder) args.getSerializable("preorder_data");
        channel = (OrderDetail) args.getSerializable("channel");
        traceBean = (PayRequest) args.getSerializable("trace_bean");
        trace = (TraceInfo) args.getSerializable("trace");
        actionCode = args.getInt("action_code");
    }

    protected void removeFragment() {
        // For a host that is not a FragmentActivity, nothing happens and the fragment stays added.
        if (activity instanceof FragmentActivity) {
            FragmentManager manager = ((FragmentActivity) activity).getSupportFragmentManager();
            FragmentTransaction ft = manager.beginTransaction();
            ft.remove(this);
            // This lets removal go through after the host has saved its state, but the removal is
            // then not restored with that state.
            ft.commitAllowingStateLoss();
        }
    }

    /**
     * Set payment error listener.
     *
     * @param paymentErrorListener {@link ChannelFragment.PaymentErrorListener}
     */
    public void setPaymentErrorListener(ChannelFragment.PaymentErrorListener paymentErrorListener) {
        this.paymentErrorListener = paymentErrorListener;
    }

    /**
     * Set activity result listener.
     *
     * @param resultListener activity result listener
     */
    public void setResultListener(ActivityResultListener resultListener) {
        this.resultListener = resultListener;
    }

    /**
     * Show ProgressDialog
     */
    public void showProgress() {
        // Shows nothing after releaseProgressDialog and never shows twice, so repeated calls leave
        // one dialog.
        if (null != progressDialog && !progressDialog.isShowing()) {
            progressDialog.show();
        }
    }

    /**
     * Show ProgressDialog In Cancelable
     */
    protected void showProgressCancelable(boolean cancelable) {
        // A dialog already showing keeps its current cancelable setting, because the flag is
        // applied only right before show().
        if (null != progressDialog && !progressDialog.isShowing()) {
            progressDialog.setCancelable(cancelable);
            progressDialog.show();
        }
    }

    /**
     * After this, showProgress and cancelProgressDialog do nothing until the next attach. Callers
     * cancel first, because once a showing dialog's reference is dropped it cannot be closed from
     * here.
     */
    protected void releaseProgressDialog() {
        progressDialog = null;
    }

    /**
     * Cancel ProgressDialog
     */
    public void cancelProgressDialog() {
        if (progressDialog != null) {
            // Dialog.cancel also dismisses the dialog and notifies any cancel listener set on it.
            progressDialog.cancel();
        }
    }

    protected int getMaxRetryTimes() {
        return maxRetryTimes;
    }

    protected void incrementRetryCount() {
        retryCount++;
    }

    protected int getRetryCount() {
        return retryCount;
    }

    private void scheduleQuery(long delayed) {
        // Each call queues its own 300 message, and only onDestroy removes pending ones, so two
        // scheduled queries both run and both raise the count.
        Message msg = handler.obtainMessage(300);
        handler.sendMessageDelayed(msg, delayed);
    }

    protected void retryQuery() {
        // Uses the delay read by the last startQuery; before any startQuery it is 0, so a retry
        // then runs at the next turn of the queue.
        scheduleQuery(getQueryTimeMillis());
    }

    protected long getQueryTimeMillis() {
        return queryTimeMillis;
    }

    /**
     * failed selects the fail retry limit from the preorder data; otherwise the success limit
     * applies. The delay between queries also comes from the preorder data. The first query runs
     * at once, and retryCount is not reset here, so a second call continues the earlier count.
     */
    public void startQuery(boolean failed) {
        // Both limits are read every time, but only the one chosen by failed is kept. For example,
        // failed true with a fail limit of 2 allows queries at counts 0 and 1 when retryCount
        // starts at 0.
        int mSuccessRetryTimes = preorderData.getSuccessRetryTimes();
        int mFailRetryTimes = preorderData.getFailRetryTimes();
        queryTimeMillis = preorderData.getQueryTimeMillis();
        DebugUtils.v(TAG, "mSuccessRetryTimes:" + mSuccessRetryTimes);
        DebugUtils.v(TAG, "mFailRetryTimes:" + mFailRetryTimes);
        DebugUtils.v(TAG, "mQueryTimeMillis:" + queryTimeMillis);
        if (failed) {
            maxRetryTimes = mFailRetryTimes;
        } else {
            maxRetryTimes = mSuccessRetryTimes;
        }
        // Even a zero delay goes through the handler's queue, so the first query runs after the
        // current work on that thread finishes.
        scheduleQuery(0);
    }

    protected boolean isOfflinePayment() {
        // Without a channel, the payment is never treated as offline.
        if (null == channel)
            return false;
        else
            return channel.isPaid();
    }

    /**
     * The serial number is added only when trace info exists. The sign is built last, from the
     * filled params and the order's app secret.
     */
    protected void queryPaymentStatus() {
        OrderQueryParams params = new OrderQueryParams();
        // The CY order id from the preorder is the oid, while the operate id tracked by
        // EventTracker is sent as orderId.
        params.setOid(preorderData.getCyOrderId());
        params.setAppId(Utils.getAppId(activity));
        params.setOrderId(EventTracker.getInstance().operateId);
        if (null != trace) {
            params.setSerialId(trace.getSerialNumber());
        }
        // A field set after this line would not be covered by the sign, which is why it is
        // computed after all the others.
        params.setSign(params.buildSign(order.getAppSecret()));

        // A new anonymous task per query; its callbacks read retryCount and maxRetryTimes as they
        // are when the result arrives, not when the query started.
        new QueryOrderTask(activity) {

            @Override
            protected void onStart() {
                super.onStart();
                // While a query runs, the dialog cannot be dismissed.
                showProgressCancelable(false);
            }

            @Override
            protected void onResult(OrderInfo orderInfo) {
                super.onResult(orderInfo);
                // Code -1 is reported as a server error and ends polling.
                if (orderInfo.getCode() == -1) {
                    // Code 104 marks the server-error report, unlike the 107 used for the other
                    // outcomes here.
                    ErrorReport report = new ErrorReport(104);
                    report.put(EventKey.ExceptionMsg, "(code:-1)");
                    EventTracker.getInstance().track(report);
                    // For special actions this finishes the host; otherwise it closes the dialog
                    // and calls the listener. Either way, no further query is scheduled.
                    notifyError(PaymentErrorCode.PAYMENT_SERVER_ERROR);
                } else if (orderInfo.isReceived()) {
                    if (orderInfo.getPaymentState() == PaymentState.STATUS_EXCESS ||
                            orderInfo.getPaymentState() == PaymentState.STATUS_FULL) {

                        // A full or excess payment the server has not marked consumed stops with
                        // PAYMENT_UNCONSUMED instead of producing a success result.
                        if (orderInfo.isConsumed() == false) {
                            // The tip is shown as a toast before the error, whichever path
                            // notifyError then takes.
                            Toast.makeText(activity, ResourceUtils.getStringId(activity, "com_prinevia_paysdk_unconfumed_tip"), Toast.LENGTH_LONG).show();
                            ErrorReport report = new ErrorReport(107);
                            report.put(EventKey.ExceptionMsg, "excess or full payment get unconsumed status!");
                            EventTracker.getInstance().track(report);
                            // Returning here skips the result, and since nothing is scheduled,
                            // polling stops.
                            notifyError(PaymentErrorCode.PAYMENT_UNCONSUMED);
                            return;
                        }

                    } else if (orderInfo.getPaymentState() == PaymentState.STATUS_PART &&
                            order.getIsCpDeal() == false) {
                        // A part payment is accepted only for a CP deal. Otherwise the host is
                        // finished with PAYMENT_FAILED.
                        Toast.makeText(activity, ResourceUtils.getStringId(activity, "com_prinevia_paysdk_part_payment_error"), Toast.LENGTH_LONG).show();
                        ErrorReport report = new ErrorReport(107);
                        report.put(EventKey.IERR, ErrorMessage.VERIFY_ORDER_PRINEVIA_DEAL_PART_PAYMENT);
                        EventTracker.getInstance().track(report);
                        // Unlike notifyError, this finishes the host even when the action is not
                        // special.
                        reportErrorAndFinish(PaymentErrorCode.PAYMENT_FAILED);
                        return;
                    }

                    // This is reached for consumed full or excess payments, for part payments on
                    // CP deals and for any other received state. The amount and currency are the
                    // ones actually received.
                    PaymentResult payResult = new PaymentResult();
                    payResult.setCyOrderId(preorderData.getCyOrderId());
                    payResult.setPaymentState(orderInfo.getPaymentState());
                    payResult.setOrder(order);
                    // Example: an order for 10.0 that the server reports as received at 12.0 in
                    // another currency gives realAmount 12.0 here, while the order keeps its own
                    // 10.0.
                    payResult.setRealAmount(orderInfo.getReceivedAmount());
                    payResult.setRealCurrency(orderInfo.getReceivedCurrency());
                    payResult.setRate(orderInfo.getRate());
                    // The host's handlePaymentResult takes over; no further query is scheduled
                    // from this branch.
                    onPaymentFinished(payResult);
                } else if (orderInfo.getPaymentState() == PaymentState.STATUS_PROCESSING &&
                        maxRetryTimes == retryCount) {
                    // If the last allowed query still reports processing, the flow ends as pending
                    // right away instead of waiting for the give-up message.
                    onPaymentPending();
                } else {
                    // Any other unreceived state schedules another query after queryTimeMillis.
                    retryQuery();
                }
            }

            @Override
            protected void onError(PayException exception) {
                super.onError(exception);
                // Any task failure schedules the next attempt, which counts toward the same limit.
                retryQuery();
            }

        }.execute(new OrderQueryParams[]{params});
    }

    /**
     * Notify the listener about a payment error.
     *
     * @param errorCode error code.
     */
    protected void notifyError(PaymentErrorCode errorCode) {

        // Special actions skip the listener and finish the host directly. Without a listener, an
        // ordinary error only closes the dialog.
        if (isSpecialAction()) {
            reportErrorAndFinish(errorCode);
        } else {
            cancelProgressDialog();
            releaseProgressDialog();
            if (paymentErrorListener != null) {
                paymentErrorListener.onPaymentError(this, errorCode);
            }
        }
    }

    /**
     * Finish the host activity with the given error.
     *
     * @param errorCode error code
     */
    protected void reportErrorAndFinish(PaymentErrorCode errorCode) {
        cancelProgressDialog();
        releaseProgressDialog();
        ((PrineViaMainActivity) activity).finishWithError(errorCode);
    }

    /**
     * Use this function instead when payment pending.
     */
    protected void onPaymentPending() {
        // Ends the flow as STATUS_PROCESSING after tracking a pending report, and hands the result
        // to the host through finishWithResult.
        cancelProgressDialog();

        releaseProgressDialog();
        // Code 107 is shared with the give-up, unconsumed, part-payment and finished reports; the
        // IERR value tells this one apart.
        ErrorReport report = new ErrorReport(107);
        report.put(EventKey.IERR, ErrorMessage.THE_PAYMENT_PENDING);

        // Serial number and channel type are added only when present, so a pending report may lack
        // either.
        if (trace != null) {
            report.put(EventKey.SerialNumber, trace.getSerialNumber());
        }
        if (channel != null) {
            report.put(EventKey.ChannelType, channel.getSubject());
        }
        EventTracker.getInstance().track(report);

        PaymentResult payResult = new PaymentResult();
        payResult.setPaymentState(PaymentState.STATUS_PROCESSING);
        payResult.setOrder(order);
        payResult.setOperateId(EventTracker.getInstance().operateId);
        payResult.setCyOrderId(preorderData.getCyOrderId());

        ((PrineViaMainActivity) activity).finishWithResult(payResult);
    }

    /**
     * Use this function instead when payment finished.
     *
     * @param result {@link PaymentResult}
     */
    protected void onPaymentFinished(PaymentResult result) {
        cancelProgressDialog();
        releaseProgressDialog();
        ErrorReport report = new ErrorReport(107);
        report.put(EventKey.IERR, ErrorMessage.THE_PAYMENT_FINISHED);
        if (trace != null) {
            report.put(EventKey.SerialNumber, trace.getSerialNumber());
        }
        // These are the same optional fields as in the pending report, so both reports carry the
        // same keys when the data exists.
        if (channel != null) {
            report.put(EventKey.ChannelType, channel.getSubject());
        }
        EventTracker.getInstance().track(report);
        // The operate id and channel are set on the result here, so callers need not fill them.
        result.setOperateId(EventTracker.getInstance().operateId);
        result.setChannel(channel);
        ((PrineViaMainActivity) activity).handlePaymentResult(result);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // A null token removes every pending message and callback, including queued 300 queries,
        // so no new query starts after this.
        handler.removeCallbacksAndMessages(null);
        cancelProgressDialog();
        releaseProgressDialog();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Clears the support Fragment's private child fragment manager by reflection, so a
        // re-attached fragment gets a new one instead of one tied to the old host. If that field
        // name is absent, detaching throws RuntimeException.
        try {
            Field childFragmentManager = Fragment.class.getDeclaredField("mChildFragmentManager");
            childFragmentManager.setAccessible(true);
            childFragmentManager.set(this, null);
        } catch (NoSuchFieldException e) {
            throw new RuntimeException(e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }

    }
}
