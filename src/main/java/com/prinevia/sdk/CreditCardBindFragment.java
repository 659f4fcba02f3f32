/*
 * Screen shown after a completed payment for a user who already has an account. The user confirms
 * with a card password, accepts the agreement and binds the card from the "card_info" argument.
 * Submitting goes straight to the inherited bindCard. Success ends the screen through
 * finishWithResult, while a failure only shows a message so the user can submit again. The
 * forgot-password link instead loads the user's bound cards and hands the first one to
 * resultListener. Page statistics are reported when finishing, or when the view is destroyed
 * without having finished since it was created.
 */
package com.prinevia.sdk;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.prinevia.paysdk.PaymentResult;
import com.prinevia.paysdk.utils.Utils;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class CreditCardBindFragment extends BaseBindCardFragment {
	private static final String TAG = CreditCardBindFragment.class.getName();
	private TextView productNameView;
	private TextView userIdView;
	private EditText cardPasswordEdit;
	private TextView currencyView;
	private TextView forgotPwdView;
	private RadioGroup needPwdGroup;
	private CheckBox agreeCheckBox;
	private View agreeLinkView;
	private Button submitButton;
	private long startTime;
	private long endTime;
	/**
	 * Payment result returned on finish. onCreate restores it from saved state or from the
	 * arguments.
	 */
	private PaymentResult paymentResult = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View contentView = inflater.inflate(ResourceUtils.getLayoutId(activity,
				"com_prinevia_paysdk_credit_card_bind_card"), null);
		initViews(contentView);
		startTime = System.currentTimeMillis();
		// Resetting startTime here also leaves any endTime from an earlier view older than it, so
		// onDestroyView reports the new visit.
		clickCount=0;
		return contentView;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// finishWithResult reports stats too; a visit it already reported is not reported again.
		if (endTime < startTime) {
			reportStats();
		}
	}
	
	// Reports page timing, bind result, click count and whether the password was left empty
	private void reportStats(){
		endTime=System.currentTimeMillis();
		// Only whether the password is empty is recorded, not its content.
		boolean emptyPwd = TextUtils.isEmpty(cardPasswordEdit.getText().toString());
		ErrorReport error = new ErrorReport(110);
		JSONObject json = new JSONObject();
		try {
			json.put("et", startTime);
			json.put("qt", endTime);
			json.put("st", bindSuccess);
			json.put("rt", clickCount);
			json.put("ep", emptyPwd);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		error.put(EventKey.ExtraMsg, json.toString());
		EventTracker.getInstance().track(error);
	}

	
	private void finishWithResult(){
		// Statistics are sent before the listener call, the reverse of the sign-up screen's order.
		// The result falls back to the arguments when nothing was restored.
		reportStats();
		Intent intent = new Intent();
		if (paymentResult == null) {
			paymentResult = (PaymentResult) getArguments().getSerializable(
					"result");
		}
		intent.putExtra("result", paymentResult);
		if (resultListener != null) {
			resultListener.onResult(7, intent);
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		Log.v(TAG, "onSaveInstanceState");
		// Always read again from the arguments rather than from the field, and saved only when
		// present.
		paymentResult = (PaymentResult) getArguments().getSerializable(
				"result");
		if (paymentResult != null) {
			outState.putSerializable("mPaymentResult", paymentResult);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.v(TAG,
				"onCreate savedInstanceState==NULL?"
						+ (savedInstanceState == null));
		paymentResult = (PaymentResult) getArguments().getSerializable(
				"result");
		Log.v(TAG, "1st step mPaymentResult==null" + (paymentResult == null));

		// Saved state takes precedence. If it lacks the key, the field becomes null and
		// finishWithResult falls back to the arguments.
		if (savedInstanceState != null) {
			paymentResult = (PaymentResult) savedInstanceState
					.getSerializable("mPaymentResult");
			Log.v(TAG, "2nd step mPaymentResult==null"
					+ (paymentResult == null));

		}
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Only the header text is set here; this screen requests no token tip.
		productNameView.setText(ResourceUtils.getStringId(activity,
				"com_prinevia_paysdk_payment_success"));
	}
	
	private void showGiveUpDialog() {
		final Dialog dialog = new Dialog(activity, ResourceUtils.getStyleId(
				activity, "com_mobogenie_paysdk_dialog_payment_channels"));
		dialog.setContentView(ResourceUtils.getLayoutId(activity,
				"com_prinevia_paysdk_makesure_dialog"));
		TextView text = (TextView) dialog.findViewById(ResourceUtils.getViewId(
				activity, "com_prinevia_paysdk_text"));
		// Same confirmation dialog as the sign-up screen, with the give-up text for binding.
		// Confirming finishes with the payment result.
		text.setText(ResourceUtils.getStringId(activity,
				"com_prinevia_paysdk_give_up"));
		Button okButton = (Button) dialog.findViewById(ResourceUtils.getViewId(
				activity, "com_mobogenie_mimo_btn_ok"));
		Button cancelButton = (Button) dialog.findViewById(ResourceUtils
				.getViewId(activity, "com_mobogenie_mimo_btn_cancel"));
		dialog.show();
		okButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
				finishWithResult();
			}
		});
		cancelButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
	}

	/**
	 * The agreement box is the only input checked before submitting; the password field is not
	 * checked here.
	 */
	private boolean checkAgreement() {
		boolean isAgree = true;
		Animation shakeAnim = AnimationUtils.loadAnimation(activity,
				ResourceUtils.getAnimId(activity, "com_prinevia_paysdk_shake"));
		if (!agreeCheckBox.isChecked()) {
			agreeCheckBox.startAnimation(shakeAnim);
			isAgree = false;
		} 
		return isAgree;
	}
	
	private void initViews(View contentView) {
		productNameView = (TextView) contentView.findViewById(ResourceUtils
				.getViewId(activity, "com_prinevia_paysdk_product_name"));
		userIdView = (TextView) contentView.findViewById(ResourceUtils
				.getViewId(activity, "com_prinevia_paysdk_cc_userid"));
		cardPasswordEdit = (EditText) contentView.findViewById(ResourceUtils
				.getViewId(activity, "com_prinevia_paysdk_pwd"));
		currencyView = (TextView) contentView.findViewById(ResourceUtils
				.getViewId(activity, "com_prinevia_paysdk_currency"));
		forgotPwdView = (TextView) contentView.findViewById(ResourceUtils
				.getViewId(activity, "com_prinevia_paysdk_forgot_pwd"));
		// Any focus change on the password field swaps the product line for the password rule.
		cardPasswordEdit.setOnFocusChangeListener(focusChangeListener);
		needPwdGroup = (RadioGroup) contentView.findViewById(ResourceUtils
				.getViewId(activity, "com_prinevia_paysdk_need_pwd"));
		agreeCheckBox = (CheckBox) contentView.findViewById(ResourceUtils
				.getViewId(activity, "com_prinevia_paysdk_agree"));
		submitButton = (Button) contentView.findViewById(ResourceUtils
				.getViewId(activity, "com_prinevia_paysdk_submit"));
		agreeLinkView = contentView.findViewById(ResourceUtils.getViewId(
				activity, "com_prinevia_paysdk_cc_agree"));
		agreeLinkView.setOnClickListener(agreeClickListener);
		submitButton.setOnClickListener(submitClickListener);
		forgotPwdView.setOnClickListener(forgotPwdClickListener);
		String username = PaySharedPrefs.getInstance(activity).getUserName();
		if (!TextUtils.isEmpty(username)) {
			userIdView.setText(username);
		}
		// The product line shows the product name until the password field first changes focus.
		currencyView.setText(String.format(
				getString(ResourceUtils.getStringId(activity,
						"com_prinevia_paysdk_received_someting")),
				order.getProductName()));
	}

	/**
	 * Runs both when the field gains focus and when it loses it. Nothing in this class puts the
	 * product text back.
	 */
	private View.OnFocusChangeListener focusChangeListener = new View.OnFocusChangeListener() {

		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			currencyView.setText(ResourceUtils.getStringId(activity,
					"com_prinevia_paysdk_pwd_rule"));
		}
	};

	private View.OnClickListener forgotPwdClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Fetches the bound cards and hands the first one on rather than changing anything on
			// this screen.
			loadCards();
		}
	};

	private View.OnClickListener agreeClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			showAgreement();
		}
	};

	private View.OnClickListener submitClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Counted before the agreement check, so blocked attempts are included in the
			// statistics.
			clickCount++;
			if (checkAgreement()) {
				BindCardBean bean = buildBindCardBean();
				if (bean != null) {
					bindCard(bean);
				} else {
					// A null bean means encryption failed. It is shown as a generic failure and
					// the screen stays open.
					onBindCardFailed(null);
				}
			}
		}
	};

	private void loadCards() {
		CardListRequest req = new CardListRequest();
		// Cards are looked up by the stored user id, or by the device id when none is stored.
		String userId = PaySharedPrefs.getInstance(activity).getUserId();
		if (TextUtils.isEmpty(userId)) {
			req.setUserId(Utils.getDeviceId(activity));
		} else {
			req.setUserId(userId);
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
				// An empty list gets the same tip as a request error. Otherwise only the first
				// card is passed on, under the "card" extra with code 3, and this screen does not
				// finish itself.
				if (cards.size() <= 0) {
					showNoCardTip();
					return;
				}
				BoundCard firstCard = cards.get(0);
				if (firstCard != null && resultListener != null) {
					Intent intent = new Intent();
					intent.putExtra("card", firstCard);
					resultListener.onResult(3, intent);
				}
			}

			@Override
			protected void onError(PayException exception) {
				super.onError(exception);
				cancelProgressDialog();
				showNoCardTip();
			}
		}.execute(req);
	}

	private void showNoCardTip() {
		Toast.makeText(
				activity,
				ResourceUtils.getStringId(activity,
						"com_prinevia_paysdk_request_bounds_card_err"),
				Toast.LENGTH_LONG).show();
	}

	@Override
	public boolean onBackPressed() {
		// While resumed, the back press is consumed and the give-up dialog decides whether to
		// leave.
		if (isResumed()) {
			showGiveUpDialog();
			return true;
		} 
		return false;
	}

	private BindCardBean buildBindCardBean() {
		BindCardBean bean = new BindCardBean();
		String cardInfo = getArguments().getString("card_info");
		bean.setCardInfo(cardInfo);
		String userId = PaySharedPrefs.getInstance(activity).getUserId();
		if (TextUtils.isEmpty(userId)) {
			bean.setUserId(Utils.getDeviceId(activity));
		} else {
			bean.setUserId(userId);
		}
		// This first read is overwritten by the encrypted value. On an exception the method
		// returns null and the plain text is not used.
		String password = cardPasswordEdit.getText().toString();
		try {
			password = CryptoUtils.encrypt(cardPasswordEdit.getText()
					.toString(), AnalyticsManager.getKey());
		} catch (Exception e) {
			ErrorReport report = new ErrorReport(110);
			report.put(EventKey.ExceptionMsg,
					"buildBindCardBean security exception:" + e.getMessage());
			EventTracker.getInstance().track(report);
			e.printStackTrace();
			return null;
		}
		bean.setPassword(password);
		int mode;
		// Same mapping as the sign-up screen: never is 1, thirty minutes is 2, and every time or
		// no selection is 3.
		int selectedId = needPwdGroup.getCheckedRadioButtonId();
		if (selectedId == ResourceUtils.getViewId(activity,
				"com_prinevia_paysdk_never")) {
			mode = 1;
		} else if (selectedId == ResourceUtils.getViewId(activity,
				"com_prinevia_paysdk_thirty_min")) {
			mode = 2;
		} else if (selectedId == ResourceUtils.getViewId(activity,
				"com_prinevia_paysdk_everytime")) {
			mode = 3;
		} else {
			mode = 3;
		}
		bean.setNeedPwdType(mode);
		return bean;
	}

	@Override
	protected void onBindCardSuccess(BindCardResult result) {
		finishWithResult();
	}

	@Override
	protected void onBindCardFailed(BindCardResult result) {
		// A failed bind result shows its server message directly. A null result (transport error
		// or failed encryption) shows the generic text. The screen is not finished, so the user
		// can submit again.
		if (result != null) {
			Toast.makeText(activity, result.getMsg(), Toast.LENGTH_LONG).show();
		} else {
			Toast.makeText(
					activity,
					ResourceUtils.getStringId(activity,
							"com_prinevia_paysdk_bind_card_fail"),
					Toast.LENGTH_LONG).show();
		}
	}
}
