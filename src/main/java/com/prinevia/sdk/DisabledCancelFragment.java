package com.prinevia.sdk;

import android.os.Bundle;

/**
 * Starts its query as soon as it is created, and leaves the back key to the host.
 */
public class DisabledCancelFragment extends BasePaymentFlowFragment {

	@Override
	public boolean onBackPressed() {
		return false;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		startQuery(false);
	}

}
