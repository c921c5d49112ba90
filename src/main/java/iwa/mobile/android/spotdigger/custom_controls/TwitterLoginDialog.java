/*
 * Full-screen dialog that hosts a WebView for a Twitter sign-in and checks every page load for a
 * callback address. When a load starts at a URL beginning with the callback prefix, it stops and
 * wipes the WebView, hands the parsed Uri to the listener, and closes. The WebView is assigned
 * only in onCreate, so navigateTo works only after the dialog has been created or shown.
 */
package iwa.mobile.android.spotdigger.custom_controls;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import iwa.mobile.android.spotdigger.R;

public class TwitterLoginDialog extends Dialog {

	private WebView webview;

	private TwitterLoginDialogEventListener loginListener;

	public void setLoginListener(TwitterLoginDialogEventListener listener) {
		loginListener = listener;
	}

	public TwitterLoginDialog(Context context, boolean cancelable,
			DialogInterface.OnCancelListener cancelListener) {
		super(context, cancelable, cancelListener);
	}

	public TwitterLoginDialog(Context context, int theme) {
		super(context, theme);
	}

	public TwitterLoginDialog(Context context) {
		super(context);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature must come before setContentView, or the platform throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.twitterlogindialog);
		getWindow().setLayout(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		webview = (WebView) findViewById(R.id.twitterLoginWebview);
		webview.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageStarted(WebView view, String url, Bitmap fav) {
				// On a match, loading is stopped and the listener gets the whole URL, query
				// included, as a Uri. Any other URL loads as usual.
				if (url != null && url.startsWith("twittercallback:///myapp")) {
					stopAndClear();

					if (loginListener != null) {
						Uri uri = Uri.parse(url);
						loginListener.onAuthenticationFinish(uri);
					}

					TwitterLoginDialog.this.dismiss();
				} else {
					super.onPageStarted(view, url, fav);
				}
			}
		});

	}

	public void navigateTo(String url) {
		webview.loadUrl(url);
	}

	public void stopAndClear() {

		webview.stopLoading();
		webview.clearHistory();
		webview.clearCache(true);
		webview.clearSslPreferences();
		webview.clearView();
		
		CookieSyncManager.createInstance(getContext());
		CookieManager cookieManager = CookieManager.getInstance();
		// Removes all cookies from the app's WebView cookie store, so a later sign-in starts with
		// no session.
		cookieManager.removeAllCookie();
	}

	@Override
	public void dismiss() {
		// Clearing runs here even when the callback path has just cleared, so every way of closing
		// wipes the WebView state.
		stopAndClear();
		super.dismiss();
	}

}
