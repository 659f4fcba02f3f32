/*
 * Base fragment for payment screens: it binds the host activity on attach, reads the order and
 * action code from its arguments on create, and shows one shared, non-cancelable progress dialog.
 * Subclasses rely on activity being set by onAttach before onCreate and before any showProgress
 * call, since the dialog is built on it.
 */
package com.prinevia.sdk;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Window;

import com.prinevia.paysdk.PrineViaMainActivity;
import com.prinevia.paysdk.Order;

/**
 * This is the base for payment fragments. The host must be a PrineViaMainActivity, and the arguments
 * must carry "order" and "action_code".
 */
public class BasePaymentFragment extends BackKeyFragment {
	protected PrineViaMainActivity activity;
	protected Order order;
	protected int actionCode;
	private ProgressDialog progressDialog;

	@Override
	public boolean onBackPressed() {
		// the back key is never handled here
		return false;
	}

	@Override
	public void onAttach(final Activity activity) {
		super.onAttach(activity);
		// The cast throws ClassCastException for any other host type, and subclasses then call
		// activity methods such as finishWithError without further checks.
		this.activity = (PrineViaMainActivity) activity;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// getArguments() is null when the fragment was created without a Bundle, so both reads
		// need the arguments set before the fragment is added.
		order = (Order) getArguments().getSerializable("order");
		actionCode = getArguments().getInt("action_code");
	}

	protected void showLoading() {
		showProgress(null);
	}

	protected void showProgress(String message) {
		// The dialog is built once and reused, so a later call while it is showing only replaces
		// the message.
		if (progressDialog == null) {
			progressDialog = new ProgressDialog(activity);
			progressDialog.setCancelable(false);
			progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					dismissProgress();
				}
			});
		}
		String msg = TextUtils.isEmpty(message) ? getString(ResourceUtils.getStringId(activity,
				"com_prinevia_paysdk_loading")) : message;
		progressDialog.setMessage(msg);
		if (!progressDialog.isShowing()) {
			progressDialog.show();
		}
	}

	protected void dismissProgress() {
		if (progressDialog != null) {
			progressDialog.cancel();
		}
	}
}
