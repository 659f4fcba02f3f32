/*
 * Base dialog fragment that keeps its host as a FragmentActivity and applies a named dialog style
 * when attached.
 */
package com.prinevia.sdk;

import android.app.Activity;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;

public class ChannelDialogFragment extends DialogFragment {

    protected FragmentActivity hostActivity;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast throws ClassCastException when the host activity is not a FragmentActivity.
        hostActivity = (FragmentActivity) activity;
        setStyle(STYLE_NORMAL, ResourceUtils.getStyleId(activity,
                "com_mobogenie_paysdk_dialog_payment_channels"));
    }
}
