/*
 * Runs a carrier SMS payment inside a non-cancellable dialog and reports the outcome to the
 * hosting PrineViaMainActivity. onCreate reads the order, channel and trace from the arguments or
 * saved state, parses the retry budget and registers the SMS-sent receiver. On first display
 * requestPrepay fetches the SMS target; showConfirmPanel then sends it at once or after
 * confirmation. The sent broadcast starts queryPayment through handler message 2, and retryQuery
 * repeats it until a final state or the budget runs out. showSuccess, showError and showProcessing
 * each post a delayed step that removes the fragment and reports to the activity; the finished,
 * polling and paid flags keep these paths from overlapping.
 */
package com.prinevia.sdk;

import android.app.Activity;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentTransaction;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.prinevia.errorcode.PaymentErrorCode;
import com.prinevia.paysdk.PrineVia;
import com.prinevia.paysdk.PrineViaMainActivity;
import com.prinevia.paysdk.Order;
import com.prinevia.paysdk.PaymentResult;
import com.prinevia.paysdk.PaymentState;
import com.prinevia.paysdk.utils.Utils;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class PaymentDialogFragment extends ChannelDialogFragment
{
    /**
     * Set in onAttach and used for every resource lookup, the receiver registration and each final
     * report, so it must be set before onCreate runs.
     */
    private PrineViaMainActivity activity;
    private OrderDetail channel;
    /**
     * Stays null until a prepay call returns code 0. After recreation, whether it is null decides
     * whether onActivityCreated requests again or resumes the flow.
     */
    private PrepayResponse prepayResult;
    private TraceInfo trace;
    private PreOrderResponse preOrder;
    /**
     * Chooses how failures reach the host: finishWithError for ACTION_CODE_MOBILE and
     * ACTION_CODE_DIRECT_PAY, onPaymentError for any other value.
     */
    private int actionCode;
    private Order order;

    private View rootView;
    private ProgressBar progressBar;
    private TextView noticeTitle;
    private TextView noticeContent;
    private TextView infoLabel;
    private TextView infoText;
    private Button confirmButton;
    private Button cancelButton;
    private LinearLayout infoLayout;
    private LinearLayout buttonLayout;
    /**
     * Registered in onCreate and unregistered in onDestroy, so each instance listens only for its
     * own lifetime.
     */
    private SmsSentReceiver receiver = new SmsSentReceiver();
    private ProgressDialog loadingDialog;
    /**
     * Number of follow-up queries allowed after the first one, taken from the channel's retry
     * config; it stays 0 when the config cannot be parsed.
     */
    private int times;
    /**
     * Delay between follow-up queries, passed to sendEmptyMessageDelayed and so read as
     * milliseconds.
     */
    private long period;
    private LinearLayout loadingLayout;
    private LinearLayout timeoutLayout;
    private Button timeoutConfirmButton;
    private TextView lightText;
    private Button timeoutCancelButton;

    /**
     * Declared as an inner class so it can reach showError, handler and activity of the enclosing
     * fragment.
     */
    class SmsSentReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // The "com.prinevia.sdk.sms.sended" broadcast fires when the SMS from sendSms() has gone
            // out, or failed to. On RESULT_OK, message 2 starts the first payment query, and later
            // queries are chained by retryQuery(); any other result fails the payment.
            if (getResultCode() != Activity.RESULT_OK)
            {
                // showError also sets finished, so any query result that arrives later is ignored.
                showError(PaymentErrorCode.PAYMENT_FAILED, getString(ResourceUtils.getStringId(activity, "com_prinevia_paysdk_string_fortumo_api_failed")));
                return;
            }
            handler.sendEmptyMessage(2);
        }
    }

    /**
     * Set by every failure or processing screen, by the cancel button and by onDestroy.
     * queryPayment's result callback, retryQuery and the sendSms timer all check it before acting.
     */
    private boolean finished = false;

    /**
     * Holds three string resource ids filled in onCreateView and cycled through by the rotation
     * thread.
     */
    int[] noticeTexts = new int[3];
    /**
     * Grows by one per 3-second tick, and the modulo picks the text: ticks 0, 1, 2, 3 show txt1,
     * txt2, txt3, txt1. It is never reset, so a restarted rotation continues from where it
     * stopped.
     */
    private int noticeIndex = 0;
    /**
     * Marked volatile because the rotation thread reads it in its loop while the UI thread clears
     * it.
     */
    private volatile boolean polling = false;
    /**
     * True while the timeout panel is asking the user to confirm cancellation; it swaps the roles
     * of the two timeout buttons.
     */
    private boolean cancelMode = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
        super.onCreateView(inflater, container, savedInstanceState);
        // Together with the key listener below, this means neither the back key nor a touch
        // outside can close the dialog; it closes only when the code calls dismissSelf.
        setCancelable(false);

        Dialog d = getDialog();
        if (d != null)
        {
            // The multiplication comes first so integer division does not truncate 3/4 to 0; a
            // 1080-pixel screen gives 3240 / 4 = 810.
            int width = PrineViaMainActivity.screenWidth * 3/4;
            d.getWindow().setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
            d.setOnKeyListener(new DialogInterface.OnKeyListener()
            {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
                {
                    // 捕获返回键执行相应操作
                    if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN)
                        return true;
                    else
                        return false;
                }
            });
        }

        // These three ids must exist in the host's resources, because the rotation thread shows
        // them directly.
        noticeTexts[0] = ResourceUtils.getStringId(
            activity,
            "com_prinevia_paysdk_string_dialog_notice_txt1");
        noticeTexts[1] = ResourceUtils.getStringId(
            activity,
            "com_prinevia_paysdk_string_dialog_notice_txt2");
        noticeTexts[2] =
            ResourceUtils.getStringId(activity, "com_prinevia_paysdk_string_dialog_notice_txt3");

        // The layout is inflated with no parent, so its size comes from the window layout set
        // above.
        rootView = inflater.inflate(ResourceUtils.getLayoutId(activity,
            "com_prinevia_paysdk_loading_dialog_layout"), null);
        progressBar = (ProgressBar) rootView.findViewById(ResourceUtils.getViewId(activity,
            "progressBar"));
        noticeTitle = (TextView) rootView.findViewById(ResourceUtils.getViewId(activity,
            "notice_title"));
        noticeContent = (TextView) rootView.findViewById(ResourceUtils.getViewId(activity,
            "notice_content"));

        infoLabel = (TextView) rootView.findViewById(ResourceUtils.getViewId(activity, "info_label"));
        infoText = (TextView) rootView.findViewById(ResourceUtils.getViewId(activity, "infos"));
        confirmButton = (Button) rootView.findViewById(ResourceUtils.getViewId(activity, "confirm"));
        cancelButton = (Button) rootView.findViewById(ResourceUtils.getViewId(activity, "cancel"));
        buttonLayout =
            (LinearLayout) rootView.findViewById(ResourceUtils.getViewId(activity, "btn_linear"));
        infoLayout =
            (LinearLayout) rootView.findViewById(ResourceUtils.getViewId(activity, "info_linear"));

        loadingLayout =
            (LinearLayout) rootView.findViewById(ResourceUtils.getViewId(activity, "loadinglinear"));
        timeoutLayout =
            (LinearLayout) rootView.findViewById(ResourceUtils.getViewId(activity, "timeout_dialog"));
        timeoutConfirmButton =
            (Button) rootView.findViewById(ResourceUtils.getViewId(activity, "btn_confirm"));
        timeoutCancelButton = (Button) rootView.findViewById(ResourceUtils.getViewId(activity, "btn_cancel"));

        lightText =
            (TextView) rootView.findViewById(ResourceUtils.getViewId(activity, "light_text"));

        // The title asks about the amount, e.g. amount 10 and currency USD give "10 USD ?".
        noticeTitle.setText(trace.getAmount() + " " + trace.getCurrency() + " ?");
        noticeContent.setText(getString(ResourceUtils.getStringId(
            activity,
            "com_prinevia_paysdk_string_fortumo_api_loading")));

        // This button sits in buttonLayout, which is visible only before the SMS is sent. Pressing
        // it reports USER_CANCELED with the generic failure text.
        cancelButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                finished = true;
                String noticeTxt =
                    getString(ResourceUtils.getStringId(activity,
                        "com_prinevia_paysdk_string_fortumo_api_failed"));
                showError(PaymentErrorCode.USER_CANCELED, noticeTxt);
            }
        });

        timeoutConfirmButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // timeoutConfirmButton has two roles. Normally it starts the rotating notices. In
                // cancel mode it confirms the cancellation and reports USER_CANCELED.
                if (!cancelMode)
                {
                    if (!polling)
                    {
                        // `polling` keeps a second rotation thread from starting. The loop ends
                        // once timeoutCancelButton, showError, showSuccess, showProcessing or
                        // onDestroy clears it.
                        // Because it sleeps first, there can be one more update after that.
                        polling = true;
                        // The thread only sleeps and posts text changes back to the UI thread,
                        // because views must not be touched from a background thread.
                        new Thread(new Runnable()
                        {
                            public void run()
                            {
                                while (polling)
                                {
                                    activity.runOnUiThread(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            // The modulo keeps the index within the three entries,
                                            // however far noticeIndex grows.
                                            lightText.setText(noticeTexts[noticeIndex % noticeTexts.length]);
                                        }
                                    });

                                    try
                                    {
                                        // Each notice stays on screen for 3 seconds.
                                        Thread.sleep(3 * 1000);
                                    }
                                    catch (InterruptedException e)
                                    {
                                        e.printStackTrace();
                                    }

                                    noticeIndex++;
                                }
                            }
                        }).start();
                    }
                }
                else
                {
                    cancelMode = false;
                    polling = false;

                    // The cancellation notice is shown in red for 2 seconds before the error is
                    // reported.
                    String noticeTxt =
                        getString(ResourceUtils.getStringId(activity,
                            "com_prinevia_paysdk_string_dialog_cancel_notice"));
                    showError(PaymentErrorCode.USER_CANCELED, noticeTxt);
                }
            }
        });
        // Each press toggles cancel mode. The first press turns the panel into a cancel
        // confirmation and the second press restores it.
        timeoutCancelButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {

                // Rotation always stops here. Leaving cancel mode restores the labels but does not
                // restart rotation; timeoutConfirmButton must be pressed again.
                polling = false;
                if (!cancelMode)
                {
                    cancelMode = true;
                    timeoutConfirmButton.setText(getString(ResourceUtils.getStringId(
                        activity,
                        "com_prinevia_paysdk_string_dialog_confirm_btn_ok")));
                    timeoutCancelButton.setText(getString(ResourceUtils.getStringId(
                        activity,
                        "com_prinevia_paysdk_string_dialog_cancel_btn_back")));
                    lightText.setText(getString(ResourceUtils.getStringId(
                        activity,
                        "com_prinevia_paysdk_string_dialog_cancel_notice")));

                }
                else
                {
                    cancelMode = false;
                    timeoutConfirmButton.setText(getString(ResourceUtils.getStringId(
                        activity,
                        "com_prinevia_paysdk_string_dialog_confirm_btn")));
                    timeoutCancelButton.setText(getString(ResourceUtils.getStringId(
                        activity,
                        "com_prinevia_paysdk_string_dialog_cancel_btn")));
                    lightText.setText(getString(ResourceUtils.getStringId(
                        activity,
                        "com_prinevia_paysdk_string_dialog_notice_txt")));
                }
            }
        });
        // The view stays hidden until onActivityCreated resumes the flow, showConfirmPanel runs or
        // showError shows a failure, so nothing is visible while the prepay request is loading.
        rootView.setVisibility(View.GONE);
        return rootView;
    }

    @Override
    public void onAttach(Activity a)
    {
        super.onAttach(a);
        // The cast requires the host to be a PrineViaMainActivity.
        activity = (PrineViaMainActivity) hostActivity;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        Log.v(PaymentDialogFragment.class.getName(), "onActivityCreated");

        // On first creation, or when the activity is recreated before a prepay reply has arrived,
        // the prepay request is sent again.
        if (prepayResult == null)
        {
            requestPrepay();
        }
        else
        {
            // Any status other than "1" means the SMS was already sent without confirmation, so a
            // recreated dialog goes straight to the timeout panel and starts querying.
            if (!"1".equals(prepayResult.getStatus()))
            {
                loadingLayout.setVisibility(View.INVISIBLE);
                timeoutLayout.setVisibility(View.VISIBLE);
                handler.sendEmptyMessage(2);
            }
            else
            {
                // With status "1", querying resumes only if the user had already pressed confirm;
                // otherwise the loading layout is shown again.
                if (mHasConfirmed)
                {
                    loadingLayout.setVisibility(View.INVISIBLE);
                    timeoutLayout.setVisibility(View.VISIBLE);
                    handler.sendEmptyMessage(2);
                }
                else
                {
                    loadingLayout.setVisibility(View.VISIBLE);
                    timeoutLayout.setVisibility(View.INVISIBLE);
                }
            }
            rootView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        Log.v(PaymentDialogFragment.class.getName(), "onSaveInstanceState");

        // The keys written here are the same ones onCreate reads back on recreation.
        if (prepayResult != null)
            outState.putSerializable("result", prepayResult);

        outState.putInt("action_code", actionCode);
        outState.putBoolean("mHasConfirmed", mHasConfirmed);
        if (order != null)
            outState.putSerializable("order", order);

        if (preOrder != null)
            outState.putSerializable("preorder", preOrder);

        if (channel != null)
            outState.putSerializable("channel", channel);

        if (trace != null)
            outState.putSerializable("trace", trace);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Log.v(PaymentDialogFragment.class.getName(), "onCreate");

        // Reset first, then restored from the saved state when there is one, so a new dialog
        // always starts unconfirmed.
        mHasConfirmed = false;
        if (savedInstanceState == null)
        {
            // On first creation all state comes from the arguments, so the caller must supply
            // these keys; channel in particular is dereferenced below.
            actionCode = getArguments().getInt("action_code");
            order = (Order) getArguments().getSerializable("order");
            preOrder = (PreOrderResponse) getArguments().getSerializable("preorder");
            channel = (OrderDetail) getArguments().getSerializable("channel");
            trace = (TraceInfo) getArguments().getSerializable("trace");
        }
        else
        {
            mHasConfirmed = savedInstanceState.getBoolean("mHasConfirmed");
            actionCode = savedInstanceState.getInt("action_code");
            order = (Order) savedInstanceState.getSerializable("order");
            preOrder = (PreOrderResponse) savedInstanceState.getSerializable("preorder");
            channel = (OrderDetail) savedInstanceState.getSerializable("channel");
            trace = (TraceInfo) savedInstanceState.getSerializable("trace");
            Serializable savedResult = savedInstanceState.getSerializable("result");
            if (savedResult != null)
                prepayResult = (PrepayResponse)savedResult;
        }

        // The counter starts at 0 on every creation, so a recreated dialog gets the full retry
        // budget again.
        mRetryTimes = 0;
        // This progress dialog is shown only while the prepay request is running.
        loadingDialog = new ProgressDialog(activity);
        loadingDialog.setMessage(getString(ResourceUtils.getStringId(activity,
            "com_prinevia_paysdk_loading")));

        // A config such as {"times":3,"period":5000} allows three follow-up queries 5 seconds
        // apart after the first one.
        String retryConfig = channel.getRetryConfig();
        JSONObject retryJson = null;
        try
        {
            retryJson = new JSONObject(retryConfig);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        // When parsing fails, the exception below is created only to print a stack trace; times
        // and period stay 0, so the first non-final query result goes straight to showProcessing.
        if (retryJson != null)
        {
            // optInt returns 0 when the key is missing, which has the same effect as a failed
            // parse for that value.
            times = retryJson.optInt("times");
            period = retryJson.optInt("period");
        }
        else
        {
            try
            {
                throw new Exception("Other is NULL");
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        // This action string must match the Intent built in sendSms, or the sent result never
        // reaches the receiver.
        IntentFilter filter = new IntentFilter("com.prinevia.sdk.sms.sended");
        activity.registerReceiver(receiver, filter);
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        Log.v(PaymentDialogFragment.class.getName(), "onDestroy");

        if (receiver != null)
            activity.unregisterReceiver(receiver);
        // A destroyed dialog stops its notices and drops its pending queries and results; a
        // recreated one queries again from onActivityCreated.
        polling = false;
        finished = true;
        // A null token matches every pending message and runnable, including delayed queries and
        // the delayed final reports.
        handler.removeCallbacksAndMessages(null);
    }

    public void sendSms(String phone, String message)
    {
        // `paid` is cleared so the 10-second timer below shows the timeout panel unless a
        // successful query has set `paid` or a final screen has set `finished` first.
        paid = false;
        // The SMS is sent on its own thread so the UI thread does not wait on the send call.
        new Thread(new Runnable()
        {
            public void run()
            {
                // The message body is the prepay content, a space, then the trace phone number,
                // e.g. content "ABC" and number "555" give "ABC 555".
                String content = message + " " + trace.getPhoneNum();
                SmsSender.sendMessage(
                    phone,
                    content,
                    PendingIntent.getBroadcast(activity, 0, new Intent("com.prinevia.sdk.sms.sended"), 0),
                    null);
            }
        }).start();

        // A second thread acts as a 10-second timer and then checks the flags on the UI thread.
        new Thread(new Runnable()
        {
            public void run()
            {
                try
                {
                    Thread.sleep(1000 * 10);
                }
                catch (InterruptedException e)
                {
                    e.printStackTrace();
                }

                activity.runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // If there is no payment and no final screen yet, the timeout panel
                        // replaces the spinner so the user can watch the notices or cancel.
                        if (!paid && !finished)
                        {
                            timeoutLayout.setVisibility(View.VISIBLE);
                            loadingLayout.setVisibility(View.INVISIBLE);
                        }
                    }
                });
            }
        }).start();
    }

    private void showConfirmPanel()
    {
        rootView.setVisibility(View.VISIBLE);
        // Status "1" means the user must confirm, so the buttons stay visible and the SMS waits
        // for confirmButton; any other status sends it at once.
        if (!"1".equals(prepayResult.getStatus()))
        {
            progressBar.setVisibility(View.VISIBLE);
            buttonLayout.setVisibility(View.GONE);
            infoLayout.setVisibility(View.GONE);
            sendSms(prepayResult.getPhone(), prepayResult.getContent());
        }

        // The info text replaces its label only when prepay returned a non-empty info string;
        // otherwise a tap does nothing.
        infoLabel.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (!TextUtils.isEmpty(prepayResult.getInfo()))
                {
                    infoLabel.setVisibility(View.GONE);
                    infoText.setText(prepayResult.getInfo());
                }
            }
        });

        confirmButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Recorded so that onSaveInstanceState keeps it, and a recreated dialog then
                // resumes querying instead of waiting for confirmation again.
                mHasConfirmed = true;
                progressBar.setVisibility(View.VISIBLE);
                buttonLayout.setVisibility(View.GONE);
                infoLayout.setVisibility(View.GONE);
                sendSms(prepayResult.getPhone(), prepayResult.getContent());
            }
        });
    }

    private void dismissSelf()
    {
        FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
        transaction.remove(this);
        // commitAllowingStateLoss lets the delayed final steps remove the fragment even after the
        // activity has saved its state.
        transaction.commitAllowingStateLoss();
    }

    /**
     * Counts the follow-up queries retryQuery has scheduled, compared against times.
     */
    private int mRetryTimes = 0;
    private boolean mHasConfirmed = false;

    private void queryPayment()
    {
        // The query needs the order id from the pre-order, the app id and the tracker's operate
        // id.
        OrderQueryParams params = new OrderQueryParams();
        params.setOid(preOrder.getPayParams().getCyOrderId());
        params.setAppId(Utils.getAppId(activity));
        params.setOrderId(EventTracker.getInstance().operateId);
        // The signature must be built after oid, appId and orderId are set.
        params.setSign(params.buildSign(order.getAppSecret()));

        new QueryOrderTask(activity)
        {
            @Override
            protected void onStart()
            {
                super.onStart();
            }

            @Override
            protected void onResult(final OrderInfo info)
            {
                super.onResult(info);
                // A result that arrives after a cancel or another final screen is dropped.
                if (finished)
                    return;

                // A code of -1 reports error event 104 and fails at once, without using the retry
                // budget.
                if (info.getCode() == -1)
                {
                    // 服务器返回 - 1
                    ErrorReport report = new ErrorReport(104);
                    report.put(EventKey.ExceptionMsg, "Easy2Pay (code:-1)");
                    EventTracker.getInstance().track(report);

                    String noticeTxt =
                        getString(ResourceUtils.getStringId(
                            activity,
                            "com_prinevia_paysdk_string_fortumo_api_failed"));
                    showError(PaymentErrorCode.PAYMENT_FAILED, noticeTxt);
                    return;
                }
                Log.v("mRetryTimes", "mRetryTimes=" + mRetryTimes);
                // Partial, full and excess payments count as paid. Failure, refund and charge-back
                // fail at once. Any other state, such as one still pending, goes to the retry budget.
                if (info.getPaymentState() == PaymentState.STATUS_PART
                        || info.getPaymentState() == PaymentState.STATUS_FULL
                        || info.getPaymentState() == PaymentState.STATUS_EXCESS)
                {
                    // A payment that is marked paid but not consumed is reported as
                    // PAYMENT_UNCONSUMED, which in showError always ends the host activity and
                    // shows a toast.
                    if (info.isConsumed())
                    {
                        // Setting paid keeps the sendSms timer from switching to the timeout
                        // panel.
                        paid = true;
                        PaymentResult payResult = new PaymentResult();
                        payResult.setPaymentState(info.getPaymentState());
                        payResult.setOrder(order);
                        payResult.setRealAmount(info.getReceivedAmount());
                        payResult.setRealCurrency(info.getReceivedCurrency());
                        payResult.setCyOrderId(preOrder.getPayParams().getCyOrderId());
                        payResult.setRate(info.getRate());
                        showSuccess(payResult);
                    }
                    else
                    {
                        String noticeTxt = getString(ResourceUtils.getStringId( activity, "com_prinevia_paysdk_string_fortumo_api_failed"));
                        showError( PaymentErrorCode.PAYMENT_UNCONSUMED, noticeTxt);
                    }
                }
                else if (info.getPaymentState() == PaymentState.STATUS_REFUND
                        || info.getPaymentState() == PaymentState.STATUS_CHARGE_BACK
                        || info.getPaymentState() == PaymentState.STATUS_FAILURE)
                {
                    String noticeTxt =
                        getString(ResourceUtils.getStringId(
                            activity,
                            "com_prinevia_paysdk_string_fortumo_api_failed"));
                    showError(PaymentErrorCode.PAYMENT_FAILED, noticeTxt);
                }
                else
                    retryQuery(info);
            }

            @Override
            protected void onError(PayException e)
            {
                super.onError(e);
                // A failed request goes through the same retry budget as a pending state, with no
                // order info.
                retryQuery(null);
            }
        }.execute(params);
    }

    /**
     * Message 2 is the only message handled; each one runs a single payment query.
     */
    Handler handler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            switch (msg.what)
            {
                case 2:
                    queryPayment();
                    break;
            }
        }
    };

    /**
     * Reached when the retry budget runs out. The yellow wait text stays for 3 seconds, then the
     * host gets STATUS_PROCESSING with the operate id and order id.
     */
    private void showProcessing()
    {
        polling = false;
        finished = true;
        loadingLayout.setVisibility(View.VISIBLE);
        timeoutLayout.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);
        noticeTitle.setTextColor(Color.YELLOW);
        noticeTitle.setText(getString(ResourceUtils.getStringId(
            activity,
            "com_prinevia_paysdk_string_fortumo_api_wait")));
        noticeContent.setVisibility(View.GONE);

        handler.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                dismissSelf(); // dismiss通知对话框
                PaymentResult result = new PaymentResult();
                result.setPaymentState(PaymentState.STATUS_PROCESSING);
                result.setOperateId(EventTracker.getInstance().operateId);
                result.setOrder(order);
                result.setCyOrderId(preOrder.getPayParams().getCyOrderId());
                activity.finishWithResult(result);
            }
        }, 3 * 1000L);
    }

    /**
     * Set only on the consumed-payment path and cleared at the start of each sendSms.
     */
    private boolean paid = false;

    /**
     * The red message stays for 2 seconds before the fragment is removed and the error is
     * reported.
     */
    private void showError(final PaymentErrorCode code, String msg)
    {
        polling = false;
        finished = true;
        rootView.setVisibility(View.VISIBLE);
        loadingLayout.setVisibility(View.VISIBLE);
        timeoutLayout.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);
        noticeTitle.setTextColor(Color.RED);
        noticeTitle.setText(msg);
        noticeContent.setVisibility(View.GONE);

        handler.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                dismissSelf(); // dismiss通知对话框

                if (code == PaymentErrorCode.PAYMENT_UNCONSUMED)
                    Toast.makeText(activity, ResourceUtils.getStringId(activity, "com_prinevia_paysdk_unconfumed_tip"), Toast.LENGTH_LONG).show();

                // Unconsumed payments and the MOBILE or DIRECT_PAY action codes end the host with
                // the error; any other action code passes the error to onPaymentError together
                // with this fragment.
                if (code == PaymentErrorCode.PAYMENT_UNCONSUMED
                    || actionCode == PrineVia.ACTION_CODE_MOBILE || actionCode == PrineVia.ACTION_CODE_DIRECT_PAY)
                    activity.finishWithError(code);
                else
                    activity.onPaymentError(PaymentDialogFragment.this, code);
            }
        }, 2 * 1000L);
    }

    /**
     * The green success text stays for 3 seconds; paid, set by the caller, keeps the timeout panel
     * from appearing during that time.
     */
    private void showSuccess(final PaymentResult result)
    {
        polling = false;
        loadingLayout.setVisibility(View.VISIBLE);
        timeoutLayout.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);
        noticeTitle.setTextColor(Color.GREEN);
        noticeTitle.setText(Html.fromHtml(getString(ResourceUtils.getStringId(
            activity,
            "com_prinevia_paysdk_string_fortumo_api_success"))));
        noticeContent.setVisibility(View.GONE);

        handler.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                dismissSelf(); // dismiss通知对话框
                // The channel is attached just before the result is handed to the host.
                result.setChannel(channel);
                activity.handlePaymentResult(result);
            }
        }, 3 * 1000L);
    }

    /**
     * Each follow-up query is scheduled here. With times=3, counts 0, 1 and 2 pass the test 0<=2,
     * 1<=2 and 2<=2, so four queries run in total; at count 3, the test 3<=2 fails and
     * showProcessing runs. With times=0, the first non-final result goes straight to processing.
     */
    private void retryQuery(OrderInfo info)
    {
        if (finished)
        {
            // Once a final screen or onDestroy has set finished, any pending query is dropped and
            // no new one is scheduled.
            handler.removeMessages(2);
        }
        else
        {
            if (mRetryTimes <= times - 1)
            {
                mRetryTimes++;
                handler.sendEmptyMessageDelayed(2, period);
            }
            else
            {
                // Any queued query is removed before the processing screen, so no result can
                // arrive after it.
                handler.removeMessages(2);
                showProcessing();
            }
        }
    }

    /**
     * 检测某国家的sim卡是否可用
     * 
     * @param iso 国家代码(ISO)
     */
    public static boolean isSimCountryMatch(Context context, String iso)
    {
        // Returns true only when a SIM is available and the device country ISO equals iso ignoring
        // case; an empty device ISO gives false, and iso must be non-null because it is
        // upper-cased.
        boolean simCardAvailable = Utils.isSimCardAvailable(context);
        String localIso = Utils.getCountryIso(context, "");
        boolean countryMatch =
                (!TextUtils.isEmpty(localIso))
                        && localIso.toUpperCase().equals(iso.toUpperCase());

        if (simCardAvailable && countryMatch)
        {
            return true;
        }
        return false;
    }

    private void requestPrepay()
    {
        // The channel code is sent as the cy token, while the request's channel code field carries
        // the channel name.
        String channelCode = channel.getChannelCode();
        PrepayRequest request = new PrepayRequest();
        request.setCyToken(channelCode);
        // The amount is sent as a string built by concatenation.
        request.setAmount("" + trace.getAmount());
        request.setChannelCode(channel.getChannelName());
        request.setCurrency(preOrder.getCurrencyInfo().getCurrency());
        request.setPhoneNum(trace.getPhoneNum());

        // The first three digits are the MCC and the rest the MNC, e.g. "12345" gives "123" and
        // "45"; an empty value leaves both unset.
        String mccMnc = Utils.getMCCMNC(activity);
        if (!TextUtils.isEmpty(mccMnc))
        {
            String mcc = mccMnc.substring(0, 3);
            String mnc = mccMnc.substring(3, mccMnc.length());
            request.setMcc(mcc);
            request.setMnc(mnc);
        }

        new PrepayTask(activity)
        {
            @Override
            protected void onStart()
            {
                super.onStart();
                if (loadingDialog != null)
                    loadingDialog.show();
            }

            @Override
            protected void onResult(PrepayResponse response)
            {
                super.onResult(response);
                if (loadingDialog != null)
                    loadingDialog.dismiss();

                // Only code 0 keeps the response and moves on to the confirm panel; any other code
                // shows a toast and then the red failure screen.
                if (response.getCode() == 0)
                {// 获取正确
                    prepayResult = response;
                    showConfirmPanel();
                }
                else
                {
                    Toast.makeText(activity, getString(ResourceUtils.getStringId(activity, "com_mobogenie_paysdk_pay_error")), Toast.LENGTH_LONG).show();

                    String noticeTxt =
                            getString(ResourceUtils.getStringId(
                                    activity,
                                    "com_prinevia_paysdk_string_fortumo_api_failed"));
                    showError(PaymentErrorCode.PAYMENT_FAILED, noticeTxt);
                }
            }

            @Override
            protected void onError(PayException e)
            {
                super.onError(e);
                if (loadingDialog != null)
                    loadingDialog.dismiss();
                // A prepay request that fails outright skips the red panel and reports
                // PAYMENT_SERVER_ERROR to the host at once, routed by actionCode as in showError.
                if ((actionCode != PrineVia.ACTION_CODE_MOBILE)
                    && (actionCode != PrineVia.ACTION_CODE_DIRECT_PAY))
                    activity.onPaymentError(PaymentDialogFragment.this,
                            PaymentErrorCode.PAYMENT_SERVER_ERROR);
                else
                    activity.finishWithError(PaymentErrorCode.PAYMENT_SERVER_ERROR);
            }
        }.execute(request);
    }
}
