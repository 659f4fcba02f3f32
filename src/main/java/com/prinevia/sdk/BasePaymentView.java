/*
 * Runs the embedded payment screen after a payment is submitted. The constructor reads order,
 * trace, channel, price and preorder data from a Bundle, resets the shared input widgets and hands
 * layout to subclasses. A subclass then calls loadPollingConfig, which posts message 300 to
 * PollingHandler. Each message queries the order status through QueryOrderTask until a final
 * result arrives or attemptCount reaches maxAttempts. Outcomes go to onPaymentFinished,
 * reportPaymentPending or onPaymentError, and each of these dismisses the single loading dialog
 * before handing off to the hosting activity.
 */
package com.prinevia.sdk;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.prinevia.bean.Price;
import com.prinevia.errorcode.PaymentErrorCode;
import com.prinevia.paysdk.PrineVia;
import com.prinevia.paysdk.PrineViaMainActivity;
import com.prinevia.paysdk.Order;
import com.prinevia.paysdk.PaymentResult;
import com.prinevia.paysdk.PaymentState;
import com.prinevia.paysdk.utils.Utils;

import java.lang.ref.WeakReference;

public abstract class BasePaymentView {

	protected static final String TAG = BasePaymentView.class.getName();
	
	protected PrineViaMainActivity payActivity;

	protected TraceInfo trace;

	protected PreOrder preorderData;

	protected OrderDetail channel;

	protected Order order;

	protected Price price;

	protected int actionCode;

	/**
	 * Raised by the handler after every message 300, including the final one, and compared with
	 * maxAttempts both in the handler and in the query callback.
	 */
	protected int attemptCount = 0;

	/**
	 * Holds this view only weakly, so a delayed message does not keep the view reachable by
	 * itself.
	 */
	private PollingHandler handler = new PollingHandler(this);

	/**
	 * Stays 0 until loadPollingConfig sets it; with 0, the first message skips the query and goes
	 * straight to the terminal branch.
	 */
	protected int maxAttempts = 0;

	/**
	 * Wait between status queries, taken from the preorder's query interval; the first query uses
	 * no wait.
	 */
	private long delayMillis;
	
	protected View embedView;
	
	protected TextView descView;

	protected EditText inputEdit;

	protected EditText editWithPayButton;

	protected Button payButton;
	
	protected ViewGroup container;

	protected View channelsInfoView;

	protected View clickHereView;

	/**
	 * Only the mobile and direct-pay action codes count as awaiting a result, and for them an
	 * error finishes the activity instead of letting the user retry.
	 */
	public boolean isAwaitingResult() {
		return (actionCode == PrineVia.ACTION_CODE_MOBILE || actionCode == PrineVia.ACTION_CODE_DIRECT_PAY);
	}

	private ProgressDialog progressDialog;
	
	protected void showLoadingDialog() {
        // Created once and reused for every query. It is not cancelable, so only
        // dismissLoadingDialog closes it.
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(payActivity);
            progressDialog.setCancelable(false);
            progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            progressDialog.setMessage(payActivity.getString(ResourceUtils
                    .getStringId(payActivity, "com_prinevia_paysdk_loading")));
            progressDialog.setOnCancelListener(new OnCancelListener() {

                @Override
                public void onCancel(DialogInterface dialog) {
                    dismissLoadingDialog();
                }
            });
        }

        // Repeated polling calls reuse the visible dialog rather than stacking new ones.
        if (!progressDialog.isShowing()) {
            progressDialog.show();
        }
    }
    
    protected void dismissLoadingDialog() {
        if (progressDialog != null) {
            progressDialog.cancel();
        }
    }
	
	/**
	 * The activity must be a PrineViaMainActivity and every looked-up view must exist, since each
	 * one is cast or has setVisibility called on it here. setupViews runs last, after all fields
	 * are read, but before any subclass field initializers have run.
	 */
	public BasePaymentView(Activity activity, View view, Bundle bundle) {
		this.payActivity = (PrineViaMainActivity) activity;
		this.attemptCount = 0;
		order = (Order) bundle.getSerializable("order");
		trace = (TraceInfo) bundle.getSerializable("trace");
		channel = (OrderDetail) bundle.getSerializable("channel");
		price = (Price) bundle.getSerializable("price");
		preorderData = (PreOrder) bundle.getSerializable("preorder_data");
		actionCode = bundle
				.getInt("action_code");
		embedView = view.findViewById(ResourceUtils
				.getViewId(activity, "com_prinevia_paysdk_embedui"));
		descView = (TextView) view.findViewById(ResourceUtils
				.getViewId(activity, "com_prinevia_paysdk_embedui_desc"));
		inputEdit = (EditText) view.findViewById(ResourceUtils
				.getViewId(activity, "com_prinevia_paysdk_edit"));
		editWithPayButton = (EditText) view.findViewById(ResourceUtils
				.getViewId(activity, "com_prinevia_paysdk_edit_with_paybtn"));
		payButton = (Button) view.findViewById(ResourceUtils
				.getViewId(activity, "com_prinevia_paysdk_pay_btn"));
		channelsInfoView = view.findViewById(ResourceUtils
				.getViewId(activity, "com_prinevia_paysdk_channels_info"));
		// The view found under "container" is cast to LinearLayout.
		container = (LinearLayout) view.findViewById(ResourceUtils.getViewId(payActivity, "container"));
		clickHereView = view.findViewById(ResourceUtils
				.getViewId(payActivity, "com_prinevia_mimopay_click_here"));
		channelsInfoView.setVisibility(View.GONE);
		embedView.setVisibility(View.VISIBLE);
		inputEdit.setText("");
		editWithPayButton.setText("");
		container.setVisibility(View.VISIBLE);
		setupViews();
	}

	protected abstract void setupViews();
	
	protected abstract boolean checkPaymentAvailable();
	
	protected void hideKeyboard() {
		// Uses the window token of the field next to the pay button to hide the soft keyboard.
		InputMethodManager imm = (InputMethodManager) payActivity
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(editWithPayButton.getWindowToken(),
				InputMethodManager.HIDE_NOT_ALWAYS);
	}
	
	/**
	 * When awaiting a result, the error ends the activity through showPaymentError. Otherwise the
	 * screen stays open with its UI reset and a toast, so the user can try again.
	 */
	protected void onPaymentError(PaymentErrorCode code) {
		if (isAwaitingResult()) {
			showPaymentError(code);
		} else {
			dismissLoadingDialog();
			resetPaymentUi();
			Toast.makeText(
					payActivity,
					ResourceUtils.getStringId(payActivity,
							"com_mobogenie_paysdk_pay_error"),
					Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Resets the UI and shows the toast before finishing, so the UI is cleaned up even though the
	 * activity is closing.
	 */
	protected void showPaymentError(PaymentErrorCode code) {
		
		dismissLoadingDialog();
		resetPaymentUi();
		
		Toast.makeText(
				payActivity,
				ResourceUtils.getStringId(payActivity,
						"com_mobogenie_paysdk_pay_error"),
				Toast.LENGTH_LONG).show();
		
		payActivity.finishWithError(code);
	}
	
	protected abstract void resetPaymentUi();
	
	/**
	 * Used when the outcome is still unknown. The caller receives STATUS_PROCESSING together with
	 * the cyOrderId, so it can check the order later.
	 */
	protected void reportPaymentPending() {
		
		dismissLoadingDialog();
		
		ErrorReport errorReport = new ErrorReport(107);
		errorReport
				.put(EventKey.IERR,
						ErrorMessage.THE_PAYMENT_PENDING);
		errorReport.put(EventKey.SerialNumber,
				trace.getSerialNumber());
		errorReport.put(EventKey.ChannelType,
				channel.getSubject());
		EventTracker.getInstance().track(
				errorReport);
		
		PaymentResult result = new PaymentResult();
		result.setPaymentState(PaymentState.STATUS_PROCESSING);
		result.setOrder(order);
		result.setOperateId(EventTracker.getInstance().operateId);
		result.setCyOrderId(preorderData.getCyOrderId());
		
		payActivity.finishWithResult(result);
	}
	
	/**
	 * Logs completion, then adds the operate id and channel to the result before handing it to the
	 * activity.
	 */
	protected void onPaymentFinished(PaymentResult result) {
		
		dismissLoadingDialog();
		
		ErrorReport errorReport = new ErrorReport(107);
		errorReport.put(EventKey.IERR,
				ErrorMessage.THE_PAYMENT_FINISHED);
		errorReport.put(EventKey.SerialNumber,
				trace.getSerialNumber());
		errorReport.put(EventKey.ChannelType,
				channel.getSubject());
		EventTracker.getInstance().track(errorReport);
		
		result.setOperateId(EventTracker.getInstance().operateId);
		result.setChannel(channel);
		payActivity.handlePaymentResult(result);
	}
	
	protected void incrementAttempt() {
		attemptCount++;
	}
	
	// Queries the order status on each message until the attempt limit is reached.
	static class PollingHandler extends Handler {
		/**
		 * get() is called again for each use inside handleMessage.
		 */
		WeakReference<BasePaymentView> activityRef;

		PollingHandler(BasePaymentView basePaymentView) {
			this.activityRef = new WeakReference<BasePaymentView>(
					basePaymentView);
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			// With maxAttempts 3, messages arriving at attemptCount 0, 1 and 2 each start a query,
			// and the message at count 3 takes the terminal branch.
			case 300:
				if (activityRef.get().getAttemptCount() < activityRef.get()
						.getMaxAttempts()) {
					activityRef.get().queryPaymentStatus();
				} else {
					ErrorReport errorReport = new ErrorReport(107);
					errorReport.put(EventKey.IERR,
							ErrorMessage.THE_PAYMENT_CANCELD);
					// A channel whose isPaid is true is treated as offline, so it ends as pending
					// instead of failed.
					if (activityRef.get().isOfflinePayment()) {
						errorReport.put(EventKey.ExceptionMsg, "offline payment");
						activityRef.get().reportPaymentPending();
					} else {
						activityRef.get().onPaymentError(PaymentErrorCode.PAYMENT_FAILED);
					}
					EventTracker.getInstance().track(errorReport);
				}
				// The count goes up right after an asynchronous query starts, so its callback sees
				// the new value. The third query of three returns with attemptCount already at 3.
				activityRef.get().incrementAttempt();
				break;
			}
		}
	}
	
	private void scheduleCheck(long delay) {
		Message message = handler
				.obtainMessage(300);
		handler.sendMessageDelayed(message, delay);
	}

	protected int getMaxAttempts() {
		return maxAttempts;
	}

	protected int getAttemptCount() {
		return attemptCount;
	}

	protected long getDelayMillis() {
		return delayMillis;
	}

	/**
	 * A cancel check allows the preorder's maximum number of queries, and any other check allows
	 * only the minimum. The first check is posted with no delay.
	 */
	protected void loadPollingConfig(boolean isCancelCheck) {
		int min = preorderData.getMinQueryTimes();
		int max = preorderData.getMaxQueryTimes();
		delayMillis = preorderData.getQueryInterval();
		if (isCancelCheck) {
			maxAttempts = max;
		} else {
			maxAttempts = min;
		}
		scheduleCheck(0L);
	}

	/**
	 * Every retry waits delayMillis, and the handler's limit check is what stops the chain.
	 */
	protected void scheduleNextCheck() {
		scheduleCheck(getDelayMillis());
	}

	protected boolean isOfflinePayment() {
		boolean isOffline = channel.isPaid();
		return isOffline;
	}
	
	protected void queryPaymentStatus() {
		OrderQueryParams orderQueryParams = new OrderQueryParams();
		orderQueryParams.setCyOrderId(preorderData.getCyOrderId());
		orderQueryParams.setAppId(Utils.getAppId(payActivity));
		orderQueryParams.setOperateId(EventTracker.getInstance().operateId);
		// The serial number is added only when trace data was supplied.
		if (trace != null) {
			orderQueryParams.setSerialNumber(trace.getSerialNumber());
		}
		// The signature is built from the order's app secret after all the other parameters are
		// set.
		orderQueryParams.setSign(orderQueryParams.generateSign(order.getAppSecret()));
		new QueryOrderTask(payActivity) {

			@Override
			protected void onStart() {
				super.onStart();
				showLoadingDialog();
			}

			@Override
			protected void onResult(OrderInfo orderInfo) {
				super.onResult(orderInfo);
				// Code -1 is logged as event 104 and ends polling with a server error; it is not
				// retried.
				if (orderInfo.getCode() == -1) {
					ErrorReport errorReport = new ErrorReport(104);
					errorReport.put(EventKey.ExceptionMsg, "(code:-1)");
					EventTracker.getInstance().track(errorReport);
					onPaymentError(PaymentErrorCode.PAYMENT_SERVER_ERROR);
				} else {
					Log.v(TAG, "result=" + orderInfo.getPaymentState());
					if (orderInfo.isFinished()) {
						// Excess or full payments are accepted only if the order is already
						// consumed. Otherwise the user sees a tip and the unconsumed error is
						// raised.
						if (orderInfo.getPaymentState() == PaymentState.STATUS_EXCESS
								|| orderInfo.getPaymentState() == PaymentState.STATUS_FULL) {
							if (!orderInfo.isConsumed()) {
								Toast.makeText(
										payActivity,
										ResourceUtils.getStringId(payActivity,
												"com_prinevia_paysdk_unconfumed_tip"), Toast.LENGTH_LONG)
										.show();

								ErrorReport errorReport = new ErrorReport(107);
								errorReport.put(
										EventKey.ExceptionMsg,
										"excess or full payment get unconsumed status!");
								EventTracker.getInstance().track(errorReport);
								onPaymentError(PaymentErrorCode.PAYMENT_UNCONSUMED);
								return;
							}
						} else if (orderInfo.getPaymentState() == PaymentState.STATUS_PART) {
							if (!order.getIsCpDeal()) {
								Toast.makeText(
										payActivity,
										ResourceUtils.getStringId(payActivity,
												"com_prinevia_paysdk_part_payment_error"), Toast.LENGTH_LONG)
										.show();

								ErrorReport errorReport = new ErrorReport(107);
								errorReport.put(EventKey.IERR,
										ErrorMessage.VERIFY_ORDER_PRINEVIA_DEAL_PART_PAYMENT);
								EventTracker.getInstance().track(errorReport);
								showPaymentError(PaymentErrorCode.PAYMENT_FAILED);
								return;
							}
						}
                        // Reached for a finished state that passed the checks above. The result
                        // carries the real amount, currency and rate reported by the server.
                        PaymentResult result = new PaymentResult();
                        result.setCyOrderId(preorderData.getCyOrderId());
                        result.setPaymentState(orderInfo.getPaymentState());
                        result.setOrder(order);
                        result.setRealAmount(orderInfo.getRealAmount());
                        result.setRealCurrency(orderInfo.getRealCurrency());
                        result.setRate(orderInfo.getRate());
                        onPaymentFinished(result);
					} else {
						// When the third of three queries returns still processing, attemptCount
						// is already 3, so the result is pending. Any other unfinished state
						// schedules a message, and that message hits the handler's limit.
						if (orderInfo.getPaymentState() == PaymentState.STATUS_PROCESSING && attemptCount == maxAttempts) {

							reportPaymentPending();
						} else {
							
							scheduleNextCheck();
						}
					}
				}
			}

			@Override
			protected void onError(PayException e) {
				super.onError(e);
				
				scheduleNextCheck();
			}

		}.execute(orderQueryParams);
	}
}
