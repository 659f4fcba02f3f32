package com.prinevia.sdk;

import android.support.v4.app.Fragment;

/**
 * Base of the payment fragments: the hosts hand the back key to the fragment shown.
 */
public abstract class BackKeyFragment extends Fragment {

    /**
     * Called by the host when the back key is pressed.
     *
     * @return true when the fragment has handled the back key.
     */
    public abstract boolean onBackPressed();

}
