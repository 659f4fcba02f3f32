/*
 * Shared base for the card-binding screens. It requests the agreement text and shows the returned
 * HTML in a dialog. It also sends the bind-card request and routes the outcome to the two abstract
 * callbacks that each subclass implements. bindSuccess and clickCount live here so that subclasses
 * can put them in their page statistics. Each request shows a non-cancelable progress dialog when
 * it starts and dismisses it on result or error.
 */
package com.prinevia.sdk;

import android.app.Dialog;
import android.text.Html;
import android.text.TextUtils;
import android.widget.TextView;
import android.widget.Toast;

public abstract class BaseBindCardFragment extends BasePaymentFlowFragment{

	/**
	 * Subclasses increment this on each submit click and reset it when their view is created. The
	 * shown code reads it only for statistics.
	 */
	protected int clickCount=0;
	/**
	 * Set by the bind result: true on success, false on a failed result. A transport error leaves
	 * it unchanged.
	 */
	protected boolean bindSuccess=false;
	protected abstract void onBindCardSuccess(BindCardResult result);
	
	protected abstract void onBindCardFailed(BindCardResult result);
	
	@Override
	public boolean onBackPressed() {
		return false;
	}
	
	protected void showAgreement(){
		AgreementRequest req = new AgreementRequest();
		// The agreement is requested in the device locale's language code, for example "en".
		req.setLanguage(getResources().getConfiguration().locale.getLanguage());
		new AgreementTask(activity) {
			@Override
			protected void onStart() {
				super.onStart();
				showProgressCancelable(false);
			}
			
			@Override
			protected void onResult(String info) {
				super.onResult(info);
				cancelProgressDialog();
				showAgreementDialog(info);
			}
			
			@Override
			protected void onError(PayException exception) {
				super.onError(exception);
				cancelProgressDialog();
				// A failed agreement request shows only a connectivity toast, and no dialog opens.
				Toast.makeText(
						activity,
						ResourceUtils.getStringId(activity,
								"com_mobogenie_paysdk_no_connection"),
						Toast.LENGTH_LONG).show();
			}
		}.execute(req);
	}
	
	
	protected void bindCard(BindCardBean bean) {
		new BindCardTask(activity) {
			@Override
			protected void onStart() {
				super.onStart();
				showProgressCancelable(false);
			}

			@Override
			protected void onResult(BindCardResult result) {
				super.onResult(result);
				cancelProgressDialog();
				// A failed result reaches onBindCardFailed with the result object, while onError
				// passes null, so every implementation must accept a null result.
				if (result.isSuccess()) {
					bindSuccess=true;
					Toast.makeText(
							activity,
							ResourceUtils.getStringId(activity,
									"com_prinevia_paysdk_bind_card_success"),
							Toast.LENGTH_SHORT).show();
					onBindCardSuccess(result);
				} else {
					bindSuccess=false;
					onBindCardFailed(result);
					String msg = result.getMsg();
					// An empty server message is also tracked, in addition to the failure
					// callback.
					if (TextUtils.isEmpty(msg)) {
						ErrorReport error = new ErrorReport(110);
						error.put(EventKey.ExceptionMsg, "BindCardTask empty msg");
						EventTracker.getInstance().track(error);
					}
				}
			}

			@Override
			protected void onError(PayException exception) {
				super.onError(exception);
				cancelProgressDialog();
				onBindCardFailed(null);
			}
		}.execute(bean);
	}
	
	protected void showAgreementDialog(String info) {
		final Dialog dialog = new Dialog(activity, ResourceUtils.getStyleId(
				activity, "com_mobogenie_paysdk_dialog_payment_channels"));
		dialog.setContentView(ResourceUtils.getLayoutId(activity,
				"com_prinevia_paysdk_agreement_dialog"));
		TextView agreeContent = (TextView) dialog
				.findViewById(ResourceUtils.getViewId(activity,
						"com_prinevia_paysdk_cc_agree"));
		// The response is treated as HTML and rendered as styled text.
		agreeContent.setText(Html.fromHtml(info));
		dialog.show();
	}
}
