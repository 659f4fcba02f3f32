package com.prinevia.sdk;

import android.support.v4.app.Fragment;

/**
 * Abstract base class for the payment fragments.
 */
public abstract class BackKeyFragment extends Fragment {

    /**
     * Called by the host when the back key is pressed.
     *
     * @return true when the fragment has handled the back key.
     */
    public abstract boolean isAvailable();

}
