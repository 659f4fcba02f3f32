/*
 * Shows the order summary and the user's saved cards for a card payment, lets the user pick a
 * card, enter a password when one is needed, and pay, and also lets a saved card be unbound from
 * the spinner's drop-down. onCreateView binds the views and records a start time, then
 * onActivityCreated fills the order fields and calls loadCards, whose server reply either builds
 * the card spinner or hands control back through resultListener. The buy click counts attempts,
 * checks the password and builds a CardPaymentRequest for the inherited startPayment. The delete
 * icon posts a delayed message to CardHandler, which opens the unbind dialog; a confirmed unbind
 * reloads the list. onDestroyView drops pending messages and card state and reports a timing and
 * status event.
 */
package com.prinevia.sdk;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.prinevia.errorcode.PaymentErrorCode;
import com.prinevia.paysdk.utils.Utils;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class CreditCardSecondFragment extends PaymentFragment {

	private View cardSelectionLayout;
	private TextView productNameView, currencyView, userNameView;
	private TextView amountView;
	private EditText passwordEdit;
	private Spinner cardSpinner;
	private Button buyButton;
	/**
	 * Set only by a successful, non-empty loadCards reply; null before that and after
	 * onDestroyView. Spinner positions index straight into it.
	 */
	private ArrayList<BoundCard> cardList;
	/**
	 * Set by spinner selection; startPayment dereferences it to get the card id.
	 */
	private BoundCard selectedCard;
	private TextView forgotPwdView;
	private TextView errorMsgView;
	private View pwdArea;
	private View addCardView;
	private ArrayAdapter<String> cardAdapter;
	/**
	 * Holds the most recently built unbind dialog; the unbind task's callbacks read this field,
	 * not a captured dialog.
	 */
	private Dialog unbindDialog;
	private CardHandler cardHandler = new CardHandler(this);
	/**
	 * startTime and endTime are reported as "et" and "qt" by reportStatus.
	 */
	private long startTime;
	private long endTime;

	@Override
	protected void onPaymentResponse(PayResponse response) {
		// Code 228 reveals the password area, so checkPasswordInput requires a password on the
		// next buy click. Any non-empty message is shown both inline and as a toast.
		if (response != null) {
			if (response.getCode() == 228) {
				pwdArea.setVisibility(View.VISIBLE);
			}
			if (!TextUtils.isEmpty(response.getMessage())) {
				errorMsgView.setVisibility(View.VISIBLE);
				errorMsgView.setText(response.getMessage());
				Toast.makeText(activity, response.getMessage(), Toast.LENGTH_LONG)
						.show();
			}
		}
	}

	/**
	 * A hidden password area always passes; a visible one fails, with a shake animation, only when
	 * the field is empty.
	 */
	private boolean checkPasswordInput() {
		if (pwdArea.getVisibility() == View.VISIBLE) {
			Animation shakeAnim = AnimationUtils.loadAnimation(activity,
					ResourceUtils.getAnimId(activity, "com_prinevia_paysdk_shake"));
			if (TextUtils.isEmpty(passwordEdit.getText().toString())) {
				passwordEdit.startAnimation(shakeAnim);
				return false;
			}
		}
		return true;
	}

	@Override
	public boolean onBackPressed() {
		// Back is consumed only while a listener exists and the fragment is resumed, reporting
		// result 9 with "ec" set to USER_CANCELED; returning false leaves back handling to the
		// caller.
		if (resultListener != null && isResumed()) {
			Intent data = new Intent();
			data.putExtra("ec", PaymentErrorCode.USER_CANCELED);
			resultListener.onResult(9, data);
			return true;
		}
		return false;
	}

	/**
	 * Holds the fragment only through a weak reference, so queued messages do not keep it alive.
	 * Message what 0 carries the card position in arg1 and opens the unbind dialog; pending
	 * messages are removed in onDestroyView.
	 */
	static class CardHandler extends Handler {
		WeakReference<CreditCardSecondFragment> fragmentRef;

		CardHandler(CreditCardSecondFragment fragment) {
			fragmentRef = new WeakReference<CreditCardSecondFragment>(fragment);
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 0:
				int position = msg.arg1;
				fragmentRef.get().showUnbindDialog(position);
				break;
			default:
				break;
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		// Resets clickCount and startTime so the later report covers only this view's lifetime.
		View view = inflater.inflate(ResourceUtils.getLayoutId(activity,
				"com_prinevia_paysdk_credit_card_second"), null);
		bindViews(view);
		startTime = System.currentTimeMillis();
		clickCount = 0;
		return view;
	}

	/**
	 * Uses the stored token, or the default token when none is stored, as loadCards does. If
	 * encryption throws, error 111 is reported and no request is sent.
	 */
	private void unbindCard(final int position, String pwd) {
		String cardNo = cardList.get(position).getCardId();
		UnbindCardRequest request = new UnbindCardRequest();
		String token = PaySharedPrefs.getInstance(activity).getToken();
		if(TextUtils.isEmpty(token)){
			request.setToken(AnalyticsManager.getDefaultToken());
		}else{
			request.setToken(token);	
		}
		request.setCardNo(cardNo);
		try {
			pwd = CryptoUtils.encrypt(pwd, AnalyticsManager.getEncryptKey());
		} catch (Exception e) {
			ErrorReport error = new ErrorReport(111);
			error.put(EventKey.ExceptionMsg,"startUnBindCardTask security exception:" + e.getMessage());
			EventTracker.getInstance().report(error);
			e.printStackTrace();
			return;
		}
		request.setPassword(pwd);
		new AsyncPayTask<UnbindCardRequest, Void, BindCardResult>(activity) {

			@Override
			protected BindCardResult doWork(UnbindCardRequest... params) throws IOException,
					JSONException, PayException {
				// Runs off the UI thread: the request is turned into a URL and fetched with a GET,
				// and the body is parsed into a BindCardResult.
				return new BindCardResult(HttpClient.getInstance().get(params[0].toUrl()));
			}

			@Override
			protected void onStart() {
				super.onStart();
				showProgressCancelable(false);
			}

			@Override
			protected void onResult(BindCardResult response) {
				super.onResult(response);
				cancelProgressDialog();
				// The removed label must match the format built in setupCardSpinner, for example
				// "**** **** **** 4242". loadCards then replaces the list and adapter from the
				// server.
				if (response != null && response.isSuccess()) {
					cardAdapter.remove("**** **** **** "
							+ cardList.get(position).getLastDigits());
					unbindDialog.dismiss();
					loadCards();
				} else if (response != null
						&& !TextUtils.isEmpty(response.getMsg())) {
					Toast.makeText(activity, response.getMsg(), Toast.LENGTH_LONG)
							.show();
					TextView errorText = (TextView) unbindDialog
							.findViewById(ResourceUtils.getViewId(activity,
									"com_prinevia_paysdk_text_errmsg"));
					errorText.setVisibility(View.VISIBLE);
					errorText.setText(response.getMsg());
				}
			}

			@Override
			protected void onError(PayException exception) {
				// A network failure shows a no-connection toast and reloads the list; the dialog
				// is not dismissed.
				super.onError(exception);
				Toast.makeText(
						activity,
						ResourceUtils.getStringId(activity,
								"com_mobogenie_paysdk_no_connection"),
						Toast.LENGTH_LONG).show();
				cancelProgressDialog();
				loadCards();
			}
		}.execute(request);
	}

	private void showUnbindDialog(final int position) {
		unbindDialog = new Dialog(
				activity,
				ResourceUtils.getStyleId(activity,
						"com_mobogenie_paysdk_dialog_payment_channels"));
		unbindDialog.setContentView(ResourceUtils.getLayoutId(activity,
				"com_prinevia_paysdk_makesure_dialog"));
		TextView title = (TextView) unbindDialog.findViewById(ResourceUtils
				.getViewId(activity, "com_prinevia_paysdk_text"));
		// The title joins the formatted unbind tip, filled with the card's last digits, and the
		// password prompt, separated by one space.
		title.setText(String.format(
				getString(ResourceUtils.getStringId(activity,
						"com_prinevia_paysdk_unbind_card_tip")),
				cardList.get(position).getLastDigits())
				+ " "
				+ getString(ResourceUtils.getStringId(activity,
						"com_prinevia_paysdk_enter_pwd_tip")));

		final EditText passwordInput = (EditText) unbindDialog
				.findViewById(ResourceUtils.getViewId(activity,
						"com_prinevia_paysdk_edit_pwd"));
		passwordInput.setVisibility(View.VISIBLE);
		Button confirmBtn = (Button) unbindDialog.findViewById(ResourceUtils
				.getViewId(activity, "com_mobogenie_mimo_btn_ok"));
		Button forgetBtn = (Button) unbindDialog.findViewById(ResourceUtils
				.getViewId(activity, "com_mobogenie_mimo_btn_cancel"));
		// The dialog's second button is relabelled and reused as the forgot-password action.
		forgetBtn.setText(ResourceUtils.getStringId(activity,
				"com_prinevia_paysdk_string_forgot_pwd"));
		unbindDialog.show();
		confirmBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// An empty password only shakes the field; no request is sent.
				if (TextUtils.isEmpty(passwordInput.getText().toString())) {
					Animation shakeAnim = AnimationUtils
							.loadAnimation(activity, ResourceUtils
									.getAnimId(activity,
											"com_prinevia_paysdk_shake"));
					passwordInput.startAnimation(shakeAnim);
				} else {
					unbindCard(position, passwordInput.getText().toString());
				}
			}
		});

		forgetBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Dismisses first, then hands off; onForgotPassword passes selectedCard, the
				// spinner's current card, not the card at this position.
				unbindDialog.dismiss();
				onForgotPassword();
			}
		});
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Runs after the activity exists, since both steps need the inherited order and activity
		// fields.
		fillOrderInfo();
		loadCards();
	}

	private void fillOrderInfo() {
		currencyView.setText(order.getCurrency());
		amountView.setText(String.valueOf(order.getAmount()));
		productNameView.setText(order.getProductName());
		String userName = PaySharedPrefs.getInstance(activity).getUserName();
		// An empty stored user name leaves the layout's default text in place.
		if (!TextUtils.isEmpty(userName)) {
			userNameView.setText(userName);
		}
	}

	private void setupCardSpinner(ArrayList<BoundCard> cardList) {
		ArrayList<String> cardNumberList = new ArrayList<String>();
		for (BoundCard card : cardList) {
			// Each label masks everything but the last digits; unbindCard's onResult removes
			// entries by this exact string.
			cardNumberList.add("**** **** **** " + card.getLastDigits());
		}
		cardAdapter = new ArrayAdapter<String>(activity,
				ResourceUtils.getLayoutId(activity,
						"com_prinevia_paysdk_cc_checked_text"), cardNumberList) {
			@Override
			public View getDropDownView(int position, View convertView,
					ViewGroup parent) {
				if (convertView == null) {
					convertView = activity.getLayoutInflater()
							.inflate(
									ResourceUtils.getLayoutId(activity,
											"com_prinevia_paysdk_cc_spinner_item"),
									parent, false);
				}

				TextView label = (TextView) convertView.findViewById(ResourceUtils
						.getViewId(activity, "com_prinevia_paysdk_cc_label"));
				label.setText(getItem(position));
				ImageView imageView = (ImageView) convertView
						.findViewById(ResourceUtils.getViewId(activity,
								"com_prinevia_paysdk_cc_del"));
				// Drop-down rows are recycled, so the tag is refreshed on every bind and the touch
				// handler reads the current position from it.
				imageView.setTag(position);
				// Touching the delete icon asks to unbind the card at this position
				imageView.setOnTouchListener(new View.OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						int position = (Integer) v.getTag();
						ArrayList<BoundCard> cards = CreditCardSecondFragment.this.cardList;
						// The bounds check skips stale positions when the list has been cleared or
						// reloaded since the row was bound.
						if (cards != null && position < cards.size()) {
							Message message = cardHandler.obtainMessage();
							message.arg1 = position;
							message.what = 0;
							// The dialog opens 200 ms later through CardHandler rather than inside
							// the touch callback; returning false leaves the touch to continue to
							// the view.
							cardHandler.sendMessageDelayed(message, 200);
						}
						return false;
					}
				});
				return convertView;
			}
		};
		cardSpinner.setAdapter(cardAdapter);
	}

	private void bindViews(View view) {
		// Views are looked up by resource name through ResourceUtils rather than by generated ids.
		cardSelectionLayout = view.findViewById(ResourceUtils.getViewId(
				activity, "com_prinevia_paysdk_card_selection_layout"));
		productNameView = (TextView) view.findViewById(ResourceUtils.getViewId(
				activity, "com_prinevia_paysdk_product_name"));
		currencyView = (TextView) view.findViewById(ResourceUtils.getViewId(
				activity, "com_prinevia_paysdk_currency"));
		amountView = (TextView) view.findViewById(ResourceUtils.getViewId(
				activity, "com_prinevia_paysdk_amount"));

		addCardView = view.findViewById(ResourceUtils.getViewId(activity,
				"com_prinevia_paysdk_add_cc"));
		passwordEdit = (EditText) view.findViewById(ResourceUtils.getViewId(
				activity, "com_prinevia_paysdk_pwd"));
		buyButton = (Button) view.findViewById(ResourceUtils.getViewId(
				activity, "com_prinevia_paysdk_buy"));
		forgotPwdView = (TextView) view.findViewById(ResourceUtils.getViewId(
				activity, "com_prinevia_paysdk_forgot_pwd"));
		cardSpinner = (Spinner) view.findViewById(ResourceUtils.getViewId(
				activity, "com_prinevia_prinevia_paysdk_spinner"));
		pwdArea = view.findViewById(ResourceUtils.getViewId(activity,
				"com_prinevia_paysdk_pwd_area"));
		errorMsgView = (TextView) view.findViewById(ResourceUtils.getViewId(
				activity, "com_prinevia_paysdk_text_errmsg"));
		userNameView = (TextView) view.findViewById(ResourceUtils.getViewId(
				activity, "com_prinevia_paysdk_user_name"));

		cardSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				// Each selection updates selectedCard and shows the password area only for cards
				// that require a password.
				selectedCard = cardList.get(position);
				if (!selectedCard.isPasswordRequired()) {
					pwdArea.setVisibility(View.GONE);
				} else {
					pwdArea.setVisibility(View.VISIBLE);
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		buyButton.setOnClickListener(buyListener);
		addCardView.setOnClickListener(addCardListener);
		forgotPwdView.setOnClickListener(forgotPwdListener);
	}

	private View.OnClickListener forgotPwdListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			onForgotPassword();
		}
	};

	private void onForgotPassword() {
		if (selectedCard != null && resultListener != null) {
			Intent data = new Intent();
			// Result 3 carries the selected card under "card"; nothing happens before a card is
			// selected.
			data.putExtra("card", selectedCard);
			resultListener.onResult(3, data);
		}
	}

	private View.OnClickListener addCardListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			returnToLogin(false);
		}
	};

	/**
	 * Result 4 carries "from_second" and "show_login" set to false. The add-card click passes
	 * false; an empty list or a load error passes true.
	 */
	private void returnToLogin(boolean fromSecondPage) {
		if (resultListener != null) {
			Intent data = new Intent();
			data.putExtra("from_second",
					fromSecondPage);
			data.putExtra("show_login", false);
			resultListener.onResult(4, data);
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Removing pending messages keeps a delayed unbind dialog from opening after the view is
		// gone.
		cardHandler.removeCallbacksAndMessages(null);
		if (cardList != null) {
			cardList.clear();
			cardList = null;
		}
		selectedCard = null;
		// Runs last; the password views are still referenced, so reportStatus can read them.
		reportStatus();
	}

	@Override
	protected void reportStatus() {
		boolean emptyPassword;
		// Event 109 carries start and end times, paymentDone, the empty-password flag and the
		// click count. For example, with the password area hidden and buy clicked twice, "ep" is
		// false and "rt" is 2.
		endTime= System.currentTimeMillis();
		if (pwdArea.getVisibility() == View.VISIBLE) {
			emptyPassword = TextUtils.isEmpty(passwordEdit.getText().toString());
		} else {
			// Without a password field, only counts as empty when buy was never clicked
			emptyPassword = clickCount <= 0;
		}
		ErrorReport error = new ErrorReport(109);
		JSONObject extra = new JSONObject();
    	try {
			extra.put("et", startTime);
			extra.put("qt", endTime);
			extra.put("st", paymentDone);
			extra.put("ep",emptyPassword);
			extra.put("rt",clickCount);
		} catch (JSONException e) {
			e.printStackTrace();
		}
    	error.put(EventKey.ExtraMsg, extra.toString());
		EventTracker.getInstance().report(error);
	}

	private View.OnClickListener buyListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Every click counts, including ones that only trigger a reload.
			clickCount++;
			// With no cards loaded the click reloads the list instead of paying.
			if (cardList == null || cardList.size() <= 0) {
				loadCards();
			} else {
				if (checkPasswordInput()) {
					startPayment();
				}
			}
		}
	};

	public void startPayment() {
		CardPaymentRequest paymentRequest = new CardPaymentRequest();
		// The password is attached only when the area is visible; an empty value is passed through
		// unencrypted, and an encryption failure reports error 109 and aborts.
		paymentRequest.setPayerType(2);
		if (pwdArea.getVisibility() == View.VISIBLE) {
			String pwd = passwordEdit.getText().toString();
			if (!TextUtils.isEmpty(pwd)) {
				try {
					pwd = CryptoUtils.encrypt(pwd, AnalyticsManager.getEncryptKey());
				} catch (Exception e) {
					ErrorReport error = new ErrorReport(109);
					error.put(EventKey.ExceptionMsg,"CreditCardSecondFragment startPayment security exception:" + e.getMessage());
					EventTracker.getInstance().report(error);
					e.printStackTrace();
					return;
				}
			}
			paymentRequest.setPassword(pwd);
		}
		paymentRequest.setCardId(selectedCard.getCardId());
		paymentRequest.setAppId(Utils.getAppId(activity));
		// Price and channel are inherited fields; the point id comes from the channel body.
		paymentRequest.setCurrency(price.getCurrency());
		paymentRequest.setPrice(price.getAmount());
		paymentRequest.setPointId(channel.getBody());
		// Passes the finished request to the inherited overload; a reply surfaces through
		// onPaymentResponse.
		startPayment(paymentRequest);
	}

	private void loadCards() {
		CardListRequest cardListRequest = new CardListRequest();
		String token = PaySharedPrefs.getInstance(activity).getToken();
		if(TextUtils.isEmpty(token)){
			cardListRequest.setToken(AnalyticsManager.getDefaultToken());
		}else{
			cardListRequest.setToken(token);	
		}
		new CardListTask(activity) {

			@Override
			protected void onStart() {
				super.onStart();
				showProgressCancelable(false);
			}

			@Override
			protected void onResult(CardListResponse response) {
				super.onResult(response);
				cancelProgressDialog();
				ArrayList<BoundCard> cards = response.getCards();
				// A successful empty list hides the password area and hands back with from_second
				// true. A non-empty list reveals selection and add-card, relabels buy, and
				// replaces both cardList and the spinner adapter.
				if (response.isSuccess()) {
					if (cards.size() <= 0) {
						pwdArea.setVisibility(View.GONE);
						returnToLogin(true);
					} else {
						cardSelectionLayout.setVisibility(View.VISIBLE);
						addCardView.setVisibility(View.VISIBLE);
						buyButton
								.setText(ResourceUtils.getStringId(activity,
										"com_prinevia_paysdk_goto_pay"));
						cardList = cards;
						setupCardSpinner(cards);
					}
				} else {
					// Both an unsuccessful reply and a request error end in showLoadError.
					showLoadError();
				}
			}

			@Override
			protected void onError(PayException exception) {
				super.onError(exception);
				cancelProgressDialog();
				showLoadError();
			}
		}.execute(cardListRequest);
	}

	private void showLoadError() {
        // Toasts the error, relabels buy as retry, then hands back through result 4 with
        // from_second true.
        Toast.makeText(activity, ResourceUtils.getStringId(activity, "com_prinevia_paysdk_request_bounds_card_err"), Toast.LENGTH_LONG).show();
        buyButton.setText(ResourceUtils.getStringId(activity, "com_prinevia_paysdk_retry"));
        returnToLogin(true);
    }
}
