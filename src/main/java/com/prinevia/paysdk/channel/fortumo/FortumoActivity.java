/*
 * Runs one Fortumo payment through the mp PaymentActivity base class for an order passed in by
 * intent, then confirms the outcome by polling the payment server. onCreate restores the order
 * objects and takes retry settings from the pre-order, then from the channel's product-id JSON. It
 * starts the payment from a pipe-separated price point only while no payment has been started.
 * Fortumo callbacks either finish with an error or call startPolling with a budget that depends on
 * whether success or pending was reported. PollHandler, holding the activity weakly, loops through
 * queryPaymentStatus and scheduleRetry until a final state is reached or the budget is spent.
 */
package com.prinevia.paysdk.channel.fortumo;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.Window;
import android.widget.Toast;

import com.prinevia.bean.Price;
import com.prinevia.errorcode.PaymentErrorCode;
import com.prinevia.paysdk.Order;
import com.prinevia.paysdk.PaymentResult;
import com.prinevia.paysdk.PaymentState;
import com.prinevia.paysdk.PrineVia;
import com.prinevia.paysdk.utils.DebugUtils;
import com.prinevia.paysdk.utils.Utils;
import com.prinevia.sdk.OrderInfo;
import com.prinevia.sdk.PayException;
import com.prinevia.sdk.EventTracker;
import com.prinevia.sdk.ResourceUtils;
import com.prinevia.sdk.QueryOrderTask;
import com.prinevia.sdk.ErrorReport;
import com.prinevia.sdk.EventKey;
import com.prinevia.sdk.OrderDetail;
import com.prinevia.sdk.PreOrder;
import com.prinevia.sdk.TraceBean;
import com.prinevia.sdk.TraceInfo;
import com.prinevia.sdk.OrderQueryParams;

import java.lang.ref.WeakReference;

import mp.MpUtils;
import mp.PaymentActivity;
import mp.PaymentRequest;
import mp.PaymentResponse;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extending PaymentActivity makes the Fortumo outcomes arrive as the overridden onPayment
 * callbacks of this instance.
 */
public class FortumoActivity extends PaymentActivity {
    private static final String TAG = FortumoActivity.class.getName();
    protected Order order;
    protected Price price;
    protected PreOrder preOrder;
    protected OrderDetail channel;
    protected TraceBean traceBean;
    protected TraceInfo trace;
    /**
     * The budget used after onPaymentSuccess; failRetries is the budget after onPaymentPending,
     * and retryDelay is the gap between queries in milliseconds.
     */
    private int successRetries;
    private int failRetries;
    private long retryDelay;
    private ProgressDialog progressDialog;
    /**
     * Kept across recreation, so onCreate starts the payment only while it is false.
     */
    private boolean hasStartedPayment = false;
    /**
     * Created with the activity, so it binds to the Looper of the constructing thread.
     */
    private PollHandler pollHandler = new PollHandler(this);
    private int retryCount = 0;
    private int maxRetries;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Only a BILLINGSTATUS whose string form equals "0" finishes here. get(...).toString()
        // accepts either an Integer or a String value, and any other status is left to the payment
        // callbacks.
        super.onActivityResult(requestCode, resultCode, intent);
        if (intent != null) {
            Bundle b = intent.getExtras();
            if (b != null) {
                if (b.containsKey("com.fortumo.android.result.BILLINGSTATUS")) {
                    String billingStatus = b.get("com.fortumo.android.result.BILLINGSTATUS").toString();
                    if (String.valueOf(0).equals(billingStatus)) {
                        finishWithError(PaymentErrorCode.PAYMENT_FAILED);
                    }
                }
            }
        }
    }

    private void finishProcessing() {
        PaymentResult result = new PaymentResult();
        // Reached when the retry budget is spent. It returns STATUS_PROCESSING under the success
        // code with the operate id and server order id, so the final state is left open.
        result.setPaymentState(PaymentState.STATUS_PROCESSING);
        result.setOperateId(EventTracker.getInstance().operateId);
        result.setOrder(order);
        result.setCyOrderId(preOrder.getCyOrderId());
        dismissProgress();
        Intent data = new Intent();
        data.putExtra("result", result);
        setResult(PrineVia.RESULT_PAY_CODE_SUCCESS, data);
        finish();
    }

    /**
     * 返回支付结果
     */
    private void finishWithResult(PaymentResult result) {
        dismissProgress();
        Intent data = new Intent();
        // Only the final paid result carries the channel; the processing result does not.
        result.setChannel(channel);
        data.putExtra("result", result);
        setResult(PrineVia.RESULT_PAY_CODE_SUCCESS, data);
        finish();
    }

    /**
     * 支付失败
     */
    private void finishWithError(PaymentErrorCode code) {
        dismissProgress();
        // Only the unconsumed case shows a toast before finishing.
        if (code == PaymentErrorCode.PAYMENT_UNCONSUMED) {
            int msgId = ResourceUtils.getStringId(this, "com_prinevia_paysdk_unconfumed_tip");
            Toast.makeText(this, msgId, Toast.LENGTH_LONG).show();
        }

        Intent data = new Intent();
        data.putExtra("ec", code);
        setResult(PrineVia.RESULT_PAY_CODE_ERROR, data);
        finish();
    }

    @Override
    protected void onPaymentCanceled(PaymentResponse aPaymentResponse) {
        super.onPaymentCanceled(aPaymentResponse);
        DebugUtils.v(TAG, "onPaymentCanceled");
        // A cancel is reported as error 104 and then returned as USER_CANCELED.
        reportEvent("onPaymentCanceled");
        finishWithError(PaymentErrorCode.USER_CANCELED);
    }

    @Override
    protected void onPaymentFailed(PaymentResponse aPaymentResponse) {
        super.onPaymentFailed(aPaymentResponse);
        DebugUtils.v(TAG, "onPaymentFailed");
        reportEvent("onPaymentFailed");
        finishWithError(PaymentErrorCode.PAYMENT_FAILED);
    }

    private void reportEvent(String extra) {
        // Every callback, success included, is logged as error report 104 with the channel
        // subject, serial id and callback name. channel and trace must be non-null.
        ErrorReport errorReport = new ErrorReport(104);
        errorReport.put(EventKey.ChannelType, channel.getSubject());
        errorReport.put(EventKey.SerialNumber, trace.getSerialId());
        errorReport.put(EventKey.ExtraMsg, extra);
        EventTracker.getInstance().track(errorReport);
    }

    @Override
    protected void onPaymentPending(PaymentResponse aPaymentResponse) {
        super.onPaymentPending(aPaymentResponse);
        DebugUtils.v(TAG, "onPaymentPending");
        reportEvent("onPaymentPending");
        // A pending payment polls with the failRetries budget.
        startPolling(false);
    }

    @Override
    protected void onPaymentSuccess(PaymentResponse aPaymentResponse) {
        super.onPaymentSuccess(aPaymentResponse);
        DebugUtils.v(TAG, "onPaymentSuccess");
        reportEvent("onPaymentSuccess");
        // A confirmed success still polls the server, using the successRetries budget.
        startPolling(true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(getIntent().getIntExtra("orientation", Configuration.ORIENTATION_PORTRAIT) == Configuration.ORIENTATION_PORTRAIT ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

        hasStartedPayment = false;

        if (savedInstanceState != null) {
            order = (Order) savedInstanceState.getSerializable("order");
            price = (Price) savedInstanceState.getSerializable("price");
            preOrder = (PreOrder) savedInstanceState.getSerializable("preorder_data");
            channel = (OrderDetail) savedInstanceState.getSerializable("channel");
            traceBean = (TraceBean) savedInstanceState.getSerializable("trace_bean");
            trace = (TraceInfo) savedInstanceState.getSerializable("trace");
            hasStartedPayment = savedInstanceState.getBoolean("mHasStartedPayment");
        } else {
            Bundle bundle = getIntent().getExtras();
            order = (Order) bundle.getSerializable("order");
            price = (Price) bundle.getSerializable("price");
            preOrder = (PreOrder) bundle.getSerializable("preorder_data");
            channel = (OrderDetail) bundle.getSerializable("channel");
            traceBean = (TraceBean) bundle.getSerializable("trace_bean");
            trace = (TraceInfo) bundle.getSerializable("trace");
        }
        // These pre-order values survive only if the product JSON fails to parse. Once it parses,
        // each key replaces them, and a missing key gives 0.
        successRetries = preOrder.getSuccessRetries();
        failRetries = preOrder.getFailRetries();
        retryDelay = preOrder.getRetryDelay();

        // Enables the payment broadcast for this package before any payment is made.
        MpUtils.enablePaymentBroadcast(this, getPackageName());

        // The channel body holds the price point, and the product id holds the retry JSON.
        String pricePoint = channel.getBody();
        String productCode = channel.getProductId();

        try {
            JSONObject jsonObject = new JSONObject(productCode);
            successRetries = jsonObject.optInt("S");
            failRetries = jsonObject.optInt("P");
            retryDelay = jsonObject.optLong("D");
            DebugUtils.v(TAG, "S:" + successRetries);
            DebugUtils.v(TAG, "P:" + failRetries);
            DebugUtils.v(TAG, "D:" + retryDelay);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Log.v(TAG, "onCreate mHasStartedPayment=" + hasStartedPayment);
        // A recreated instance that has already started skips both the price-point parsing and the
        // payment call.
        if (!hasStartedPayment) {
            // An empty or null price point fails at once, with no error report.
            if (TextUtils.isEmpty(pricePoint)) {
                finishWithError(PaymentErrorCode.PAYMENT_FAILED);
                return;
            }
            // Example: "svc|x|secret" gives firstBar 3, secondBar 5, serviceID "svc" and
            // inApplicationSecret "secret"; the middle field is never read.
            if (pricePoint.contains("|")) {
                // Price point format: serviceID|...|inApplicationSecret
                int firstBar = pricePoint.indexOf("|");
                // With a single bar, indexOf returns -1, so the secret becomes substring(0), the
                // whole string: "svc|secret" yields the secret "svc|secret".
                int secondBar = pricePoint.indexOf("|", firstBar + 1);
                String serviceID = pricePoint.substring(0, firstBar);
                String inApplicationSecret = pricePoint.substring(secondBar + 1, pricePoint.length());
                // If either part is empty, as in "|x|secret", the payment fails before
                // startPayment is called.
                if (TextUtils.isEmpty(serviceID) | TextUtils.isEmpty(inApplicationSecret)) {
                    finishWithError(PaymentErrorCode.PAYMENT_FAILED);
                    return;
                }
                DebugUtils.v(TAG, "serviceID:" + serviceID);
                startPayment(serviceID, inApplicationSecret);
            } else {
                // A price point without a bar is reported with channel type "17" and the raw
                // value, then the payment fails.
                ErrorReport errorReport = new ErrorReport(104);
                errorReport.put(EventKey.ChannelType, String.valueOf(17));
                errorReport.put(EventKey.ExceptionMsg, "Invalid PricePoint:" + pricePoint);
                EventTracker.getInstance().track(errorReport);
                finishWithError(PaymentErrorCode.PAYMENT_FAILED);
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Writes under the same keys that onCreate reads. Null objects are skipped, but the
        // started flag is always stored.
        super.onSaveInstanceState(outState);
        Log.v(TAG, "onSaveInstanceState mHasStartedPayment=" + hasStartedPayment);
        if (order != null) {
            outState.putSerializable("order", order);
        }
        if (price != null) {
            outState.putSerializable("price", price);
        }
        if (preOrder != null) {
            outState.putSerializable("preorder_data", preOrder);
        }

        if (channel != null) {
            outState.putSerializable("channel", channel);
        }
        if (traceBean != null) {
            outState.putSerializable("trace_bean", traceBean);
        }
        if (trace != null) {
            outState.putSerializable("trace", trace);
        }

        outState.putBoolean("mHasStartedPayment", hasStartedPayment);
    }

    private void startPayment(String serviceId, String inApplicationSecret) {
        // Set before makePayment, so any state saved while the payment screen is up records that
        // the payment started.
        hasStartedPayment = true;

        PaymentRequest.PaymentRequestBuilder builder = new PaymentRequest.PaymentRequestBuilder();
        builder.setService(serviceId, inApplicationSecret);
        builder.setDisplayString(order.getProductName());
        // The trace serial id is sent as the product name, and the order's product name is used
        // only as the display string.
        builder.setProductName(trace.getSerialId());
        // The purchase is marked consumable.
        builder.setConsumable(true);

        makePayment(builder.build());
    }

    /**
     * 查询订单状态
     */
    private void queryPaymentStatus() {
        OrderQueryParams params = new OrderQueryParams();
        params.setOid(preOrder.getCyOrderId());
        params.setAppId(Utils.getAppId(this));
        params.setOrderId(EventTracker.getInstance().operateId);
        if (trace != null) {
            params.setSerialId(trace.getSerialId());
        }
        // The sign is computed after the other fields are set, using the order's app secret.
        params.setSign(params.buildSign(order.getAppSecret()));

        new QueryOrderTask(this) {

            @Override
            protected void onStart() {
                super.onStart();
                showProgress();
            }

            @Override
            protected void onResult(OrderInfo result) {
                super.onResult(result);

                // A code of -1 is reported as error 104 and ends with a server error, without
                // retrying.
                if (result.getCode() == -1) {
                    ErrorReport errorReport = new ErrorReport(104);
                    errorReport.put(EventKey.ExceptionMsg, "Fortumo (code:-1)");
                    EventTracker.getInstance().track(errorReport);
                    finishWithError(PaymentErrorCode.PAYMENT_SERVER_ERROR);
                    return;
                }

                // Full, partial and excess payments finish here. An unconsumed order becomes
                // PAYMENT_UNCONSUMED with a toast; otherwise the received amount, currency and
                // rate are returned.
                if (result.getPaymentState() == PaymentState.STATUS_FULL
                        || result.getPaymentState() == PaymentState.STATUS_PART
                        || result.getPaymentState() == PaymentState.STATUS_EXCESS) {

                    if (!result.isConsumed()) {
                        finishWithError(PaymentErrorCode.PAYMENT_UNCONSUMED);
                    } else {
                        PaymentResult payResult = new PaymentResult();
                        payResult.setPaymentState(result.getPaymentState());
                        payResult.setOrder(order);
                        payResult.setRealAmount(result.getReceivedAmount());
                        payResult.setRealCurrency(result.getReceivedCurrency());
                        payResult.setCyOrderId(preOrder.getCyOrderId());
                        payResult.setRate(result.getRate());
                        finishWithResult(payResult);
                    }
                    return;
                }

                // Failure, refund and charge-back end as failed; any other state is polled again.
                if (result.getPaymentState() == PaymentState.STATUS_REFUND
                        || result.getPaymentState() == PaymentState.STATUS_CHARGE_BACK
                        || result.getPaymentState() == PaymentState.STATUS_FAILURE) {
                    finishWithError(PaymentErrorCode.PAYMENT_FAILED);
                } else {
                    scheduleRetry();
                }
            }

            @Override
            protected void onError(PayException e) {
                super.onError(e);
                // A failed query uses the same retry budget as an inconclusive state.
                scheduleRetry();
            }
        }.execute(params);
    }

    protected void showProgress() {
        // The dialog is created lazily, reused, and cannot be closed with the back key.
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setCancelable(false);
            progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            progressDialog.setMessage(getString(ResourceUtils.getStringId(this, "com_prinevia_paysdk_loading")));
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    dismissProgress();
                }
            });
        }
        // Both PollHandler and the task's onStart call this, so the check prevents a second show.
        if (!progressDialog.isShowing()) {
            progressDialog.show();
        }
    }

    protected void dismissProgress() {
        if (progressDialog != null) {
            progressDialog.cancel();
        }
    }

    protected void resetRetryCount() {
        retryCount = 0;
    }

    /**
     * Worked example with a budget of 2 and a delay of 3000: the first query runs at once, then
     * retryCount goes 0→1→2 with a 3000 ms wait each time. On the third inconclusive answer, 2 >
     * 1, so finishProcessing runs. A budget of 0 ends after the first query.
     */
    private void scheduleRetry() {
        if (retryCount > maxRetries - 1) {
            // Drops any pending query message before finishing.
            pollHandler.removeMessages(0);
            finishProcessing();
        } else {
            retryCount++;
            pollHandler.sendEmptyMessageDelayed(0, retryDelay);
        }
    }

    private void startPolling(boolean paymentSuccess) {
        // The budget is chosen from Fortumo's callback: successRetries for success, failRetries
        // for pending.
        if (paymentSuccess) {
            maxRetries = successRetries;
        } else {
            maxRetries = failRetries;
        }
        // Message 1 resets the count on the handler's thread before the first query is sent.
        pollHandler.sendEmptyMessage(1);
    }

    public static boolean isFortumoAvailable(Context context, String country) {
        // Available only with a SIM whose country ISO matches country case-insensitively and with
        // the mp.PaymentActivity class loadable. country must be non-null.
        boolean hasSimCard = Utils.isSimCardAvailable(context);
        String simCountry = Utils.getCountryIso(context, "");
        boolean simMatchCountry = !TextUtils.isEmpty(simCountry) && (simCountry.toUpperCase().equals(country.toUpperCase()));
        boolean aarAvailable = Utils.isClassAvailable("mp.PaymentActivity");
        return hasSimCard && simMatchCountry && aarAvailable;
    }

    /**
     * Being static with a WeakReference, the handler does not keep a finished activity alive while
     * delayed messages wait in the queue.
     */
    static class PollHandler extends Handler {
        WeakReference<FortumoActivity> activityRef;

        PollHandler(FortumoActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            FortumoActivity activity = activityRef.get();
            // A message that outlives the collected activity has no one to poll for.
            if (activity == null) {
                return;
            }
            switch (msg.what) {
                case 0:
                    // The progress dialog is shown before the query starts; the isShowing check
                    // keeps the task's own showProgress call from showing it twice.
                    activity.showProgress();
                    activity.queryPaymentStatus();
                    break;
                case 1:
                    activity.resetRetryCount();
                    // Queued without a delay, so the first query runs right after the reset.
                    sendEmptyMessage(0);
                    break;
            }
        }
    }
}
