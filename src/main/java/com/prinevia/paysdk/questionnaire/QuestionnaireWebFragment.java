/*
 * Shows a questionnaire web page in a WebView and then returns the stored payment outcome to the
 * host activity. onCreate reads the page address and the outcome from the fragment arguments.
 * onCreateView inflates the layout, and setupWebView configures and loads the page. The page can
 * call closePage through the "Android" bridge, and the user can press back; both reach
 * handOnOutcome. A progress indicator shows from page start until page finish, and network images
 * stay blocked until the first page finishes.
 */
package com.prinevia.paysdk.questionnaire;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.prinevia.errorcode.PaymentErrorCode;
import com.prinevia.paysdk.PaymentResult;
import com.prinevia.paysdk.PrineViaMainActivity;
import com.prinevia.sdk.BasePaymentFlowFragment;
import com.prinevia.sdk.ResourceUtils;

public class QuestionnaireWebFragment extends BasePaymentFlowFragment {
    private String url = null;
    /** The payment's PaymentResult or PaymentErrorCode, handed on when the page is left. */
    private Object outcome;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments() must be non-null here, so the fragment has to be created with a Bundle
        // carrying "url" and "outcome".
        url = getArguments().getString("url");
        // Any value other than a PaymentResult or PaymentErrorCode, including null, makes
        // handOnOutcome do nothing.
        outcome = getArguments().getSerializable("outcome");
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
            Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View rootView = inflater.inflate(
                ResourceUtils.getLayoutId(getActivity(), "webpage_layout"), null);
        setupWebView(rootView);
        return rootView;
    }

    /** Web View部分 */

    private WebView webView;

    @SuppressLint("NewApi")
    private void setupWebView(View rootView) {
        webView = (WebView)rootView.findViewById(ResourceUtils.getViewId(activity, "webpage"));
        webView.setVisibility(WebView.VISIBLE);
        webView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
        // Images are held back so text renders first; onPageFinished lifts this block.
        webView.getSettings().setBlockNetworkImage(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setJavaScriptEnabled(true);
        // Exposes WebAppInterface to page scripts as window.Android; scripts can reach only its
        // @JavascriptInterface methods.
        webView.addJavascriptInterface(new WebAppInterface(getActivity()), "Android");
        webView.getSettings().setDatabaseEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setAppCacheEnabled(true);
        webView.getSettings().setAppCachePath(activity.getCacheDir().getAbsolutePath());
        // 1024 * 1024 * 5 = 5,242,880 bytes, a 5 MB cache limit.
        webView.getSettings().setAppCacheMaxSize(1024 * 1024 * 5);
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // do not load pages whose certificate is invalid
                handler.cancel();
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                showProgress();
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Re-enables image loading once the page is done; the setting stays off for any
                // later pages.
                webView.getSettings().setBlockNetworkImage(false);
                cancelProgressDialog();
            }

        });
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
            }

        });
        // Loading happens after both clients are set, so the first onPageStarted already reaches
        // showProgress.
        webView.loadUrl(url);
        webView.requestFocus();
    }

    public class WebAppInterface {
        Context context;

        WebAppInterface(Context context) {
            this.context = context;
        }

        @JavascriptInterface
        public void closePage() {
            // Called on the bridge thread; the outcome is handed on on the UI thread.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    handOnOutcome();
                }
            });
        }

        /**
         * Runs the inherited startQuery(false) directly on the bridge thread, without posting to
         * the UI thread as closePage does.
         */
        @JavascriptInterface
        public void showToast() {
            startQuery(false);
        }
    }

    /**
     * Finishes the host with the payment's outcome and reports false. The host activity must be a
     * PrineViaMainActivity for this cast to hold.
     */
    @Override
    public boolean onBackPressed() {
        handOnOutcome();
        return false;
    }

    /**
     * Picks finishWithResult or finishWithError from the runtime type of outcome; when neither
     * matches, the host is left running.
     */
    private void handOnOutcome() {
        if (outcome instanceof PaymentResult) {
            ((PrineViaMainActivity) activity).finishWithResult((PaymentResult) outcome);
        } else if (outcome instanceof PaymentErrorCode) {
            ((PrineViaMainActivity) activity).finishWithError((PaymentErrorCode) outcome);
        }
    }

}
