/*
 * Hosts a payment web page in a WebView inside a ChannelFragment. onCreateView inflates the layout
 * and keeps it; once the activity is created, setupWebView finds the WebView in that layout,
 * enables JavaScript, storage and caching, and loads the URL built by traceBean. Page start and
 * finish drive a progress indicator, and the page can call into Java through the object exposed as
 * "Android", either starting a query or asking to close. A close request is passed through
 * closePageHandler and reported to paymentErrorListener as a server error. The back key starts at
 * most one query per fragment instance.
 */
package com.prinevia.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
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
import com.prinevia.paysdk.utils.DebugUtils;
import com.prinevia.sdk.ChannelFragment;
import com.prinevia.sdk.ResourceUtils;

/**
 * 通过Web页面来展示内置混合框架
 *
 */
public class WebPagePaymentUI extends ChannelFragment {

	private final static String TAG = WebPagePaymentUI.class.getName();
	private View rootView;
	private WebView webView;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// rootView is kept because setupWebView looks up the WebView in it later.
		rootView = inflater.inflate(ResourceUtils.getLayoutId(activity, "webpage_layout"), null);
		return rootView;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Log.v("anql", "WebPagePaymentUI onActivityCreated");
		// Needs rootView from onCreateView, so it has to run after that method.
		setupWebView();
	}
	
	@SuppressLint("NewApi")
	private void setupWebView() {
		webView = (WebView) rootView.findViewById(ResourceUtils.getViewId(activity, "webpage"));
		webView.setVisibility(View.VISIBLE);
		webView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
		// Network images stay blocked until onPageFinished clears the flag.
		webView.getSettings().setBlockNetworkImage(true);
		webView.getSettings().setBuiltInZoomControls(true);
		webView.getSettings().setJavaScriptEnabled(true);
		// Page scripts see this object as the global Android; only its methods marked
		// @JavascriptInterface are callable from them.
		webView.addJavascriptInterface(new WebAppInterface(activity), "Android");
		// 启用数据库
		webView.getSettings().setDatabaseEnabled(true);
		// 启用DOM存储
		webView.getSettings().setDomStorageEnabled(true);
		// 启用Application Cache
		webView.getSettings().setAppCacheEnabled(true);
		// 设置Application Caches的路径
		webView.getSettings().setAppCachePath("/data/data/com.prinevia.paysdk/cache");
		// 设置当前可用的Application Cache的最大尺寸
		webView.getSettings().setAppCacheMaxSize(1024 * 1024 * 5);
		webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		// 使用自定义WebViewClient
		webView.setWebViewClient(new WebViewClient() {
			// Any certificate error stops the load; nothing is reported to the listener in that
			// case.
			@Override
			public void onReceivedSslError(WebView view,SslErrorHandler handler, SslError error) {
				// 证书无效时取消加载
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
				// The flag is never set back to true, so once the first page finishes, later
				// navigations load images immediately.
				webView.getSettings().setBlockNetworkImage(false);
				cancelProgressDialog();
			}
		});
		// 使用自定义WebChromeClient
		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				super.onProgressChanged(view, newProgress);
			}
		});
		// The whole request the page receives is carried in the URL built by traceBean.
		String url = traceBean.toUrl();
		DebugUtils.v("anql", "url="+url);
		webView.loadUrl(url);
		webView.requestFocus();
	}

	/**
	 * Set on the first back press so later presses skip the query.
	 */
	private boolean exitRequested = false;

	@Override
	public boolean onBackPressed() {
		if (!exitRequested) {
			exitRequested = true;
			startQuery(true);
		}
		// Returns false on every press, whether or not a query was started.
		return false;
	}
	
	public class WebAppInterface {
		Context context;
	    WebAppInterface(Context c) {
	        context = c;
	    }
	    
	    @JavascriptInterface
	    public void showToast() {
	    	// Starts a query with false, where the back key passes true.
	    	startQuery(false);
	    }	
	    
	    @JavascriptInterface
	    public void closePage() {
	    	// JavaScript interface methods run on a WebView thread, not the one closePageHandler
	    	// belongs to, so the listener call is handed off as message 1.
	    	closePageHandler.sendEmptyMessage(1);
	    }
	}
	/**
	 * Built with the no-argument constructor, so it binds to the looper of the thread that
	 * constructs the fragment.
	 */
	private Handler closePageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Message 1 is the only one sent, by closePage; without a listener it does nothing.
			case 1:
				if (null != paymentErrorListener) {
					paymentErrorListener.onPaymentError(
							WebPagePaymentUI.this,
							PaymentErrorCode.PAYMENT_SERVER_ERROR);
				}
				break;
			default:
				break;
			}
		}
	};
}
