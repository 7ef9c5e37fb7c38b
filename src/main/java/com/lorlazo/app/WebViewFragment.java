/*
 * Shows one URL, given through the fragment arguments, in a WebView with JavaScript on and an app
 * token added to the user agent. Every navigation passes through handleUrl, which sends some URLs
 * to outside apps and loads the rest through loadUrl with an extra request header. Downloads go to
 * the system DownloadManager once storage permission is granted, and a download is kept aside
 * while that permission is asked for. Logout loads the logout page, after which onPageFinished
 * clears cache and cookies and leaves the fragment. onPageFinished also stores the page title, and
 * the options menu only appears once a title is known.
 */
package com.lorlazo.app;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.SslErrorHandler;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.zenrirex.app.managed.ManagedComponent;
import com.zenrirex.modules.ActivityModuleFacebook;
import com.zenrirex.util.CompatAsyncTask;
import com.zenrirex.util.IntentUtils;
import com.zenrirex.util.Logger;
import com.zenrirex.util.Utils;
import com.zenrirex.web.api.ResponseCallback;
import com.lorlazo.app.api.ApiModels;
import com.lorlazo.app.api.SessionLoginApi;
import com.lorlazo.app5968.R;

import java.util.HashMap;

public class WebViewFragment extends BaseFragment {

	private WebView webView;
	private ProgressBar progressBar;
	private String pageTitle;
	private HashMap<String,String> headers;
	private boolean isAccountPage;
	private String url;
	private PendingDownload pendingDownload;
	private boolean logoutPending;
	private String userAgentBackup;
	private boolean trustedHost;

	/**
	 * The URL is stored under "ARG_KEY_URL" and read back in onStateReady.
	 */
	public static WebViewFragment newInstance(String url) {
		WebViewFragment fragment = new WebViewFragment();
		Bundle args = new Bundle();
		args.putString("ARG_KEY_URL", url);
		fragment.setArguments(args);
		return fragment;
	}

	private void bindViews() {
		webView = (WebView) findView(R.id.webView);
		progressBar = (ProgressBar) findView(R.id.progressBar);
	}

	@Override
	public String getTitle(Context context) {
		// Falls back to the base title until the first page has finished loading.
		return pageTitle == null ? super.getTitle(context) : pageTitle;
	}

	@Override
	protected View createContentView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_webview, parent, false);
	}

	@Override
	@SuppressLint("SetJavaScriptEnabled")
	protected void onStateReady(Bundle savedInstanceState, ManagedComponent.State state) {
		super.onStateReady(savedInstanceState, state);
		// Runs for restored states too, so the WebView is set up again and the argument URL is
		// reloaded each time.
		bindViews();
		setHasOptionsMenu(true);
		webView.getSettings().setJavaScriptEnabled(true);
		// Web pages can detect the app by the " SCAPP" token appended to the default user agent.
		webView.getSettings().setUserAgentString(webView.getSettings().getUserAgentString() + " SCAPP");

		webView.setWebChromeClient(new ProgressChromeClient());
		webView.setWebViewClient(new UrlWebViewClient());
		//load url
		url = getArguments().getString("ARG_KEY_URL");
		// Without a URL, no headers, download listener or load are set up.
		if (url == null)
			return;
		// Both checks match the text anywhere in the URL. isAccountPage decides between the logout
		// and share menus.
		if(url.contains("appvendor.example"))
			trustedHost = true;
		if (url.contains("my-account.php"))
			isAccountPage = true;


		// handleUrl routes http links through loadUrl, so links followed inside pages carry this
		// header as well.
		headers = new HashMap<>();
		headers.put("X-SC-APP-ID", "YOUR_APP_ID");

		webView.setDownloadListener(new DownloadListener() {
			@Override
			public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType,
										long contentLength) {
				startDownload(url, userAgent, contentDisposition, mimeType, contentLength);
			}
		});

		loadUrl(url);



	}

	private void startDownload(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {

		// Without storage permission, the download details are kept and permission is requested
		// with code 2, which onRequestPermissionsResult matches to restart the download.
		if (ContextCompat.checkSelfPermission(activity,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			pendingDownload = new PendingDownload(url,userAgent,contentDisposition,mimeType,contentLength);
			requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 2);
			return;
		}

		DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
		// The guessed name is overridden by a filename field in Content-Disposition. For example,
		// "attachment; filename=report.pdf" splits into " filename=report.pdf", then into
		// "filename" and "report.pdf". Fields with more than one "=" are skipped, and a later
		// filename field wins over an earlier one.
		String fileName = URLUtil.guessFileName(url, contentDisposition, mimeType);
		String[] fields = contentDisposition == null ? new String[0] : contentDisposition.split(";");
		for (String field : fields){
			String[] parts = field.split("=");
			if (parts.length==2){
				String name = parts[0].trim();
				if (name.equals("filename"))
					fileName=parts[1];
			}
		}


		request.allowScanningByMediaScanner();
		request.setTitle(fileName);
		request.setMimeType(mimeType);
		// Sends the WebView's cookies for that URL so a download behind a session can reach the
		// file.
		request.addRequestHeader("Cookie", CookieManager.getInstance().getCookie(url));
		request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
		// Saves into the public Downloads directory under the chosen name.
		request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);
		DownloadManager dm = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
		dm.enqueue(request);
		Toast.makeText(activity.getApplicationContext(), "Downloading File", //To notify the Client that the file is being downloaded
				Toast.LENGTH_LONG).show();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		// Only the first grant result is checked. On denial the pending download stays stored
		// until a later grant.
		if (requestCode == 2 && grantResults.length > 0
				&& grantResults[0] == PackageManager.PERMISSION_GRANTED && pendingDownload != null) {
			startDownload(pendingDownload.url,pendingDownload.userAgent,pendingDownload.contentDisposition,
					pendingDownload.mimeType, pendingDownload.contentLength);
			// Permission is granted at this point, so the retry above downloads at once instead of
			// storing the request again.
			pendingDownload = null;
		}
	}

	private void loadUrl(String url) {
		if (url != null)
			webView.loadUrl(url, headers);
	}

	public void logout() {
		activity.showLoading();
		// onPageFinished reads this flag when the logout page finishes.
		logoutPending = true;
    	loadUrl(MyApplication.get(activity).config.baseUrl + "logout.php");
	}

	public void sharePage() {
		String title = pageTitle;
		String url = webView.getUrl();
		IntentUtils.share(activity, null, title + " " +url);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		// No menu appears until onPageFinished sets pageTitle, and that method then invalidates
		// the menu so it is built again.
		if (pageTitle == null)
			return;
		// An account page shows logout only while the user is logged in, and nothing otherwise.
		// Every other page shows share.
		if (isAccountPage && activity.isLoggedIn())
			inflater.inflate(R.menu.menu_with_logout, menu);
		else if (!isAccountPage)
			inflater.inflate(R.menu.menu_with_share, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.action_logout:
				logout();
				return true;

			case R.id.action_share:
				sharePage();
				return true;

			default:
				return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onBackPressed() {
		activity.hideLoading();
		// Back steps through the WebView history first and leaves the fragment only when there is
		// no page to go back to.
		if (webView.canGoBack()) {
			webView.goBack();
		} else {
			super.onBackPressed();
		}
	}

	@Override
	public void onPause() {
		// Pauses the WebView with the fragment, and onResume resumes it.
		if (webView != null)
			webView.onPause();
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		if (webView != null)
			webView.onResume();

	}

	@NonNull
	@Override
	public String getScreenName() {
		return "FragmentWebView";
	}

	@Override
	public boolean isWebContent() {
		return true;
	}

	/**
	 * Arguments of a download put off while storage permission is requested.
	 */
	private class PendingDownload {
		private final String url;
		private final String userAgent;
		private final String contentDisposition;
		private final String mimeType;
		private final long contentLength;

		public PendingDownload(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
			this.url = url;
			this.userAgent = userAgent;
			this.contentDisposition = contentDisposition;
			this.mimeType = mimeType;
			this.contentLength = contentLength;
		}
	}

	/**
	 * Removes all WebView cookies. clearWebData runs it directly on the calling thread, and the
	 * CookieSyncManager is needed only below Lollipop.
	 */
	private static class CookieFlushTask extends CompatAsyncTask {

		@Override
		protected Object doInBackground(Object[] params) {
			return flushCookies((Void[]) params);
		}

		protected Void flushCookies(Void... params) {

			try{

				CookieManager cm = CookieManager.getInstance();
				// When there are no cookies, nothing is done.
				if (cm == null || !cm.hasCookies())
					return null;
				cm.setAcceptCookie(true);
				// From Lollipop on, cookies are removed without callbacks and flushed to storage.
				// Older versions go through the CookieSyncManager, which clearWebData creates only
				// below Lollipop.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
					cm.removeAllCookies(null);
					cm.removeSessionCookies(null);
					cm.flush();
				} else {
					cookieSyncManager.startSync();
					cm.removeAllCookie();
					cm.removeSessionCookie();
					cookieSyncManager.stopSync();
					cookieSyncManager.sync();
				}
				Logger.info("FragmentWebView", "cookies flushed");
			} catch (Exception e){
				Logger.error("FragmentWebView", e);
			}

			return null;
		}

		/**
		 * A temporary WebView clears the cache, with disk files included, and then cookies are
		 * removed on the calling thread.
		 */
		public static void clearWebData(Context context){
			try {
				WebView wv = new WebView(context.getApplicationContext());
				wv.clearCache(true);
				//clear cookies
				CookieSyncManager cookieSyncManager = null;
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
					cookieSyncManager = CookieSyncManager.createInstance(context);
				}
				CookieFlushTask task = new CookieFlushTask(cookieSyncManager);
				task.flushCookies(new Void[]{null});
			} catch (Exception e){
				Logger.error("FragmentWebView", e);
			}
		}

        private CookieSyncManager cookieSyncManager;


		CookieFlushTask(CookieSyncManager cookieSyncManager) {
			this.cookieSyncManager = cookieSyncManager;
		}
	}

    private class ProgressChromeClient extends WebChromeClient {
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);
            // The bar shows while loading and hides at 100.
            if (newProgress < 100) {
                progressBar.setVisibility(View.VISIBLE);
            } else {
                progressBar.setVisibility(View.GONE);
            }
        }

		@Override
		public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
			return super.onConsoleMessage(consoleMessage);
		}
	}

	private class UrlWebViewClient extends WebViewClient {

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Both overloads use handleUrl, whose true result stops the WebView from loading by
			// itself, so every load goes through loadUrl or an outside app.
			return handleUrl(Uri.parse(url));
		}

		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			return handleUrl(request.getUrl());
		}

		private boolean handleUrl(Uri uri) {
			String url = uri.toString();

			//hack to undo google change user agent
			if(userAgentBackup != null){
				// Restores the user agent saved by the Google sign-in branch at the next
				// navigation, whatever its target.
				webView.getSettings().setUserAgentString(userAgentBackup);
				userAgentBackup = null;
			}

			// Payment, Play store and PDF links open outside the WebView, and payment links are
			// first wrapped in the configured payment URL.
			if (url.contains("payment.php") || url.contains("play.google") || url.endsWith(".pdf") ){
				if (url.contains("payment.php") && activity.cachedData.settings.paymentUrl != null){
					url = activity.cachedData.settings.paymentUrl.replace("URLREPLACE", url);
					url = replaceAfterSeparator(url, "?", "&");
				}
				IntentUtils.openUrl(activity, url);
			}
			//open dialer with number
			else if (url.startsWith("tel:")){
				// tel: links open the dialer, and mailto: links open an email app, each with a
				// message when no app is found.
				Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
				IntentUtils.startActivitySafe(activity, intent, "No phone application found");
			} else if (url.startsWith("mailto:")){
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				IntentUtils.startActivitySafe(activity, intent, "No email application found");
			} else if (Utils.areEqual(uri.getHost(),"accounts.google.com")){
				// google sign-in is loaded with a plain user agent, restored on the next url
				userAgentBackup = webView.getSettings().getUserAgentString();
				webView.getSettings().setUserAgentString("SCAPP");
				loadUrl(url);
			} else if (!"0".equals("0") && url.contains("https://m.facebook.com/dialog/oauth") &&
					activity.getNavigator().getFacebookModule() != null){

				activity.getNavigator().getFacebookModule().login(true,false,false,true,new ActivityModuleFacebook.LoginCallback(){
					@Override
					public void onCancel() {

					}

					@Override
					public void onSuccess(String token) {
						activity.showLoading();

						// Exchanges the Facebook token for an app session. Null, error, missing
						// data or a false login_status shows an error, and otherwise the
						// fragment's own URL is loaded again.
						SessionLoginApi.login(activity, token)
						.execute(new ResponseCallback<ApiModels.LoginResponse>() {
							@Override
							public void onResponse(ApiModels.LoginResponse response) {
								activity.hideLoading();
								if(response==null || response.hasError() || response.getData() == null
										|| !response.getData().optBoolean("login_status")){
									activity.showError(response, false);
								} else {
									loadUrl(WebViewFragment.this.url);
								}

							}
						});
					}
				});

			} else {
				// Other schemes go to an app through ACTION_VIEW. The "http" prefix also matches
				// https, so both load in the WebView.
				if (!url.startsWith("http")) {
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				    IntentUtils.startActivitySafe(activity, intent, "No application found to open " + url);
				} else {
					loadUrl(url);
				}

			}
			return true;
		}

		// keeps the first separator and replaces every later one with rep
		private String replaceAfterSeparator(String url, String sep, String rep) {
			int index = url.indexOf(sep);
			if (index == -1)
				return url;
			// Moving past the first separator keeps it in the prefix. For "a?b?c", index 1 becomes
			// 2, the prefix is "a?" and the rest "b?c" becomes "b&c", giving "a?b&c". A URL with
			// no separator comes back unchanged.
			index++;
			String rest = url.substring(index).replace(sep,rep);
			return url.substring(0,index) + rest;
		}

		@Override
		public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
			Logger.log("onReceivedSslError");
			// Calls the platform default, which cancels the load.
			super.onReceivedSslError(view, handler, error);
		}

		@Override
		public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
			super.onReceivedError(view, request, error);

			Logger.log("onReceivedError");

		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			activity.hideLoading();
			// The title is taken on every finished page, and the menu is invalidated at the end.
			pageTitle = view.getTitle();
			// After logout finishes, web data is cleared, the flag is reset and the base back
			// action is posted. The base action skips the WebView history check, so the fragment
			// is left.
			if (logoutPending) {
				CookieFlushTask.clearWebData(activity);
				logoutPending = false;
				activity.postDelayed(new Runnable() {
					@Override
					public void run() {
						WebViewFragment.super.onBackPressed();
					}
				});
			}
			// An account page seen while logged out triggers a data refresh. The posted check
			// clears history and rebuilds the menu once login shows, so back does not return to
			// the sign-in pages.
			if (url.contains("my-account.php") && !activity.isLoggedIn()) {
				activity.showLoading();
				// asks the server again, which learns of a sign-in from the WebView's cookies
				activity.refreshData(null);
				activity.postDelayed(new Runnable() {
					@Override
					public void run() {
						activity.hideLoading();
						if (activity.isLoggedIn()) {
							view.clearHistory();
							activity.supportInvalidateOptionsMenu();
						}
					}
				});
			}
			activity.supportInvalidateOptionsMenu();
		}

	}
}
