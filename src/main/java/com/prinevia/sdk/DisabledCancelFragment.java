package com.prinevia.sdk;

import android.os.Bundle;

/**
 * Starts its query as soon as it is created, and reports itself as not available.
 */
public class DisabledCancelFragment extends BasePaymentFlowFragment {

	@Override
	public boolean isAvailable() {
		return false;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		startQuery(false);
	}

}
