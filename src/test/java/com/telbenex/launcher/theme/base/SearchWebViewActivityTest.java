/*
 * Robolectric tests of SearchWebViewActivity, opened with "url" and "title" extras. Through
 * ShadowWebView, the tests call the activity's WebViewClient and DownloadListener directly and
 * fake canGoBack and the SDK level. They check the progress bar, title bar, error page, back
 * handling, download hand-off, the JavaScript bridge and the lifecycle calls passed to the
 * WebView.
 */
package com.telbenex.launcher.theme.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SearchWebViewActivityTest {
	private static final String URL = "https://example.com/page";

	/**
	 * Returns the controller without starting it, so each test chooses the lifecycle steps;
	 * setup() runs create, start and resume.
	 */
	private static ActivityController<SearchWebViewActivity> open(String title) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), SearchWebViewActivity.class)
				.putExtra("url", URL).putExtra("title", title);
		return Robolectric.buildActivity(SearchWebViewActivity.class, intent);
	}

	private static WebView webView(SearchWebViewActivity activity) {
		return activity.findViewById(R.id.search_webview);
	}

	@Test
	public void opensThePageWithItsTitleAndProgress() {
		SearchWebViewActivity activity = open("News").setup().get();
		WebView webView = webView(activity);
		View progressBar = activity.findViewById(R.id.search_browser_progress);
		// The URL extra reaches loadUrl, and the bar is visible while the first load is pending.
		assertEquals(URL, shadowOf(webView).getLastLoadedUrl());
		assertEquals(View.VISIBLE, progressBar.getVisibility());
		// Calling the client directly stands in for the page finishing; a later onPageStarted
		// shows the bar again.
		shadowOf(webView).getWebViewClient().onPageFinished(webView, URL);
		assertEquals(View.GONE, progressBar.getVisibility());
		shadowOf(webView).getWebViewClient().onPageStarted(webView, URL + "2", null);
		assertEquals(View.VISIBLE, progressBar.getVisibility());

		ViewGroup title = activity.findViewById(R.id.k_title);
		// Uses KTitle's child order: the title text is child 1 and the back button child 0.
		assertEquals("News", ((TextView) title.getChildAt(1)).getText().toString());
		title.getChildAt(0).performClick();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void withoutATitleThereIsNoBar() {
		SearchWebViewActivity activity = open(null).setup().get();
		// A null title hides the whole title bar.
		assertEquals(View.GONE, activity.findViewById(R.id.k_title).getVisibility());
	}

	@Test
	public void aLoadErrorShowsTheErrorPageAndRefreshReloads() {
		SearchWebViewActivity activity = open("News").setup().get();
		WebView webView = webView(activity);
		View errorPage = activity.findViewById(R.id.search_webview_error_page);
		View progressBar = activity.findViewById(R.id.search_browser_progress);
		// This four-argument error callback swaps the WebView for the error page and hides the
		// bar.
		shadowOf(webView).getWebViewClient().onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP, "no host", URL);
		assertEquals(View.VISIBLE, errorPage.getVisibility());
		assertEquals(View.GONE, webView.getVisibility());
		assertEquals(View.GONE, progressBar.getVisibility());

		// Refresh restores the WebView and calls reload() once.
		activity.findViewById(R.id.refresh_button).performClick();
		assertEquals(View.GONE, errorPage.getVisibility());
		assertEquals(View.VISIBLE, webView.getVisibility());
		assertEquals(1, shadowOf(webView).getReloadInvocations());
	}

	@Test
	public void backGoesThroughHistoryThenCloses() {
		SearchWebViewActivity activity = open("News").setup().get();
		// While the fake history can go back, back steps the WebView. Once it cannot, back
		// finishes the activity.
		shadowOf(webView(activity)).setCanGoBack(true);
		activity.onBackPressed();
		assertEquals(1, shadowOf(webView(activity)).getGoBackInvocations());
		assertFalse(activity.isFinishing());
		shadowOf(webView(activity)).setCanGoBack(false);
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void aDownloadIsHandedToAnotherApp() {
		SearchWebViewActivity activity = open("News").setup().get();
		String file = "https://example.com/theme.apk";
		// The download arrives through the listener registered on the WebView. The activity turns
		// it into an ACTION_VIEW intent whose data is the file URL.
		shadowOf(webView(activity)).getDownloadListener().onDownloadStart(file, "agent", "attachment", "application/octet-stream", 10);
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, started.getAction());
		assertEquals(Uri.parse(file), started.getData());
	}

	@Test
	public void anSslErrorStopsTheLoad() {
		SearchWebViewActivity activity = open("News").setup().get();
		// The anonymous handler cannot assign a local variable, so it writes through a one-element
		// array.
		final boolean[] proceeded = {false};
		shadowOf(webView(activity)).getWebViewClient().onReceivedSslError(webView(activity), new SslErrorHandler() {
			@Override
			public void proceed() {
				proceeded[0] = true;
			}
		}, null);
		assertFalse(proceeded[0]);
	}

	@Test
	public void theBridgeObjectIsAddedOnlyWhereScriptCannotReflectOnIt() {
		assertNotNull(shadowOf(webView(open("News").setup().get())).getJavascriptInterface("AndroidWebview"));
		int sdk = Build.VERSION.SDK_INT;
		// API 16 is the last level before only methods marked with @JavascriptInterface could be
		// called from script, and at that level no "AndroidWebview" object is added. SDK_INT is a
		// shared static, so finally restores it.
		ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.JELLY_BEAN);
		try {
			assertNull(shadowOf(webView(open("News").setup().get())).getJavascriptInterface("AndroidWebview"));
		} finally {
			ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
		}
	}

	@Test
	public void pauseResumeAndLeavingReachTheWebView() {
		// Stops at start so that resume and pause can each be checked on its own.
		ActivityController<SearchWebViewActivity> controller = open("News").create().start();
		WebView webView = webView(controller.get());
		controller.resume();
		assertTrue(shadowOf(webView).wasOnResumeCalled());
		controller.pause();
		assertTrue(shadowOf(webView).wasOnPauseCalled());
		controller.stop().destroy();
		assertTrue(shadowOf(webView).wasDestroyCalled());
		// On destroy, the activity removes the WebView from its parent and destroys it.
		assertNull(webView.getParent());
	}
}
