package com.prinevia.sdk;

import android.support.v4.app.Fragment;

/**
 * Abstract base class for the payment fragments.
 */
public abstract class BaseFragment2 extends Fragment {

    /**
     * @return Verify availability of current of fragment.
     */
    public abstract boolean isAvailable();

}
