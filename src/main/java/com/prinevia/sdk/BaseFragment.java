/*
 * Shared base for the user-center screens: onAttach copies the screen's arguments (amount,
 * currency, user id, temporary flag) into protected fields, keeps the host as a UserCenterActivity
 * and builds one non-cancelable "Loading..." dialog that subclasses show and hide around their
 * requests. Subclasses supply handleKeyDown and their own views, and loadBalance fetches the
 * stored user's balance and hands it to the host through setAmount.
 */
package com.prinevia.sdk;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.prinevia.paysdk.usercenter.ui.UserCenterActivity;

public abstract class BaseFragment extends Fragment {
    protected String amount;
    protected String currency;
    protected String userId;
    protected boolean isTemp;
    protected UserCenterActivity activity;
    private ProgressDialog progressDialog;
    
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    	
    	// The bundle is read without a check, so setArguments must have been called before the
    	// fragment is attached.
    	Bundle bundle = getArguments();
    	amount = bundle.getString("amount");
    	currency = bundle.getString("currency");
    	userId = bundle.getString("cyuserid");
    	isTemp = bundle.getBoolean("istemp");
    	
    	// The cast requires the host activity to be a UserCenterActivity.
    	this.activity = (UserCenterActivity) getActivity();
    	
    	// The dialog is rebuilt on each attach from the current host, so showProgress and
    	// hideProgress act on that host; setCancelable(false) stops the user from dismissing it
    	// while a request runs.
    	progressDialog = new ProgressDialog(this.activity);
    	progressDialog.setMessage("Loading...");
        progressDialog.setCancelable(false);
    }
    
    protected void showProgress() {
        if(progressDialog != null) {
            progressDialog.show();
        }
    }
    
    protected void hideProgress() {
        if(progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    public abstract boolean handleKeyDown(int keycode, KeyEvent event);


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Returns no view; subclasses that show a layout override this.
        return null;
    }
    
    
    public void loadBalance() {
		BalanceRequest balanceRequest = new BalanceRequest();
		// The id comes from stored preferences, not from the userId argument; with an empty id no
		// request is sent and no progress is shown.
		String userId = PaySharedPrefs.getInstance(activity).getUserId();
		if (!TextUtils.isEmpty(userId)) {
			balanceRequest.setCyUserId(userId);
			new RequestBalanceTask(activity) {

				@Override
				protected void onStart() {
					super.onStart();
					showProgress();
				}

				@Override
				protected void onResult(Integer balance) {
					super.onResult(balance);
					hideProgress();
					if (BaseFragment.this.activity != null) {
						// The Integer balance becomes its decimal text, e.g. 250 becomes "250".
						BaseFragment.this.activity.setAmount("" + balance.intValue());
					}

				}

				@Override
				protected void onError(PayException e) {
					super.onError(e);
					hideProgress();

				}

			}.execute(balanceRequest);
		}
		
	}
}
