/*
 * Runs an SMS payment inside a non-cancelable dialog: it sends a text to the channel's number,
 * then polls the server for the order state. It shows a success, failure or still-processing
 * screen before handing the outcome to the host activity. onCreate loads the order, pre-order,
 * channel and trace from the arguments or from saved state and reads the retry budget.
 * onActivityCreated then sends the SMS on first start, or resumes polling after recreation. The
 * SMS-sent broadcast starts polling through handler message 2, and requestPayment and handleRetry
 * loop until a final state or until the budget runs out. The flags running, cancelled and
 * succeeded are shared by these steps, the ticker thread and the delayed UI callbacks.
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

import org.json.JSONException;
import org.json.JSONObject;

public class PaymentWaitDialog extends ChannelDialogFragment {

	private PrineViaMainActivity activity;

	private Order order;
	private PreOrderResponse preOrder;

	private OrderDetail channel;
	private TraceInfo trace;

	private int actionCode;

	private View rootView;
	private ProgressBar progressBar;
	private TextView noticeTitle;
	private TextView noticeContent;
	private TextView infoLabel;
	private TextView infoText;

	private LinearLayout buttonLayout;
	private LinearLayout infoLayout;

	private LinearLayout loadingLayout;
	private LinearLayout timeoutLayout;
	private Button timeoutConfirmButton;
	private Button timeoutCancelButton;
	private TextView lightText;

	private boolean smsSent = false;
	/**
	 * Holds three string resource ids that the ticker thread rotates through on the timeout panel.
	 */
	int[] noticeTexts = new int[3];
	private int noticeIndex = 0;
	/**
	 * volatile because the ticker thread reads it in its loop while click handlers and final
	 * screens on the UI thread clear it.
	 */
	private volatile boolean running = false;
	/**
	 * True between the first and second press of the timeout panel's cancel button; while it is
	 * set, the confirm button confirms the cancellation instead of starting the ticker.
	 */
	private boolean cancelPending = false;

	/**
	 * Compared with "1" in initChannel and onActivityCreated; any other value sends the SMS at
	 * once and restores the timeout panel.
	 */
	private String state = "-1";
	/**
	 * Set when the user presses the confirm button, and saved so a recreated dialog knows whether
	 * to resume polling.
	 */
	private boolean hasConfirmed = false;
	/**
	 * A no-argument Handler binds to the Looper of the thread that constructs the fragment;
	 * message 2 and the delayed final-screen callbacks all run there.
	 */
	private Handler handler = new Handler() {

		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 2:
				// poll the order state
				requestPayment();
				break;
			default:
				break;
			}
		};
	};

	private Button confirmButton;
	private Button cancelButton;

	private ProgressDialog progressDialog;

	/**
	 * cancelled turns late query results and retries into no-ops and is set by the cancel button,
	 * onDestroy and every final screen except success; succeeded only stops the 10-second switch
	 * to the timeout panel.
	 */
	private boolean cancelled = false;
	private boolean succeeded = false;

	/**
	 * Registered in onCreate and unregistered in onDestroy, for the same action the SMS
	 * PendingIntent broadcasts.
	 */
	private SmsSentReceiver smsReceiver = new SmsSentReceiver();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		// setCancelable(false) blocks dismissal by outside touch, and the key listener below also
		// swallows the back key, so the user cannot close the dialog directly.
		setCancelable(false);
		Dialog dialog = getDialog();
		if (dialog != null) {
			// The width is three quarters of the screen, and the height wraps the content.
			// For example, a screenWidth of 1080 gives a width of 810.
			dialog.getWindow().setLayout(PrineViaMainActivity.screenWidth * 3 / 4,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

				@Override
				public boolean onKey(DialogInterface dialog, int keyCode,
						KeyEvent event) {
					if (keyCode == KeyEvent.KEYCODE_BACK
							&& event.getAction() == KeyEvent.ACTION_DOWN) {
						// 忽略back
						return true;
					}
					return false;
				}
			});
		}
		noticeTexts[0] = ResourceUtils.getStringId(activity,
				"com_prinevia_paysdk_string_dialog_notice_txt1");
		noticeTexts[1] = ResourceUtils.getStringId(activity,
				"com_prinevia_paysdk_string_dialog_notice_txt2");
		noticeTexts[2] = ResourceUtils.getStringId(activity,
				"com_prinevia_paysdk_string_dialog_notice_txt3");
		rootView = inflater.inflate(
				ResourceUtils.getLayoutId(activity,
						"com_prinevia_paysdk_loading_dialog_layout"), null);
		progressBar = (ProgressBar) rootView.findViewById(ResourceUtils
				.getViewId(activity, "progressBar"));
		noticeTitle = (TextView) rootView.findViewById(ResourceUtils
				.getViewId(activity, "notice_title"));
		noticeContent = (TextView) rootView.findViewById(ResourceUtils
				.getViewId(activity, "notice_content"));
		infoLabel = (TextView) rootView.findViewById(ResourceUtils.getViewId(
				activity, "info_label"));
		infoText = (TextView) rootView.findViewById(ResourceUtils.getViewId(
				activity, "infos"));
		confirmButton = (Button) rootView.findViewById(ResourceUtils.getViewId(
				activity, "confirm"));
		cancelButton = (Button) rootView.findViewById(ResourceUtils.getViewId(
				activity, "cancel"));
		buttonLayout = (LinearLayout) rootView.findViewById(ResourceUtils
				.getViewId(activity, "btn_linear"));
		infoLayout = (LinearLayout) rootView.findViewById(ResourceUtils
				.getViewId(activity, "info_linear"));
		loadingLayout = (LinearLayout) rootView.findViewById(ResourceUtils
				.getViewId(activity, "loadinglinear"));
		timeoutLayout = (LinearLayout) rootView.findViewById(ResourceUtils
				.getViewId(activity, "timeout_dialog"));
		timeoutConfirmButton = (Button) rootView.findViewById(ResourceUtils.getViewId(
				activity, "btn_confirm"));
		timeoutCancelButton = (Button) rootView.findViewById(ResourceUtils.getViewId(
				activity, "btn_cancel"));
		lightText = (TextView) rootView.findViewById(ResourceUtils.getViewId(
				activity, "light_text"));
		// trace must already be set by onCreate; the title shows amount, currency and a question
		// mark, for example 100 and USD give "100 USD ?".
		noticeTitle.setText(trace.getAmount() + " " + trace.getCurrency() + " ?");

		noticeContent.setText(getString(ResourceUtils.getStringId(activity,
				"com_prinevia_paysdk_string_fortumo_api_loading")));

		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				cancelled = true;

				String description = getString(ResourceUtils.getStringId(
						activity, "com_prinevia_paysdk_string_fortumo_api_failed"));

				showFailure(PaymentErrorCode.USER_CANCELED, description);
			}
		});
		timeoutConfirmButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Without a pending cancel, the first press starts the notice ticker, and later
				// presses do nothing while it runs. After the cancel button was pressed once, this
				// button instead confirms the cancellation and fails the payment as USER_CANCELED.
				if (!cancelPending) {

					if (!running) {
						running = true;
						new Thread(new Runnable() {

							@Override
							public void run() {
								// The ticker keeps going until running is cleared by the cancel
								// button, showFailure, showSuccess, showProcessing or onDestroy.
								// The text cycles through the three notices every 3 seconds: index
								// 0, 1, 2, 0, and so on.
								while (running) {
									activity.runOnUiThread(new Runnable() {

										@Override
										public void run() {
											lightText
													.setText(noticeTexts[noticeIndex % 3]);
										}
									});
									try {
										Thread.sleep(3000);
									} catch (InterruptedException e) {
										e.printStackTrace();
									}
									// noticeIndex only grows, and the modulo keeps the lookup in
									// range; for example, index 7 shows noticeTexts[1].
									noticeIndex++;
								}
							}
						}).start();
					}
				} else {
					cancelPending = false;
					running = false;
					showFailure(PaymentErrorCode.USER_CANCELED, getString(ResourceUtils.getStringId(activity, "com_prinevia_paysdk_string_dialog_cancel_notice")));
				}
			}
		});
		timeoutCancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Any press stops the ticker. The button then toggles between asking for
				// confirmation and returning to the normal notice, and swaps both button labels
				// each time.
				running = false;
				if (!cancelPending) {
					cancelPending = true;
					timeoutConfirmButton.setText(getString(ResourceUtils
							.getStringId(activity,
									"com_prinevia_paysdk_string_dialog_confirm_btn_ok")));
					timeoutCancelButton
							.setText(getString(ResourceUtils
									.getStringId(
											activity,
											"com_prinevia_paysdk_string_dialog_cancel_btn_back")));
					lightText
							.setText(getString(ResourceUtils
									.getStringId(
											activity,
											"com_prinevia_paysdk_string_dialog_cancel_notice")));
				} else {
					cancelPending = false;
					timeoutConfirmButton.setText(getString(ResourceUtils.getStringId(
							activity, "com_prinevia_paysdk_string_dialog_confirm_btn")));
					timeoutCancelButton.setText(getString(ResourceUtils.getStringId(
							activity, "com_prinevia_paysdk_string_dialog_cancel_btn")));
					lightText.setText(getString(ResourceUtils.getStringId(
							activity, "com_prinevia_paysdk_string_dialog_notice_txt")));
				}
			}
		});

		// The view stays hidden until initChannel or onActivityCreated decides which panel to
		// show.
		rootView.setVisibility(View.GONE);
		return rootView;
	}

	@Override
	public void onAttach(final Activity activity) {
		super.onAttach(activity);
		// The cast throws if the host is not a PrineViaMainActivity.
		this.activity = (PrineViaMainActivity) hostActivity;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Log.v(PaymentWaitDialog.class.getName(), "onActivityCreated");
		// smsSent comes back from saved state, so a recreated dialog never resends the SMS. It
		// either resumes polling at once from the timeout panel or, when state is "1" and the user
		// has not confirmed, waits on the loading panel.
		if (!smsSent) {
			initChannel();
		} else {
			if (!"1".equals(state)) {
				loadingLayout.setVisibility(View.INVISIBLE);
				timeoutLayout.setVisibility(View.VISIBLE);
				handler.sendEmptyMessage(2);
			} else {
				if (hasConfirmed) {
					loadingLayout.setVisibility(View.INVISIBLE);
					timeoutLayout.setVisibility(View.VISIBLE);
					handler.sendEmptyMessage(2);
				} else {
					loadingLayout.setVisibility(View.VISIBLE);
					timeoutLayout.setVisibility(View.INVISIBLE);
				}
			}
			rootView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		Log.v(PaymentWaitDialog.class.getName(), "onSaveInstanceState");
		// These keys must match the reads in onCreate. retryCount, cancelled and succeeded are not
		// saved, so a recreated dialog starts with a fresh retry budget.
		outState.putInt("action_code", actionCode);
		outState.putBoolean("mHasConfirmed", hasConfirmed);
		outState.putBoolean("smsSent", smsSent);
		if (order != null) {
			outState.putSerializable("order", order);
		}
		if (preOrder != null) {
			outState.putSerializable("preorder", preOrder);
		}
		if (channel != null) {
			outState.putSerializable("channel", channel);
		}
		if (trace != null) {
			outState.putSerializable("trace", trace);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.v(PaymentWaitDialog.class.getName(), "onCreate");
		hasConfirmed = false;
		// Without saved state, everything comes from the arguments; after recreation the saved
		// copies are used instead, including smsSent and hasConfirmed.
		if (savedInstanceState == null) {
			actionCode = getArguments().getInt("action_code");
			order = (Order) getArguments().getSerializable("order");

			preOrder = (PreOrderResponse) getArguments().getSerializable("preorder");

			channel = (OrderDetail) getArguments().getSerializable("channel");

			trace = (TraceInfo) getArguments().getSerializable("trace");
		} else {
			hasConfirmed = savedInstanceState.getBoolean("mHasConfirmed");
			smsSent = savedInstanceState.getBoolean("smsSent");
			actionCode = savedInstanceState.getInt("action_code");
			order = (Order) savedInstanceState.getSerializable("order");

			preOrder = (PreOrderResponse) savedInstanceState
					.getSerializable("preorder");

			channel = (OrderDetail) savedInstanceState
					.getSerializable("channel");

			trace = (TraceInfo) savedInstanceState.getSerializable("trace");

		}
		retryCount = 0;
		progressDialog = new ProgressDialog(activity);
		progressDialog.setMessage(getString(ResourceUtils.getStringId(activity,
				"com_prinevia_paysdk_loading")));
		// channel must be set. Its product id holds the retry budget as JSON, for example
		// {"times":3,"period":5000}. If it does not parse, times and period stay 0, so the first
		// non-final poll goes straight to the processing screen.
		String retryConfig = channel.getProductId();
		JSONObject retryJson = null;
		try {
			retryJson = new JSONObject(retryConfig);

		} catch (JSONException e) {
			e.printStackTrace();
		}
		if (retryJson == null) {
			try {
				throw new Exception("Other is NULL");
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			times = retryJson.optInt("times");
			period = retryJson.optInt("period");
		}
		IntentFilter intentFilter = new IntentFilter(
				"com.prinevia.sdk.sms.sended");
		// Registering here, before onActivityCreated sends the SMS, keeps the receiver from
		// missing the sent broadcast.
		activity.registerReceiver(smsReceiver, intentFilter);

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.v(PaymentWaitDialog.class.getName(), "onDestroy");
		if (smsReceiver != null) {
			activity.unregisterReceiver(smsReceiver);
		}
		// A destroyed dialog stops its ticker and drops its pending polls and results; a
		// recreated one polls again from onActivityCreated.
		running = false;
		cancelled = true;
		handler.removeCallbacksAndMessages(null);
	}

	public void sendSmsAndWait(final String phone, final String content) {
		// succeeded is cleared so that a resend from the confirm button gets its own 10-second
		// timeout check.
		succeeded = false;
		new Thread(new Runnable() {

			@Override
			public void run() {
				// The text sent is the channel key, an underscore and the trace id; for example,
				// key K and trace id T give "K_T". The broadcast PendingIntent is what fires
				// SmsSentReceiver with the send result.
				SmsSender.sendMessage(phone, content + "_" + trace.getTraceId(), PendingIntent
						.getBroadcast(activity, 0, new Intent(
								"com.prinevia.sdk.sms.sended"), 0), null);
			}
		}).start();

		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					// The wait runs on its own thread so the UI thread is not blocked, and the
					// panel switch is posted back to it.
					Thread.sleep(10000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				activity.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						// After 10 seconds, the timeout panel is shown only if no successful
						// result has arrived yet and no failure or processing screen is shown.
						if (!succeeded && !cancelled) {
							timeoutLayout.setVisibility(View.VISIBLE);
							loadingLayout.setVisibility(View.INVISIBLE);
						}
					}
				});

			}
		}).start();
	}

	/**
	 * This receiver is triggered by the sent PendingIntent of the SMS and starts the first order
	 * query. A result other than RESULT_OK means the SMS did not go out, which fails the payment.
	 */
	class SmsSentReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (getResultCode() != Activity.RESULT_OK) {
				showFailure(PaymentErrorCode.PAYMENT_FAILED, getString(ResourceUtils.getStringId(activity, "com_prinevia_paysdk_string_fortumo_api_failed")));
				return;
			}
			// smsSent is saved with the instance state, so after recreation onActivityCreated
			// resumes polling instead of sending again; message 2 runs the first query at once.
			smsSent = true;
			handler.sendEmptyMessage(2);
		}
	}

	String channelNumber;
	String channelKey;

	private void initChannel() {
		rootView.setVisibility(View.VISIBLE);
		String body = channel.getBody();
		// The body is pipe-separated, with the key at index 1 and the number at index 2; for
		// example, "x|K|N" gives key K and number N. A body with fewer than three parts throws
		// ArrayIndexOutOfBoundsException.
		String[] split = body.split("\\|");
		this.channelNumber = split[2];
		this.channelKey = split[1];
		// Unless state is "1", the SMS goes out right away. With "1", the user must press confirm
		// first, which also records hasConfirmed for recreation.
		if (!"1".equals(state)) {
			progressBar.setVisibility(View.VISIBLE);
			buttonLayout.setVisibility(View.GONE);
			infoLayout.setVisibility(View.GONE);
			sendSmsAndWait(channelNumber, channelKey);
		}

		infoLabel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
			}
		});
		confirmButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hasConfirmed = true;
				progressBar.setVisibility(View.VISIBLE);
				buttonLayout.setVisibility(View.GONE);
				infoLayout.setVisibility(View.GONE);
				sendSmsAndWait(channelNumber, channelKey);

			}
		});
	}

	private void removeFragment() {
		FragmentTransaction transaction = activity.getSupportFragmentManager()
				.beginTransaction();
		transaction.remove(this);
		// commitAllowingStateLoss lets the delayed final-screen callbacks remove the dialog even
		// after the host has saved its state.
		transaction.commitAllowingStateLoss();
	}

	private int times;
	private long period;

	private void requestPayment() {
		OrderQueryParams params = new OrderQueryParams();
		// preOrder and order must be set. The order id sent is the operate id held by
		// EventTracker, and the signature is built from the order's app secret after the other
		// fields are filled in.
		String oid = preOrder.getData().getCyOrderId();
		params.setOid(oid);
		params.setAppId(Utils.getAppId(activity));
		params.setOrderId(EventTracker.getInstance().operateId);
		String sign = params.buildSign(order.getAppSecret());
		params.setSign(sign);
		new QueryOrderTask(activity) {
			@Override
			protected void onStart() {
				super.onStart();
			}

			@Override
			protected void onResult(OrderInfo result) {
				super.onResult(result);
				// A result that arrives after a cancel or another final screen is dropped.
				if (cancelled) {
					return;
				}

				if (result.getCode() == -1) {
					ErrorReport report = new ErrorReport(104);
					report.put(EventKey.ExceptionMsg, "Easy2Pay (code:-1)");
					EventTracker.getInstance().track(report);

					showFailure(
							PaymentErrorCode.PAYMENT_FAILED,
							getString(ResourceUtils
									.getStringId(
											activity,
											"com_prinevia_paysdk_string_fortumo_api_failed")));
				} else {
					Log.v("mRetryTimes", "mRetryTimes=" + retryCount);
					// Here a partial payment counts like a full or excess one: consumed means
					// success, unconsumed fails with PAYMENT_UNCONSUMED, and no CP-deal check
					// applies.
					if (result.getPaymentState() == PaymentState.STATUS_PART
							|| result.getPaymentState() == PaymentState.STATUS_FULL
							|| result.getPaymentState() == PaymentState.STATUS_EXCESS) {
						if (!result.isConsumed()) {
							showFailure(
									PaymentErrorCode.PAYMENT_UNCONSUMED,
									getString(ResourceUtils
											.getStringId(
													activity,
													"com_prinevia_paysdk_string_fortumo_api_failed")));
						} else {
							// succeeded keeps the 10-second timeout thread from switching to the
							// timeout panel while the success screen waits.
							succeeded = true;
							PaymentResult r = new PaymentResult();
							r.setPaymentState(result.getPaymentState());
							r.setOrder(order);
							r.setRealAmount(result.getReceivedAmount());
							r.setRealCurrency(result.getReceivedCurrency());
							r.setCyOrderId(preOrder.getData().getCyOrderId());
							r.setRate(result.getRate());
							showSuccess(r);
						}
					} else if (result.getPaymentState() == PaymentState.STATUS_FAILURE
							|| result.getPaymentState() == PaymentState.STATUS_REFUND
							|| result.getPaymentState() == PaymentState.STATUS_CHARGE_BACK) {
						showFailure(
								PaymentErrorCode.PAYMENT_FAILED,
								getString(ResourceUtils
										.getStringId(
												activity,
												"com_prinevia_paysdk_string_fortumo_api_failed")));
					} else {
						// Any state not handled above is treated as not yet final and uses one
						// retry, as does a network error in onError.
						handleRetry(result);
					}
				}

			}

			@Override
			protected void onError(PayException error) {
				super.onError(error);
				handleRetry(null);
			}
		}.execute(params);
	}

	private int retryCount = 0;

	private void showProcessing() {
		// Reached when the retry budget runs out. cancelled is set so any reply still in flight is
		// ignored, and after 3 seconds the host gets a STATUS_PROCESSING result with the operate
		// id and server order id, not an error.
		running = false;
		cancelled = true;
		loadingLayout.setVisibility(View.VISIBLE);
		timeoutLayout.setVisibility(View.GONE);
		progressBar.setVisibility(View.GONE);
		noticeTitle.setTextColor(Color.YELLOW);
		noticeTitle.setText(getString(ResourceUtils.getStringId(activity,
				"com_prinevia_paysdk_string_fortumo_api_wait")));
		noticeContent.setVisibility(View.GONE);
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				removeFragment();
				PaymentResult result = new PaymentResult();
				result.setPaymentState(PaymentState.STATUS_PROCESSING);
				result.setOperateId(EventTracker.getInstance().operateId);
				result.setOrder(order);
				result.setCyOrderId(preOrder.getData().getCyOrderId());
				activity.finishWithResult(result);
			}
		}, 3 * 1000);
	}

	private void showFailure(final PaymentErrorCode errorCode, String message) {
		running = false;
		cancelled = true;
		rootView.setVisibility(View.VISIBLE);
		loadingLayout.setVisibility(View.VISIBLE);
		timeoutLayout.setVisibility(View.GONE);
		progressBar.setVisibility(View.GONE);
		noticeTitle.setTextColor(Color.RED);
		noticeTitle.setText(message);
		noticeContent.setVisibility(View.GONE);
		// The failure stays on screen for 2 seconds before the dialog is removed.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				removeFragment();
				if (errorCode == PaymentErrorCode.PAYMENT_UNCONSUMED) {
					Toast.makeText(
							activity,
							ResourceUtils.getStringId(activity,
									"com_prinevia_paysdk_unconfumed_tip"),
							Toast.LENGTH_LONG).show();
				}
				// An unconsumed payment, or the MOBILE or DIRECT_PAY action code, ends the
				// activity with the error. Other action codes hand the error and this dialog to
				// onPaymentError, so the host decides what follows.
				if (errorCode == PaymentErrorCode.PAYMENT_UNCONSUMED || actionCode == PrineVia.ACTION_CODE_MOBILE
						|| actionCode == PrineVia.ACTION_CODE_DIRECT_PAY) {
					activity.finishWithError(errorCode);
				} else {
					activity.onPaymentError(PaymentWaitDialog.this, errorCode);
				}
			}
		}, 2000);
	}

	private void showSuccess(final PaymentResult paymentResult) {
		// cancelled is left false here, so a pending timeout check is held back only by succeeded,
		// which the caller sets first.
		running = false;
		loadingLayout.setVisibility(View.VISIBLE);
		timeoutLayout.setVisibility(View.GONE);
		progressBar.setVisibility(View.GONE);
		noticeTitle.setTextColor(Color.GREEN);
		noticeTitle.setText(Html
				.fromHtml(getString(ResourceUtils.getStringId(activity,
						"com_prinevia_paysdk_string_fortumo_api_success"))));
		noticeContent.setVisibility(View.GONE);
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				removeFragment();
				paymentResult.setChannel(channel);
				activity.handlePaymentResult(paymentResult);
			}
		}, 3 * 1000);
	}

	private void handleRetry(OrderInfo result) {
		// After a cancel, a destroy or a final screen, any queued poll is removed and nothing is
		// rescheduled.
		if (cancelled) {
			handler.removeMessages(2);
		} else {
			// With times 3 and period 5000, the non-final replies seen at retryCount 0, 1 and 2
			// each schedule a poll 5 seconds later. The fourth non-final reply shows the
			// processing screen, so at most four queries follow the SMS.
			if (retryCount <= times - 1) {
				retryCount++;
				handler.sendEmptyMessageDelayed(2, period);
			} else {
				handler.removeMessages(2);
				showProcessing();
			}
		}
	}

}
