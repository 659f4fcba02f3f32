/*
 * Confirms a finished payment with the server and turns the reply into a final outcome for the
 * host activity. onCreate reads the PaymentResult from the arguments and runs verifyPayment. Its
 * QueryOrderTask callbacks either finish the activity with a result or an error, or, when
 * actionCode is 0, post a poll through PollHandler. Each poll runs verifyPayment again until
 * retryCount reaches maxRetry, and then fails the payment. The counter is shared between the
 * handler and the fragment and only grows.
 */
package com.prinevia.sdk;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.prinevia.errorcode.PaymentErrorCode;
import com.prinevia.paysdk.PaymentResult;
import com.prinevia.paysdk.PaymentState;
import com.prinevia.paysdk.utils.Utils;

import java.lang.ref.WeakReference;

public class PaymentVerifyFragment extends BasePaymentFragment {
	private PaymentResult paymentResult;

	/**
	 * Both are protected so subclasses can read and change them; with maxRetry left at 0, the
	 * first poll fails the payment.
	 */
	protected int retryCount = 0;
	protected int maxRetry = 0;

	private long delayMillis;

	/**
	 * The handler holds the fragment only weakly, so delayed polls still queued do not keep a
	 * finished fragment alive.
	 */
	private PollHandler pollHandler = new PollHandler(this);

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		paymentResult = (PaymentResult) getArguments().getSerializable(
				"result");
		verifyPayment();
	}

	protected void incrementRetry() {
		retryCount++;
	}

	protected int getMaxRetry() {
		return maxRetry;
	}

	protected int getRetryCount() {
		return retryCount;
	}

	protected void scheduleVerify() {
		postVerifyDelayed(delayMillis);
	}

	private void postVerifyDelayed(long delay) {
		Message msg = pollHandler.obtainMessage(0);
		pollHandler.sendMessageDelayed(msg, delay);
	}

	protected void verifyPayment() {
		OrderQueryParams params = new OrderQueryParams();
		params.setOid(paymentResult.getCyOrderId());
		params.setAppId(Utils.getAppId(activity));
		params.setOrderId(paymentResult.getOperateId());
		params.setSign(params.buildSign(paymentResult.getOrder().getAppSecret()));
		new QueryOrderTask(activity) {
			@Override
			protected void onStart() {
				super.onStart();
				showLoading();
			}

			@Override
			protected void onResult(OrderInfo result) {
				super.onResult(result);
				// A code of -1 marks a server-side failure and ends the flow at once, without
				// polling.
				if (result.getCode() == -1) {
					reportVerifyError();
					activity.finishWithError(PaymentErrorCode.PAYMENT_SERVER_ERROR);
				} else {
					// A received payment is rejected only when it is full or excess but not yet
					// consumed, or partial on an order that is not a CP deal. Every other received
					// state, including a partial CP deal, reaches handlePaymentResult.
					if (result.isReceived()) {
						if (result.getPaymentState() == PaymentState.STATUS_EXCESS
								|| result.getPaymentState() == PaymentState.STATUS_FULL) {
							if (!result.isConsumed()) {
								Toast.makeText(
										activity,
										ResourceUtils.getStringId(activity,
												"com_prinevia_paysdk_unconfumed_tip"),
										Toast.LENGTH_LONG).show();
								reportUnconsumed();
								activity.finishWithError(PaymentErrorCode.PAYMENT_UNCONSUMED);
								return;
							}
						} else if (result.getPaymentState() == PaymentState.STATUS_PART
								&& !paymentResult.getOrder().getIsCpDeal()) {
							Toast.makeText(
									activity,
									ResourceUtils.getStringId(activity,
											"com_prinevia_paysdk_part_payment_error"),
									Toast.LENGTH_LONG).show();
							reportPartPaymentError();
							activity.finishWithError(PaymentErrorCode.PAYMENT_FAILED);
							return;
						}
						// A new result is built so the amount, currency and rate come from the
						// server's received values rather than from the PaymentResult passed in.
						PaymentResult r = new PaymentResult();
						r.setCyOrderId(paymentResult.getCyOrderId());
						r.setOperateId(paymentResult.getOperateId());
						r.setPaymentState(result.getPaymentState());
						r.setOrder(paymentResult.getOrder());
						r.setRealAmount(result.getReceivedAmount());
						r.setRealCurrency(result.getReceivedCurrency());
						r.setRate(result.getRate());
						activity.handlePaymentResult(r);
					} else if (result.getPaymentState() == PaymentState.STATUS_FAILURE
							|| result.getPaymentState() == PaymentState.STATUS_REFUND
							|| result.getPaymentState() == PaymentState.STATUS_CHARGE_BACK) {
						activity.finishWithError(PaymentErrorCode.PAYMENT_FAILED);
					} else {
						// A state that is neither received nor final keeps polling only when
						// actionCode is 0; any other action code returns the unconfirmed original
						// result to the host.
						if (actionCode == 0) {
							scheduleVerify();
						} else {
							activity.finishWithResult(paymentResult);
						}
					}
				}
			}

			@Override
			protected void onError(PayException error) {
				super.onError(error);
				// Network errors are retried the same way, so with actionCode 0 a failing
				// connection ends only when the retry limit is reached.
				if (actionCode == 0) {
					scheduleVerify();
				} else {
					activity.finishWithError(PaymentErrorCode.CONNECTION_ERROR);
				}
			}
		}.execute(params);
	}

	private void reportVerifyError() {
		ErrorReport report = new ErrorReport(104);
		report.put(EventKey.ExceptionMsg, "verifyPayment (code:-1)");
		EventTracker.getInstance().track(report);
	}

	private void reportUnconsumed() {
		ErrorReport report = new ErrorReport(107);
		report.put(EventKey.ExceptionMsg,
				"excess or full payment get unconsumed status!");
		EventTracker.getInstance().track(report);
	}

	private void reportPartPaymentError() {
		// Uses the same error type, 107, as reportUnconsumed, but records the message under IERR
		// instead of ExceptionMsg.
		ErrorReport report = new ErrorReport(107);
		report.put(EventKey.IERR,
				ErrorMessage.VERIFY_ORDER_PRINEVIA_DEAL_PART_PAYMENT);
		EventTracker.getInstance().track(report);
	}

	static class PollHandler extends Handler {
		WeakReference<PaymentVerifyFragment> fragmentRef;

		PollHandler(PaymentVerifyFragment fragment) {
			fragmentRef = new WeakReference<PaymentVerifyFragment>(fragment);
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			PaymentVerifyFragment fragment = fragmentRef.get();
			// A poll that comes due after the fragment has been collected is dropped.
			if (fragment == null) {
				return;
			}
			switch (msg.what) {
			case 0:
				// The count is checked before it is incremented. With maxRetry 2, the polls seen
				// at retryCount 0 and 1 verify again, and the third poll, at 2, fails the payment.
				if (fragment.getRetryCount() < fragment
						.getMaxRetry()) {
					fragment.verifyPayment();
				} else {
					fragment.activity
							.finishWithError(PaymentErrorCode.PAYMENT_FAILED);
				}
				fragment.incrementRetry();
				break;
			default:
				break;
			}
		}
	}

}
