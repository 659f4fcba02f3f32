package com.prinevia.sdk;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.prinevia.errorcode.PaymentErrorCode;

public abstract class ChannelFragment extends BasePaymentFlowFragment {

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }


    /**
     * Notify a payment error.
     *
     */
    public interface PaymentErrorListener {
        /**
         * Host activities that implement this are registered automatically in
         * BasePaymentFlowFragment.onAttach.
         */
        void onPaymentError(Fragment fragment, PaymentErrorCode errorCode);
    }

}
